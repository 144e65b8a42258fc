/*
 * Robolectric tests of the kid screen, run with protection set up for a child or for a parent
 * through the helpers shared with LauncherTest. Each test opens the activity, then reads the
 * greeting, the group rows, dialogs found by fragment tag, toasts, the log file, the saved tb1
 * state and the commands sent to services. Prize and today's control tests both start from a
 * button on the *Limited* row and a text dialog, and then check the minutes that row shows. The
 * @Before step changes the stored profile, so it has to finish before any test opens the screen.
 */
package com.lorleza.android.timeboss;

import static com.lorleza.android.timeboss.LauncherTest.PASSWORD;
import static com.lorleza.android.timeboss.LauncherTest.answer;
import static com.lorleza.android.timeboss.LauncherTest.assertStarted;
import static com.lorleza.android.timeboss.LauncherTest.protect;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.AppTest;
import app.core.MainApp;
import app.core.PeriodicDbBase;
import app.rules.AppHelper;
import app.rules.IniFile;
import app.rules.UsageSection;
import app.rules.UserProfile;

/** The kid screen: greeting, groups with today's time left, prizes, today's control, its buttons. */
public class KidActivityTest extends AppTest {

    /** The *Limited* group's hours are left open, so the minutes shown don't depend on the hour the tests run at. */
    @Before public void limitedAllDay() {
        UserProfile profile = MainApp.getInstance().profile;
        profile.getActiveList().findByTitle("*Limited*").timeLimit.rangeType = 0;
        // Saved to the config store before the test body runs, so every screen a test opens starts
        // from this changed profile.
        profile.save(AppHelper.configStore);
    }

    private KidActivity open() {
        // setup() takes the activity through create, start and resume, and idle() then runs
        // pending work so the list and the texts are filled before the caller reads them.
        KidActivity kid = Robolectric.buildActivity(KidActivity.class, KidActivity.newIntent(app, false)).setup().get();
        idle();
        return kid;
    }

