/*
 * Tests of the launcher icon activity and the external broadcast receiver, plus static helpers
 * that KidActivityTest also uses. protect() turns protection on with a stored parent password and
 * saves the profile and the tb1 state; answer() types into the password-style text dialog found by
 * its fragment tag and presses OK. Icon tests resolve the launcher entry through the package
 * manager and check which activity it starts and whether it finishes. Broadcast tests check the
 * icon's component state, the saved hidden flag, the activities started and the service commands
 * sent, with the service first down and then running.
 */
package com.lorleza.android.timeboss;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;


import app.AppTest;
import app.core.MainApp;
import app.core.PeriodicDbBase;
import app.rules.AppHelper;
import app.rules.IniFile;

/** The launcher icon and the external broadcast. */
public class LauncherTest extends AppTest {
    /**
     * The parent password that protect() stores and that tests type into password dialogs.
     */
    static final String PASSWORD = "secret";

    /** Protection on, a parent password, and the first user (a child) or a parent as the current user. */
    static void protect(boolean child) {
        MainApp main = MainApp.getInstance();
        // Clearing the stopped-manually flag is what switches protection on.
        main.setServiceStoppedManually(false);
        main.setStoredKey(PASSWORD);
        // The OR can only turn boss on; protect(true) leaves the flag as the profile already had
        // it.
        main.profile.boss |= !child;
        main.profile.save(AppHelper.configStore);
        // The profile and the tb1 state are both saved so that activities opened later read the
        // new settings.
        main.getStateManager().saveTb1();
    }

    /** Types text into the shown text dialog and presses OK. */
    static void answer(FragmentActivity activity, String tag, String text) {
        // Idling first lets the dialog fragment be added before it is looked up; the tag doubles
        // as the failure message.
        idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        ((EditText) dialog.findViewById(R.id.dialogPassword_editText1)).setText(text);
        // The text goes into the dialog's single edit field, and OK is pressed through the
        // AlertDialog's positive button.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void assertStarted(Class<?> expected, Intent started) {
        // The null check comes first, so a missing start fails with a readable message instead of
        // a NullPointerException.
        assertNotNull(expected.getSimpleName() + " not started", started);
        assertEquals(expected.getName(), started.getComponent().getClassName());
    }

    private IconActivity179 tapIcon() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The app must have exactly IconActivity179 as its first launcher entry; the same intent,
        // aimed at that class, then builds the activity.
        String name = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name;
        assertEquals(IconActivity179.class.getName(), name);
        IconActivity179 icon = Robolectric.buildActivity(IconActivity179.class, launch.setClassName(app, name)).setup().get();
        idle();
        return icon;
    }

    private void broadcast(String magicWord) {
        Intent intent = new Intent("com.lorleza.android.timeboss.broadcast.action");
        // A null word sends the broadcast without the extra, to test the case where no word
        // arrives.
        if (magicWord != null) intent.putExtra("com.lorleza.android.timeboss.broadcast.extra1", magicWord);
        app.sendBroadcast(intent);
        idle();
    }

    @Test public void iconOpensControlPanelWhileProtectionIsOff() {
        // Without protect(), tapping the icon opens the control panel straight away with no
        // password.
        assertStarted(MainActivity.class, shadowOf(tapIcon()).getNextStartedActivity());
    }

    @Test public void iconAsksParentForPassword() {
        protect(false);
        IconActivity179 icon = tapIcon();
        // For a parent, nothing starts until the Password0 dialog is answered.
        assertNull(shadowOf(icon).getNextStartedActivity());
        answer(icon, "Password0", PASSWORD);
        assertStarted(MainActivity.class, shadowOf(icon).getNextStartedActivity());
        // After the right password the icon activity stays open; after a wrong one it finishes.
        assertFalse(icon.isFinishing());

        icon = tapIcon();
        answer(icon, "Password0", "guess");
        assertEquals(app.getString(R.string.CS_PASSWORD_ERROR), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(icon).getNextStartedActivity());
        assertTrue(icon.isFinishing());
    }

    @Test public void iconGivesChildTheKidScreen() {
        protect(true);
        IconActivity179 icon = tapIcon();
        // A child gets no password dialog and is sent to the kid screen.
        assertNull(icon.getSupportFragmentManager().findFragmentByTag("Password0"));
        assertStarted(KidActivity.class, shadowOf(icon).getNextStartedActivity());
    }

    @Test public void magicWordShowsTheIconAgain() {
        MainApp.setIconHiddenOnDesktop(true);
        MainApp.getInstance().getStateManager().saveTb1();
        ComponentName icon = new ComponentName(app, IconActivity179.class);
        PackageManager pm = app.getPackageManager();
        // The icon component is disabled by hand so that the test can see the broadcast enable it
        // again.
        pm.setComponentEnabledSetting(icon, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        broadcast("00FFFFFF");
        // The magic word puts the component back to its default state and saves the hidden flag as
        // false in tb1.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(icon));
        IniFile saved = new IniFile();
        assertTrue(PeriodicDbBase.readTb1(app, saved));
        assertFalse(saved.getBoolean("AndroidConfig", "IconHiddenOnDesktop", true));
        // With the service down, only the icon and the saved flag change: no command and no
        // activity.
        assertNull("service down: no command", shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());

        serviceRunning();
        broadcast("00FFFFFF");
        // With the service running, the same word also sends command 1115.
        assertEquals(1115, shadowOf(app).getNextStartedService().getIntExtra("COMMAND", 0));
    }

    @Test public void withoutMagicWordLauncherOpensOrServiceIsTold() {
        broadcast("wrong");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertStarted(IconActivity179.class, opened);
        // NEW_TASK is needed because the receiver starts the activity from a context that is not
        // an activity.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(shadowOf(app).getNextStartedService());

        serviceRunning();
        broadcast(null);
        // Without the extra and with the service running, the service gets command 1110 instead of
        // the launcher opening.
        assertEquals(1110, shadowOf(app).getNextStartedService().getIntExtra("COMMAND", 0));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
