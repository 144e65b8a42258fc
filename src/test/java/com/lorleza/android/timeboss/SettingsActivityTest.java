/*
 * Drives SettingsActivity under Robolectric and checks each setting by its effect elsewhere. The
 * preference fields change what WarningActivity and StopActivity show, and a password saved here
 * is the one the launcher's password dialog accepts. A made-up registration is refused, and the
 * debug log screen lists, copies and clears entries. openSettings builds the screen, click opens
 * the dialog behind a button and finds it by its fragment tag, and ok presses the positive button;
 * each then idles the main looper so posted work, toasts and saved values are in place before the
 * asserts. The app and idle come from AppTest.
 */
package com.lorleza.android.timeboss;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import app.AppTest;
import app.core.MainApp;
import app.core.MainBase;
import app.rules.AppHelper;
import app.rules.IniFile;
import app.rules.Rule;

/** Settings: the preferences the screens read, parent password, registration, about, debug log. */
public class SettingsActivityTest extends AppTest {

    /**
     * Builds the screen from SettingsActivity.createIntent through the whole create, start and
     * resume lifecycle; the idle that follows runs any work the screen posted to the main looper
     * before a test reads its views.
     */
    private SettingsActivity openSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, SettingsActivity.createIntent(app)).setup().get();
        idle();
        return settings;
    }

    /** Shows the dialog behind a button and gives its AlertDialog. */
    private static AlertDialog click(AppCompatActivity activity, int button, String tag) {
        activity.findViewById(button).performClick();
        idle();
        // The fragment is found by the tag the screen shows it under, so a wrong tag fails here,
        // and the failure message names the tag.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        // getDialog is only set once the fragment has been shown, which the idle after the click
        // ensures.
        return (AlertDialog) dialog.getDialog();
    }

    /**
     * The click only queues the dialog's work; the idle after it makes its toasts and stored
     * values visible to the asserts that follow.
     */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test public void preferencesAreSavedWhereTheScreensReadThem() {
        SettingsActivity settings = openSettings();
        CheckBox comments = settings.findViewById(R.id.activitySettings_checkBoxComments);
        // No save step follows: the checkbox and the two texts must be stored as they change,
        // because the screens built below read them when they are created.
        comments.setChecked(false);
        ((EditText) settings.findViewById(R.id.activitySettings_editTextWarning)).setText("Five minutes left");
        ((EditText) settings.findViewById(R.id.activitySettings_editTextStop)).setText("Time is up");
        // getCommentsVisibility reads the stored checkbox state, so GONE here shows that the
        // unchecked box was saved.
        assertEquals(View.GONE, MainBase.getCommentsVisibility(app));

        // The *Limited* group of the active profile supplies the description and section name that
        // both screens take.
        Rule limited = MainApp.getInstance().profile.getActiveList().findByTitle("*Limited*");
        Activity warning = Robolectric.buildActivity(WarningActivity.class, WarningActivity.createIntent(app, "com.example.game",
                "", "", limited.description, "Game", "5 min. left", limited.sectionName, "0", false)).setup().get();
        // The typed warning text must be the warning screen's first text, and the comments view
        // must be hidden.
        assertEquals("Five minutes left", ((TextView) warning.findViewById(R.id.warningActivity_textView1)).getText().toString());
        assertEquals(View.GONE, warning.findViewById(R.id.warningActivity_textViewComments).getVisibility());
        // The intent comes from StopPipActivity.newIntent2, but StopActivity is the class built
        // from it.
        Activity stop = Robolectric.buildActivity(StopActivity.class, StopPipActivity.newIntent2(app, "com.example.game", "",
                limited.sectionName, limited.description, "Game", "", "0", "", 0, false)).setup().get();
        assertEquals("Time is up", ((TextView) stop.findViewById(R.id.stopActivity_textView1)).getText().toString());
        assertEquals(View.GONE, stop.findViewById(R.id.stopActivity_textViewComments).getVisibility());

        // Checking the box again must turn the stored value back to VISIBLE, so the setting works
        // in both directions.
        comments.setChecked(true);
        assertEquals(View.VISIBLE, MainBase.getCommentsVisibility(app));
    }

    @Test public void aNewParentPasswordIsTheOneThePasswordDialogsAccept() {
        // The entry and its confirmation differ only in letter case, yet the saved toast is
        // expected, and later the lowercase form opens the launcher.
        AlertDialog edit = click(openSettings(), R.id.activitySettings_buttonPassword, "PasswordEdit");
        ((EditText) edit.findViewById(R.id.dialogPasswordEdit_editText1)).setText("Owl42");
        ((EditText) edit.findViewById(R.id.dialogPasswordEdit_editText2)).setText("owl42");
        ok(edit);
        assertEquals(app.getString(R.string.activity_settings_password_saved), ShadowToast.getTextOfLatestToast());

        MainApp.getInstance().setServiceStoppedManually(false);     // protection on for a parent, then the app restarts
        MainApp.getInstance().profile.boss = true;
        // The profile, with boss set, and the state are written out before the store is replaced,
        // so the launcher finds protection on.
        MainApp.getInstance().profile.save(AppHelper.configStore);
        MainApp.getInstance().getStateManager().saveTb1();
        // A new empty IniFile replaces the config store, so the launcher built below starts
        // without the values this test set in memory.
        AppHelper.configStore = new IniFile();
        // Each pass builds a new launcher: first a wrong password, which must start nothing and
        // toast the error, then the saved one, which must open MainActivity.
        for (String typed : new String[] {"wrong", "owl42"}) {
            IconActivity179 launcher = Robolectric.buildActivity(IconActivity179.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
            idle();
            // Password0 is the tag of the password dialog the launcher shows at start while
            // protection is on.
            DialogFragment ask = (DialogFragment) launcher.getSupportFragmentManager().findFragmentByTag("Password0");
            ((EditText) ask.getDialog().findViewById(R.id.dialogPassword_editText1)).setText(typed);
            ok((AlertDialog) ask.getDialog());
            // getNextStartedActivity gives null when nothing was started, which is what the wrong
            // password must lead to.
            Intent next = shadowOf(launcher).getNextStartedActivity();
            if (typed.equals("wrong")) {
                assertNull(next);
                assertEquals(app.getString(R.string.CS_PASSWORD_ERROR), ShadowToast.getTextOfLatestToast());
            } else {
                assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            }
        }
    }

    @Test public void aMadeUpRegistrationIsRefusedAndSaysSo() {
        // The last launch date is read before the attempt, and the same date must still be there
        // after the refusal.
        Date lastLaunch = MainApp.getInstance().getLastLaunchDate();
        AlertDialog registration = click(openSettings(), R.id.activitySettings_buttonRegistration, "Registration");
        ((EditText) registration.findViewById(R.id.dialogRegistrationEdit_editText1)).setText("Bob");
        ((EditText) registration.findViewById(R.id.dialogRegistrationEdit_editText2)).setText("12345-67890-11111-22222");
        ok(registration);
        assertEquals(app.getString(R.string.activity_settings_registration_error), ShadowToast.getTextOfLatestToast());
        assertEquals(lastLaunch, MainApp.getInstance().getLastLaunchDate());
    }

    @Test public void aboutShowsItsDialog() {
        // The about dialog must be showing, carry the parental-control app name in its first text
        // view, and close on its positive button.
        AlertDialog about = click(openSettings(), R.id.activitySettings_buttonAbout, "About");
        assertTrue(about.isShowing());
        assertEquals(app.getString(R.string.app_name_parental_control),
                ((TextView) about.findViewById(R.id.dialogAbout_textView1)).getText().toString());
        ok(about);
        assertFalse(about.isShowing());
    }

    @Test public void debugLogListsCopiesAndClearsAfterConfirmation() {
        // Two entries are written before the screen opens, so its list must count exactly 2.
        MainApp.getInstance().getDebugLogger().appendEntry(new Date(), "first line");
        MainApp.getInstance().getDebugLogger().appendEntry(new Date(), "second line");
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.activitySettings_buttonDebugLog).performClick();
        // The button only requests DebugLogActivity; the test takes that intent from the shadow
        // and builds the activity from it.
        Intent start = shadowOf(settings).getNextStartedActivity();
        DebugLogActivity log = Robolectric.buildActivity(DebugLogActivity.class, start).setup().get();
        ListView list = log.findViewById(R.id.activity_log_listView);
        assertEquals(2, list.getAdapter().getCount());

        // The click handlers are called directly with a null view; the clip must equal the
        // logger's lines joined with newlines.
        log.onActivityLogClickCopy(null);
        String copied = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals(String.join("\n", MainApp.getInstance().getDebugLogger().readLines()), copied);
        assertTrue(copied.contains("first line") && copied.contains("second line"));

        // Negative comes first: cancelling the confirmation must leave the 2 entries, then
        // confirming must empty both the list and the logger.
        for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            log.onActivityLogClickClear(null);
            idle();
            // DebugLog1 is the tag of the confirmation dialog that each clear request shows.
            DialogFragment ask = (DialogFragment) log.getSupportFragmentManager().findFragmentByTag("DebugLog1");
            ((AlertDialog) ask.getDialog()).getButton(button).performClick();
            idle();
            assertEquals(button == AlertDialog.BUTTON_NEGATIVE ? 2 : 0, list.getAdapter().getCount());
        }
        assertTrue(MainApp.getInstance().getDebugLogger().readLines().isEmpty());
    }
}