    private static String text(View parent, int id) {
        // Fails with a ClassCastException if the id points to a view that is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The row of a group, laid out as the screen shows it. */
    private static View row(KidActivity kid, String group) {
        // A RecyclerView only creates row views while it is measured and laid out, so without
        // these steps getChildCount() would be zero and no row would be found.
        RecyclerView list = kid.findViewById(R.id.fragment_bw_list_kid_recyclerView);
        // 720 by 1280 px is enough room for the rows these tests look for; a group below that
        // height would get no child view and would end in the AssertionError below.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are matched on the exact title in the first text view, and the first match
            // wins.
            if (text(list.getChildAt(i), R.id.listItemBW_textView1).equals(group)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + group);
    }

    private static String log(KidActivity kid) throws Exception {
        File file = new File(kid.getFilesDir(), "time_boss.log");
        // A missing log file reads as an empty string, so a contains() check then fails as an
        // assertion instead of throwing.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** A prize as the prizes page saves it; returns its section. */
    private static String addPrize(String code, int minutes) {
        // The new uuid becomes the section name; tests later use it as the key of the prize's
        // Enable flag in the saved tb1 state.
        UsageSection prize = new UsageSection(AppHelper.newUuid());
        prize.setRealName(code);
        // count holds the prize's minutes; for example, a prize of 30 shows as 1 h 30 min on a
        // *Limited* row that had 1 h 00 min.
        prize.count = minutes;
        prize.enabled = true;
        prize.save(AppHelper.configStore);
        // The prize is also written into the tb1 state, which is where redeemed prizes are
        // checked.
        MainApp.getInstance().getStateManager().saveTb1();
        return prize.sectionName;
    }

    private static void redeem(KidActivity kid, String code) {
        // Only the *Limited* row is used for grants, because the *Forbidden* row's Grant button is
        // not clickable.
        row(kid, "*Limited*").findViewById(R.id.listItemBW_Grant).performClick();
        answer(kid, "GroupGrant1", code);
    }

    private List<Integer> commandsSent() {
        List<Integer> commands = new ArrayList<>();
        // The list covers every service started since the test began, in order; an intent without
        // a COMMAND extra counts as 0.
        for (Intent intent : shadowOf(app).getAllStartedServices()) commands.add(intent.getIntExtra("COMMAND", 0));
        return commands;
    }

    @Test public void childSeesGreetingAndGroupsWithTimeLeft() {
        // Only protect() runs here and the service is not marked as running, so the status line
        // shows the service-stopped text.
        protect(true);
        KidActivity kid = open();
        assertEquals("Hello, Child!", text(kid.getWindow().getDecorView(), R.id.activityKid_textView1));
        assertEquals(app.getString(R.string.CS_SERVICE_STOPPED), text(kid.getWindow().getDecorView(), R.id.activityKid_textViewParent));
        View limited = row(kid, "*Limited*");
        // With its hours left open, the *Limited* row shows the whole hour as time left today.
        assertEquals("1 h 00 min", text(limited, R.id.listItemBW_textViewTodaysCount));
        assertTrue(limited.findViewById(R.id.listItemBW_Grant).isClickable());
        assertEquals(View.GONE, limited.findViewById(R.id.listItemBW_buttonEdit).getVisibility());
        View forbidden = row(kid, "*Forbidden*");
        // The forbidden group has no time left, and both of its buttons refuse clicks.
        assertEquals("0 h 00 min", text(forbidden, R.id.listItemBW_textViewTodaysCount));
        assertFalse(forbidden.findViewById(R.id.listItemBW_Grant).isClickable());
        assertFalse(forbidden.findViewById(R.id.listItemBW_TodaysControl).isClickable());
    }

    @Test public void parentSeesParentNotice() {
        // With a parent as current user, the list is hidden and the line under the greeting shows
        // the parent notice instead.
        protect(false);
        KidActivity kid = open();
        assertEquals(app.getString(R.string.activityKid_forParent), text(kid.getWindow().getDecorView(), R.id.activityKid_textViewParent));
        assertEquals(View.INVISIBLE, kid.findViewById(R.id.fragment_bw_list_kid_recyclerView).getVisibility());
        kid.findViewById(R.id.activityKid_buttonHelp).performClick();
        idle();
        // The help button shows its text in a dialog fragment tagged Help1; the message view is
        // read from that dialog's own window.
        DialogFragment help = (DialogFragment) kid.getSupportFragmentManager().findFragmentByTag("Help1");
        assertEquals(app.getString(R.string.fragment_bw_list_kid_info1_boss),
                text(help.getDialog().getWindow().getDecorView(), android.R.id.message));
    }

    @Test public void homeOpensHomePageAndMainAsksPassword() {
        protect(true);
        KidActivity kid = open();
        kid.findViewById(R.id.activityKid_buttonHome).performClick();
        // Home starts a plain VIEW intent on the content filter's home URL.
        Intent home = shadowOf(kid).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, home.getAction());
        assertEquals(MainApp.getInstance().profile.contentFilter.getHomeUrl(), home.getDataString());

        kid.findViewById(R.id.activityKid_buttonMain).performClick();
        // A wrong password gives the error toast and starts nothing; the second try with the right
        // password opens the control panel.
        answer(kid, "Password1", "guess");
        assertEquals(app.getString(R.string.CS_PASSWORD_ERROR), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(kid).getNextStartedActivity());
        kid.findViewById(R.id.activityKid_buttonMain).performClick();
        answer(kid, "Password1", PASSWORD);
        assertStarted(MainActivity.class, shadowOf(kid).getNextStartedActivity());
    }

    @Test public void broadcast1125Refreshes() {
        protect(true);
        KidActivity kid = open();
        // The name is changed only in the config store, so the greeting can only show Tom after
        // the screen reloads.
        UserProfile.writeUserNameFull(AppHelper.configStore, MainApp.getInstance().getCurrentUser(), "Tom");
        serviceRunning();
        // setPackage limits the broadcast to this app, and COMMAND 1125 makes the open screen
        // reload its texts.
        app.sendBroadcast(new Intent("com.lorleza.android.timeboss.broadcast").setPackage(app.getPackageName()).putExtra("COMMAND", 1125));
        idle();
        assertEquals("Hello, Tom!", text(kid.getWindow().getDecorView(), R.id.activityKid_textView1));
        // Once the service runs, the status line under the greeting is hidden.
        assertEquals(View.INVISIBLE, kid.findViewById(R.id.activityKid_textViewParent).getVisibility());
    }

    @Test public void prizeCodeAddsItsMinutes() throws Exception {
        protect(true);
        String prize = addPrize("Bonus30", 30);
        KidActivity kid = open();
        // The code is typed in lower case while the prize was saved as Bonus30, so the match
        // ignores case.
        redeem(kid, "bonus30");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.CS_PRIZE_OK)));
        // 60 minutes plus the 30-minute prize gives 1 h 30 min.
        assertEquals("1 h 30 min", text(row(kid, "*Limited*"), R.id.listItemBW_textViewTodaysCount));
        assertTrue(log(kid).contains("\tPrize\t"));
        IniFile saved = new IniFile();
        assertTrue(PeriodicDbBase.readTb1(app, saved));
        // The default of true means the assertion only passes if the saved Enable value really is
        // false.
        assertFalse("a prize is used once", saved.getBoolean(prize, "Enable", true));
        // The last service command sent after a redemption is 2.
        assertEquals(2, (int) commandsSent().get(commandsSent().size() - 1));
    }

    @Test public void unknownOrUsedPrizeCodeGivesError() {
        protect(true);
        addPrize("Bonus30", 30);
        KidActivity kid = open();
        // An unknown code shows the error toast and leaves the row at 1 h 00 min.
        redeem(kid, "nothing");
        assertEquals(app.getString(R.string.CS_PRIZE_ERROR), ShadowToast.getTextOfLatestToast());
        assertEquals("1 h 00 min", text(row(kid, "*Limited*"), R.id.listItemBW_textViewTodaysCount));
        redeem(kid, "Bonus30");
        // The second use of the same code fails because the first use turned the prize off, so the
        // minutes stay at 1 h 30 min.
        redeem(kid, "Bonus30");
        assertEquals(app.getString(R.string.CS_PRIZE_ERROR), ShadowToast.getTextOfLatestToast());
        assertEquals("1 h 30 min", text(row(kid, "*Limited*"), R.id.listItemBW_textViewTodaysCount));
    }

    @Test public void todaysControlAfterPasswordChangesTodaysLimit() throws Exception {
        protect(true);
        // The service is marked as running before the screen opens, so the commands sent in this
        // test can be checked as an exact list.
        serviceRunning();
        KidActivity kid = open();
        row(kid, "*Limited*").findViewById(R.id.listItemBW_TodaysControl).performClick();
        answer(kid, "Password2", PASSWORD);
        // The today's control dialog only shows after the password dialog tagged Password2 accepts
        // the password.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) kid.getSupportFragmentManager()
                .findFragmentByTag("TodaysControl2")).getDialog();
        // After this button and OK, the row shows 1 h 15 min, 15 minutes more than the 1 h 00 min
        // it showed before.
        dialog.findViewById(R.id.include_dtl_button15).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1 h 15 min", text(row(kid, "*Limited*"), R.id.listItemBW_textViewTodaysCount));
        // Exactly two commands are sent, 2 and then 1130, so any extra or reordered service start
        // fails this check.
        assertEquals(List.of(2, 1130), commandsSent());
        assertTrue(log(kid).contains(app.getString(R.string.CS_LOG_INFO1_TODAYS_TIME_LIMIT_CHANGED)));
    }

    @Test public void todaysControlNeedsTheParentPassword() {
        protect(true);
        KidActivity kid = open();
        row(kid, "*Limited*").findViewById(R.id.listItemBW_TodaysControl).performClick();
        answer(kid, "Password2", "guess");
        assertEquals(app.getString(R.string.CS_PASSWORD_ERROR), ShadowToast.getTextOfLatestToast());
        // A wrong password shows the error toast and never opens the today's control dialog.
        assertNull(kid.getSupportFragmentManager().findFragmentByTag("TodaysControl2"));
    }
}
