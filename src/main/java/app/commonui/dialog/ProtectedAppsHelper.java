/*
 * On listed device brands, offers to send the user to a settings screen taken from
 * ProtectedApps.INTENTS. showProtectedAppsPrompt checks the brand, then a skip flag in the
 * ProtectedApps shared preferences. It then tries the intents in order and shows one dialog for
 * the first that some activity can handle. The skip flag is set by the dialog's checkbox, or
 * automatically when no intent resolves.
 */
package app.commonui.dialog;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.lorleza.android.timeboss.R;

public class ProtectedAppsHelper {
    /**
     * Returns true when at least one default-category activity matches. A null argument or any
     * exception from the package manager gives false.
     */
    private static boolean canResolve(Context context, Intent intent) {
        try {
            if (intent != null && context != null) {
                int flags = PackageManager.MATCH_DEFAULT_ONLY;
                return context.getPackageManager().queryIntentActivities(intent, flags).size() > 0;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean isProtectedBrand() {
        // The brand is lowercased before an exact comparison, so entries in BRANDS only match if
        // they are lowercase.
        String brand = android.os.Build.BRAND.toLowerCase();
        for (String b : ProtectedApps.BRANDS) {
            if (b.equals(brand))
                return true;
        }
        return false;
    }

    /**
     * If the target activity is missing, falls back in two steps: first this app's details page,
     * then the general application list.
     */
    private static void openSettings(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                Intent detailSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + context.getPackageName());
                detailSettingsIntent.setData(uri);
                context.startActivity(detailSettingsIntent);
            } catch (ActivityNotFoundException ex) {
                //as an absolute last resort
                context.startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
            }
        }
    }


    public static void showProtectedAppsPrompt(final Context context) {
        if (!isProtectedBrand())
            return;

        SharedPreferences prefs = context.getSharedPreferences("ProtectedApps", Context.MODE_PRIVATE);
        if (prefs.getBoolean("skipProtectedAppCheck", false)) {
            return;
        }

        final SharedPreferences.Editor editor = prefs.edit();

        boolean found = false;
        for (final Intent intent : ProtectedApps.INTENTS) {
            if (canResolve(context, intent)) {
                found = true;
                CheckBox checkbox = new AppCompatCheckBox(context);
                checkbox.setText(R.string.CS_DO_NOT_SHOW_AGAIN);
                // Each toggle writes the flag immediately, so unchecking the box before leaving
                // brings the prompt back.
                checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    editor.putBoolean("skipProtectedAppCheck", isChecked);
                    editor.apply();
                });

                new AlertDialog.Builder(context)
                        .setTitle(android.os.Build.MANUFACTURER + " " + context.getString(R.string.CS_PROTECTED_APPS))
                        .setMessage(R.string.CS_ADD_TO_PROTECTED_APPS)
                        .setView(checkbox)
                        .setPositiveButton(R.string.CS_GO_TO_SETTINGS, (dialog, which) -> openSettings(context, intent))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();

                // Only the first resolvable intent gets a dialog.
                break;
            }
        }

        // A device whose brand is listed but has none of these screens stops checking. Unlisted
        // brands return early and never write the flag.
        if (!found) {
            //prevent this check in the future
            editor.putBoolean("skipProtectedAppCheck", true);
            editor.apply();
        }
    }
}
