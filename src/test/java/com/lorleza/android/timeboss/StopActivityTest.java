/*
 * Builds StopActivity from intents made by StopPipActivity.newIntent2 and checks the screen's
 * texts in each mode, the order in which the picture, texts and buttons appear, and the countdown
 * that holds the buttons back. It also covers what each button does: reporting the stop to the
 * service, asking the parent password, changing today's limit, redeeming a prize code and opening
 * the home page. Each stop call replaces the controller field, and text, shown and click all read
 * it, so they always act on the latest screen. playOut moves the main looper's clock so timed
 * animations finish. sent drains the queue of started services and returns the LIST of the last
 * one carrying the given COMMAND.
 */
package com.lorleza.android.timeboss;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.AppTest;
import app.core.MainApp;
import app.rules.AppHelper;
import app.rules.IniFile;
import app.rules.Rule;
import app.rules.UsageSection;
import app.ui.BroadcastSender;

/** The stop screen as the service opens it: ProcessKiller.startStopActivity hands a queued stop to newIntent2. */
public class StopActivityTest extends AppTest {
    /**
     * Set by each stop call; the helpers read the newest screen through it, and tests drive pause
     * and stop through it.
     */
    private ActivityController<StopActivity> controller;

    private static Rule group(String title) {
        // Looks a group up by its title in the active profile list; the tests expect *Limited* and
        // *Forbidden* to be there.
        return MainApp.getInstance().profile.getActiveList().findByTitle(title);
    }

