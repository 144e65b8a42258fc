package app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import app.core.MainApp;
import app.core.MainS;
import app.rules.AppHelper;
import app.rules.EventType;
import app.rules.IniFile;
import com.lorleza.android.timeboss.TimeBossService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric stands in for Android. Each test starts as the app does on a new phone: an empty
 * files dir, no service, and MainApp.isReady creating the first config.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;

    @Before public void startAsNew() {
        app = RuntimeEnvironment.getApplication();
        AppHelper.configStore = new IniFile();
        MainS.getInstance().profileMonitor = null;
        MainApp.isReady(app);
        // The event log drops a line that repeats the last one within 3 s: a throwaway line of its
        // own kind keeps an earlier test's last line from hiding this test's first one.
        MainApp.getInstance().getFileLogger().logEvent("", EventType.Unknown);
        MainApp.getInstance().getFileLogger().deleteFile();
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Android lists the monitoring service as running, as ServiceController.isServiceRunning asks. */
    protected void serviceRunning() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, TimeBossService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
    }

    protected static void press(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        idle();
    }

    protected static void ok(DialogFragment dialog) {
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }
}
