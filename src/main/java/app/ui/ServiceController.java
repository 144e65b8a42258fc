/*
 * Starts TimeBossService with an integer command and an optional string or string list, and checks
 * whether that service is running. The three public send methods differ only in which extras they
 * pass to startServiceWithExtras. A null context makes the start call do nothing.
 */
package app.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lorleza.android.timeboss.TimeBossService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ServiceController {


    public static boolean isServiceRunning(Context context) {
        return isRunning(context, TimeBossService.class);
    }

    /**
     * The method gets its answer by comparing the class's full name with the component class name
     * of each running service the system reports. It returns true on the first match and false if
     * none match.
     */
    private static boolean isRunning(Context context, Class<?> cls) {
        Iterator it = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningServices(Integer.MAX_VALUE).iterator();
        while (it.hasNext()) {
            if (cls.getName().equals(((ActivityManager.RunningServiceInfo) it.next()).service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    public static void sendServiceCommand(Context context, int callingCommand) {
        startServiceWithExtras(context, callingCommand, null, null);
    }

    public static void sendServiceCommandWithText(Context context, int callingCommand, String text) {
        startServiceWithExtras(context, callingCommand, text, null);
    }

    static void startServiceWithExtras(Context context, int callingCommand, String text, List<String> list) {
        if (context == null) {
            return;
        }
        // This is an explicit intent, so it starts only TimeBossService, with the extras below.
        Intent intent = new Intent(context, TimeBossService.class);
        intent.putExtra("COMMAND", callingCommand);
        if (text != null) {
            intent.putExtra("STRING", text);
        }
        if (list != null) {
                // A List that is not an ArrayList fails this cast with ClassCastException.
                intent.putStringArrayListExtra("LIST", (ArrayList<String>) list);

        }
        // From Android O onward, starting a service while the app may be in the background
        // requires startForegroundService. The service must then call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void sendServiceCommandWithList(Context context, int callingCommand, List<String> list) {
        startServiceWithExtras(context, callingCommand, null, list);
    }
}
