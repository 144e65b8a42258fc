package navigation;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Takes the user to the system screen where the app is allowed to draw over other apps; the
 * control panel is only launched directly while the service runs (MainActivity.isServiceRunning).
 */
public class PermissionNavigator {

    private PermissionNavigator() {
    }

    public static void navigate(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before Android 6 the permission is granted at install time; there is no screen.
            return;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Some devices have no such screen.
        }
    }
}
