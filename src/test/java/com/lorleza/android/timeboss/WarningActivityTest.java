/*
 * Builds WarningActivity through createIntent and checks the wording for an app and for a website,
 * the help and today's-control dialogs, closing by broadcast 1116, and the locked buttons. warning
 * packs eight values into the parameter order that createIntent expects, so the tests vary only
 * the target, the web flag and the lock, and it idles before returning the screen.
 */
package com.lorleza.android.timeboss;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

import app.AppTest;
import app.core.MainApp;
import app.rules.Rule;
import app.ui.BroadcastSender;

/** The warning screen as TimeBossService opens it on command 1111. */
public class WarningActivityTest extends AppTest {
    private WarningActivity warning(String target, String web, boolean locked) {
        Rule limited = MainApp.getInstance().profile.getActiveList().findByTitle("*Limited*");
        // warnUser's eight values: target, title, group, group name, group label, time left, breaks, web flag
        List<String> l = Arrays.asList(target, "Game", limited.sectionName, limited.getRealName(),
                "Games", "5 min. left", "false", web);
        // createIntent takes the values reordered: target, group name, breaks, group label, title,
        // time left, section and web flag.
        Intent intent = WarningActivity.createIntent(app, l.get(0), l.get(3), l.get(6), l.get(4), l.get(1), l.get(5),
                l.get(2), l.get(7), locked);
        WarningActivity screen = Robolectric.buildActivity(WarningActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    private static String text(WarningActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test public void appAndWebWording() {
        // Web flag 0 selects the app wording, with the app's title as the third text.
        WarningActivity screen = warning("com.example.game", "0", false);
        assertEquals("Your time is running out. Please finish what you are doing.", text(screen, R.id.warningActivity_textView1));
        assertEquals("5 min. left\nGroup: Games\nPlease close this app soon:", text(screen, R.id.warningActivity_textView2));
        assertEquals("Game", text(screen, R.id.warningActivity_textView3));

        screen = warning("https://www.games.example/play", "1", false);
        assertEquals("5 min. left\nGroup: Games\nPlease close this website soon:", text(screen, R.id.warningActivity_textView2));
        assertEquals("games.example", text(screen, R.id.warningActivity_textView3));
    }

    @Test public void helpAndTodaysControl() {
        MainApp.getInstance().setStoredKey("sesame");
        WarningActivity screen = warning("com.example.game", "0", false);
        screen.findViewById(R.id.warningActivity_buttonHelp).performClick();
        idle();
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("Help1"));

        // today's control acts on the group the service named
        screen.findViewById(R.id.warningActivity_buttonTodaysControl).performClick();
        idle();
        // Password3 guards today's control; the stored key sesame opens it, and TodaysControl3
        // follows.
        DialogFragment password = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("Password3");
        ((EditText) password.getDialog().findViewById(R.id.dialogPassword_editText1)).setText("sesame");
        ok(password);
        DialogFragment control = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("TodaysControl3");
        // button0 must set today's remaining count of *Limited* to 0, after which the warning
        // finishes.
        control.getDialog().findViewById(R.id.include_dtl_button0).performClick();
        ok(control);
        assertEquals(0, MainApp.getInstance().profile.getActiveList().findByTitle("*Limited*").timeLimit.remainingCount);
        assertTrue(screen.isFinishing());
    }

    @Test public void broadcast1116ClosesIt() {
        WarningActivity screen = warning("com.example.game", "0", false);
        BroadcastSender.sendBroadcastCommand(app, 1116);
        idle();
        assertTrue(screen.isFinishing());
    }

    @Test public void lockedButtons() {
        // A locked warning must make main, grant and today's control unclickable.
        WarningActivity screen = warning("com.example.game", "0", true);
        for (int id : new int[] {R.id.warningActivity_buttonMain, R.id.warningActivity_buttonGrant,
                R.id.warningActivity_buttonTodaysControl})
            assertFalse(screen.findViewById(id).isClickable());
        // closing stays possible
        screen.findViewById(R.id.warningActivity_buttonClose).performClick();
        assertTrue(screen.isFinishing());
        // An unlocked warning keeps grant clickable, so the lock alone disables it.
        assertTrue(warning("com.example.game", "0", false).findViewById(R.id.warningActivity_buttonGrant).isClickable());
    }
}