    /** The queue entry's values in startStopActivity's order: app, group, reason, mode, home page, lifetime. */
    private StopActivity stop(Rule group, String target, String mode, int millis, boolean restricted) {
        Intent intent = StopPipActivity.newIntent2(app, target, group.sectionName, group.getRealName(),
                group.description, "Game", "Time is over", mode, "www.home.example", millis, restricted);
        // The intent must name StopActivity, so the screen built below is the class newIntent2
        // chose.
        assertEquals(StopActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(StopActivity.class, intent).setup();
        return controller.get();
    }

    private StopActivity stop(String mode) {
        // The defaults are the *Limited* group, an app package as target, a lifetime of 0 and
        // unlocked buttons.
        return stop(group("*Limited*"), "com.example.game", mode, 0, false);
    }

    /** Lets the GIF (or the picture's animation, frame by frame) run out. */
    private static void playOut() {
        // 100 steps of 300 ms move the clock 30 seconds, and each task that falls due in that span
        // runs.
        for (int i = 0; i < 100; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return controller.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        controller.get().findViewById(id).performClick();
        idle();
    }

    /** Types into the open PasswordDialogFragment and presses OK. */
    private void answer(String tag, String text) {
        DialogFragment dialog = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        ((EditText) dialog.getDialog().findViewById(R.id.dialogPassword_editText1)).setText(text);
        ok(dialog);
    }

    /** The LIST of the last command of this number sent to the service. */
    private List<String> sent(int command) {
        List<String> list = null;
        // Every queued service start is read and so removed from the queue; a later match
        // overwrites an earlier one.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getIntExtra("COMMAND", 0) == command) list = i.getStringArrayListExtra("LIST");
        assertNotNull("command " + command, list);
        return list;
    }

    private static String lastLogLine() {
        List<String> lines = MainApp.getInstance().getFileLogger().readLines();
        // The last entry is the one that the action under test wrote.
        return lines.get(lines.size() - 1);
    }

    @Test public void showsTheTextOfItsMode() {
        // Mode 4 shows the forbidden-content header and names the closed app by its title.
        stop("4");
        assertEquals("Forbidden content", text(R.id.stopActivity_textView1));
        assertEquals("This app was closed:\nGame", text(R.id.stopActivity_textView2));
        assertEquals("Time is over", text(R.id.stopActivity_textView3));

        stop(group("*Limited*"), "http://www.bad.example/page", "2", 0, false);
        assertEquals("This website was closed:\nbad.example", text(R.id.stopActivity_textView2));

        // Mode 1 lists the group and the reason in the second text view and moves the host into
        // the third.
        stop(group("*Limited*"), "http://www.games.example/a", "1", 0, false);
        assertEquals("Your time is over.", text(R.id.stopActivity_textView1));
        assertEquals("Group: *Limited*\nTime is over\nThis website was closed:", text(R.id.stopActivity_textView2));
        assertEquals("games.example", text(R.id.stopActivity_textView3));

        // In mode 0 the app's title is the third text, below the closing line.
        stop("0");
        assertTrue(text(R.id.stopActivity_textView2).endsWith("\nThis app was closed:"));
        assertEquals("Game", text(R.id.stopActivity_textView3));

        // a forbidden group's comments take the place of the stop text
        Rule forbidden = group("*Forbidden*");
        stop(forbidden, "com.example.game", "0", 0, false);
        // For a forbidden group the reason becomes the first text.
        assertEquals("Time is over", text(R.id.stopActivity_textView1));
        assertEquals("Group: " + forbidden.description + "\nThis app was closed:", text(R.id.stopActivity_textView2));
    }

    @Test public void pictureFirstThenTextsAndButtons() {
        AppHelper.configStore.putInt("AndroidProcessKiller", "GifImageLoopCount", 0);   // the GIF loops on
        MainApp.isReady(app);
        // At first only the GIF is visible; the texts and the close button stay hidden.
        stop("0");
        assertTrue(shown(R.id.stopActivity_gifImageView1));
        assertFalse(shown(R.id.stopActivity_textView1));
        assertFalse(shown(R.id.stopActivity_buttonClose));
        playOut();
        // With a loop count of 0 the GIF is still running, yet the texts have replaced it, so the
        // switch follows elapsed time rather than the end of the GIF.
        assertTrue(((Animatable) ((ImageView) controller.get().findViewById(R.id.stopActivity_gifImageView1)).getDrawable()).isRunning());
        assertFalse(shown(R.id.stopActivity_gifImageView1));
        assertTrue(shown(R.id.stopActivity_textView1));
        assertTrue(shown(R.id.stopActivity_buttonClose));

        // another picture type: the saved picture grows, then the texts come back
        AppHelper.configStore.putInt("AndroidConfig", "TypeOfPictureForTerminationAndWarning", 1);
        // A 7 by 5 bitmap is saved so its width can be checked on the drawable the screen shows.
        MainApp.getInstance().saveStopPicture(Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888));
        // With the choreographer paused, frame callbacks run only as the looper clock moves, so
        // playOut steps the animation frame by frame.
        ShadowChoreographer.setPaused(true);
        stop("0");
        ImageView picture = controller.get().findViewById(R.id.stopActivity_imageViewAni);
        assertEquals(7, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        assertTrue(shown(R.id.stopActivity_imageViewAni));
        assertFalse(shown(R.id.stopActivity_gifImageView1));
        assertFalse(shown(R.id.stopActivity_textView1));
        playOut();
        assertFalse(shown(R.id.stopActivity_imageViewAni));
        assertTrue(shown(R.id.stopActivity_textView1));
        assertTrue(shown(R.id.stopActivity_buttonClose));
    }

    @Test public void buttonsWaitForTheCountdown() {
        List<Runnable> countdown = new ArrayList<>();
        // The AsyncTask executor collects tasks instead of running them, so the countdown stays in
        // progress until the test runs it.
        ShadowPausedAsyncTask.overrideExecutor(countdown::add);
        // A lifetime of 2000 ms in mode 3 must give the progress bar a maximum of 2.
        stop(group("*Limited*"), "com.example.game", "3", 2000, false);
        playOut();
        assertTrue(shown(R.id.stopActivity_progressBar1));
        assertEquals(2, ((ProgressBar) controller.get().findViewById(R.id.stopActivity_progressBar1)).getMax());
        assertTrue(shown(R.id.stopActivity_textView1));
        assertFalse(shown(R.id.stopActivity_buttonClose));
        assertFalse(shown(R.id.stopActivity_buttonHome));
        // Running the collected task ends the countdown; the idle delivers its result on the main
        // thread, which hides the bar and shows Close and Home.
        countdown.get(0).run();
        idle();
        assertFalse(shown(R.id.stopActivity_progressBar1));
        assertTrue(shown(R.id.stopActivity_buttonClose));
        assertTrue(shown(R.id.stopActivity_buttonHome));
    }

    @Test public void closeFinishesAndTheStopIsReportedWithItsEightValues() {
        Rule limited = group("*Limited*");
        // The description is changed before the screen is built, so the report must carry Games as
        // its fifth value.
        limited.description = "Games";
        StopActivity screen = stop(limited, "com.example.game", "0", 0, false);
        playOut();
        click(R.id.stopActivity_buttonClose);
        assertTrue(screen.isFinishing());
        // The report is only checked after pause and stop have been driven.
        controller.pause().stop();
        // The order is target, a flag that is 0 after Close and 1 after Home, section name, group
        // name, description, reason, mode and home page.
        assertEquals(Arrays.asList("com.example.game", "0", limited.sectionName, "*Limited*", "Games",
                "Time is over", "0", "www.home.example"), sent(1006));
    }

    @Test public void mainAsksTheParentPasswordForTheControlPanel() {
        // The stored key is the parent password that the Password2 dialog checks.
        MainApp.getInstance().setStoredKey("sesame");
        StopActivity screen = stop("0");
        playOut();
        click(R.id.stopActivity_buttonMain);
        answer("Password2", "wrong");
        assertEquals("Wrong password.", ShadowToast.getTextOfLatestToast());
        // A wrong password must leave the screen without starting anything.
        assertNull(shadowOf(screen).getNextStartedActivity());

        click(R.id.stopActivity_buttonMain);
        answer("Password2", "sesame");
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void todaysControlChangesTodaysLimitOfTheGroup() {
        MainApp m = MainApp.getInstance();
        m.setStoredKey("sesame");
        m.setServiceStoppedManually(false);
        StopActivity screen = stop("0");
        Rule limited = group("*Limited*");
        playOut();
        click(R.id.stopActivity_buttonTodaysControl);
        answer("Password3", "sesame");
        DialogFragment control = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("TodaysControl3");
        // button0 of today's control sets the group's remaining count for today to 0, as the
        // asserts below show.
        control.getDialog().findViewById(R.id.include_dtl_button0).performClick();
        ok(control);

        // The new count must appear in three places: the rule in memory, Last.Count in the group's
        // config section, and the config lines sent to the service as command 2.
        assertEquals(0, limited.timeLimit.remainingCount);
        assertEquals(0, AppHelper.configStore.getInt(limited.sectionName, "Last.Count", -1));
        IniFile sentConfig = new IniFile();
        sentConfig.parseLines(sent(2));
        assertEquals(0, sentConfig.getInt(limited.sectionName, "Last.Count", -1));
        // The logged line is passed as the assertion message, so a failure shows what was written.
        assertTrue(lastLogLine(), lastLogLine().contains("Today's time limit changed"));
        assertTrue(screen.isFinishing());
    }

    @Test public void grantRedeemsAPrizeCode() {
        // A prize section named ABC1 and worth 30 is saved under a new UUID; the code is typed
        // later in lowercase and must still match.
        UsageSection prize = new UsageSection(AppHelper.newUuid());
        prize.setRealName("ABC1");
        prize.count = 30;
        prize.enabled = true;
        prize.save(AppHelper.configStore);
        StopActivity screen = stop("0");
        Rule limited = group("*Limited*");
        playOut();
        click(R.id.stopActivity_buttonGrant);
        answer("Grant1", "nothing");
        assertEquals("Wrong prize code.", ShadowToast.getTextOfLatestToast());
        // A wrong code shows a toast and keeps the screen open.
        assertFalse(screen.isFinishing());

        // The allowed time is read before redeeming; the remaining count must then be that plus
        // 30, so 45 allowed gives 75.
        int allowed = limited.timeLimit.computeAllowed(new Date(), false);
        click(R.id.stopActivity_buttonGrant);
        answer("Grant1", "abc1");
        // 30 minutes is written as 0 h 30 min.
        assertEquals("Prize accepted.\n\nTime added: 0 h 30 min", ShadowToast.getTextOfLatestToast());
        assertEquals(allowed + 30, limited.timeLimit.remainingCount);
        assertTrue(lastLogLine(), lastLogLine().contains("\tPrize\tPrize accepted. Time added: 0 h 30 min\t"));
        assertTrue(screen.isFinishing());
    }

    @Test public void homeOpensTheHomePageInModesTwoAndThree() {
        StopActivity screen = stop("3");
        playOut();
        click(R.id.stopActivity_buttonHome);
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://www.home.example", page.getDataString());
        controller.pause().stop();
        // After Home, the report's second value is 1, where Close sends 0.
        assertEquals("1", sent(1006).get(1));

        stop("0");
        playOut();
        // In mode 0 the Home button stays hidden.
        assertFalse(shown(R.id.stopActivity_buttonHome));
    }

    @Test public void broadcast1116ClosesIt() {
        StopActivity screen = stop("0");
        // Command 1125 must leave the screen open; only 1116 must finish it.
        BroadcastSender.sendBroadcastCommand(app, 1125);
        idle();
        assertFalse(screen.isFinishing());
        BroadcastSender.sendBroadcastCommand(app, 1116);
        idle();
        assertTrue(screen.isFinishing());
    }

    @Test public void lockedButtons() {
        // With restricted true, main, grant and today's control must not be clickable.
        stop(group("*Limited*"), "com.example.game", "0", 0, true);
        for (int id : new int[] {R.id.stopActivity_buttonMain, R.id.stopActivity_buttonGrant, R.id.stopActivity_buttonTodaysControl})
            assertFalse(controller.get().findViewById(id).isClickable());

        // a forbidden group allows no grant and no change of today's limit; the control panel stays open to the password
        stop(group("*Forbidden*"), "com.example.game", "0", 0, false);
        assertFalse(controller.get().findViewById(R.id.stopActivity_buttonGrant).isClickable());
        assertFalse(controller.get().findViewById(R.id.stopActivity_buttonTodaysControl).isClickable());
        assertTrue(controller.get().findViewById(R.id.stopActivity_buttonMain).isClickable());
    }
}
