/*
 * Runs the monitoring service under Robolectric and checks what it does when an app comes to the
 * front. Setup installs a game package and puts this app in front. Helpers start protection, add
 * usage events, hand queued service Intents to the one service instance and advance the main
 * looper one second at a time. Results are read from the file log, the config store, started
 * activities, broadcasts and notifications. Commands wait in the shadow's started-service queue
 * until deliver runs them, so a tick or deliver must follow any change the service is meant to
 * see. Most tests share one shape: the game is assigned to a group, protection starts, the game
 * comes forward, a tick runs, and the next opened screen is compared extra by extra.
 */
package com.lorleza.android.timeboss;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import app.AppTest;
import app.core.MainApp;
import app.core.MainBase;
import app.core.MainS;
import app.core.PeriodicDbBase;
import app.core.PreferenceHelper;
import app.rules.AppHelper;
import app.rules.EventType;
import app.rules.FileLogger;
import app.rules.IniFile;
import app.rules.Rule;
import app.rules.TimeLimit;
import app.rules.UserProfile;
import app.rules.Utils;
import app.ui.ServiceController;

/**
 * The monitoring service as the app starts it (StateManager.startService: command 2 through
 * startForegroundService), with Robolectric doing the host's part: it builds the service from the
 * Intent and hands it every later command, UsageStatsManager events bring apps to the front and
 * PackageManager holds the installed apps.
 */
public class MonitoringServiceTest extends AppTest {
    /**
     * Package of the watched app in every test; its label "Game" is the title that stopScreen
     * expects.
     */
    static final String GAME = "com.example.game";
    private MainApp main;
    /**
     * Set by startService and reused by deliver; restart tests destroy it, and startService then
     * replaces it.
     */
    private org.robolectric.android.controller.ServiceController<TimeBossService> service;
    /**
     * Each startCommand gets the next id, so the first start gets 1 and later commands count up
     * from there.
     */
    private int startId = 0;

    @Before public void childWithGame() {
        main = MainApp.getInstance();
        // The label must be "Game", because stopScreen passes that literal as the app title.
        install(GAME, "Game");
        // this app is in front, so no app of an earlier test is taken to be there
        front(app.getPackageName());
    }

    // ---- the host's part ----

    void install(String pkg, String label) {
        // Gives the shadow PackageManager just enough: the package name on both objects and a
        // nonLocalizedLabel, so the label is read without resources.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The app comes to the front, as the usage events report it. */
    void front(String pkg) {
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // Events pile up in the shadow; each call adds a newer MOVE_TO_FOREGROUND event and does
        // not remove earlier ones.
        shadowOf(usage).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg)
                .setTimeStamp(System.currentTimeMillis()).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
    }

    /** The parent's way: the profile is saved, protection switched on and the service started. */
    void startProtection() {
        // Saving the profile comes before the start so the service can read the current rules;
        // startService only queues an Intent, and the next line builds the service from it.
        main.profile.save(AppHelper.configStore);
        main.setServiceStoppedManually(false);
        main.getStateManager().startService();
        startService(shadowOf(app).getNextStartedService());
    }

    void startService(Intent intent) {
        // Fails when nothing queued a start, for example when protection stayed off.
        assertNotNull("no service start", intent);
        // The first start is create followed by startCommand with flags 0, as the host does.
        service = Robolectric.buildService(TimeBossService.class, intent).create().startCommand(0, ++startId);
        serviceRunning();
        // the first start lists the apps already there on its own thread
        File known = new File(app.getFilesDir(), "tb_new_apps.txt");
        // Polls up to 500 times every 10 ms, about 5 seconds; if the file never appears the loop
        // simply ends and the test goes on.
        for (int i = 0; i < 500 && !known.exists(); i++) AppHelper.sleepQuietly(10);
    }

    /** Every command sent to the service so far reaches it. */
    void deliver() {
        Intent intent;
        // Drains the queue in order, giving each Intent a new start id; commands queued while one
        // is handled are delivered in the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    void command(int command, String... list) {
        // With no values, the list sent is empty.
        ServiceController.sendServiceCommandWithList(app, command, new ArrayList<>(Arrays.asList(list)));
        deliver();
    }

    /** One second of the service's life. */
    void tick() {
        // Runs looper tasks due within the next second, then delivers any commands those tasks
        // queued.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        deliver();
    }

    // ---- what comes out ----

    Rule group(String title) {
        return main.profile.getActiveList().findByTitle(title);
    }

    boolean logged(EventType type, String text) {
        // A line matches when it splits into more than four fields, field 3 equals the type's
        // ordinal as text, and the whole line contains the text.
        for (String line : MainS.getInstance().getFileLogger().readLines()) {
            String[] fields = FileLogger.splitLine(line);
            if (fields.length > 4 && fields[3].equals(String.valueOf(type.ordinal())) && line.contains(text)) return true;
        }
        return false;
    }

    Intent stopScreen(String pkg, Rule group, String reason, int countdownMs) {
        // Built by the same factory the service uses, so each extra can be compared; "0" and false
        // are fixed values, and the countdown varies with the protect level.
        return StopPipActivity.newIntent2(app, pkg, group.sectionName, group.getRealName(), group.description,
                "Game", reason, "0", main.profile.contentFilter.getHomeUrl(), countdownMs, false);
    }

    /** The next screen opened is this one, extra for extra; the screen is then in front. */
    Intent assertOpened(Intent expected) {
        // Each call pops the oldest unchecked started activity, so every assert consumes one
        // screen.
        Intent actual = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing opened", actual);
        assertEquals(expected.getComponent(), actual.getComponent());
        Bundle want = expected.getExtras(), got = actual.getExtras();
        // Only the expected keys are compared, so extra keys on the actual Intent pass; if the
        // actual Intent has no extras, got is null and the test fails with an exception.
        if (want != null) for (String key : want.keySet()) assertEquals(key, want.get(key), got.get(key));
        front(app.getPackageName());
        return actual;
    }

    void assertNothingOpened() {
        // Null means no activity was started since the last one popped.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // ---- the service's results ----

    @Test public void forbiddenAppOfAChildIsLoggedAndStopped() {
        Rule forbidden = group("*Forbidden*");
        // Puts the game into the *Forbidden* group of the current profile before protection
        // starts.
        main.applyTargetName(app, GAME, forbidden.sectionName);
        startProtection();
        front(GAME);
        tick();
        assertTrue(logged(EventType.ProgramStart, GAME));
        assertTrue(logged(EventType.ProgramTerminate, GAME));
        // 5000 ms is the countdown at the protect level left in the store; the protect-level test
        // sees 10000 at level 2 and 0 at level 0.
        assertOpened(stopScreen(GAME, forbidden, AppHelper.forbiddenLabel, 5000));
    }

    @Test public void limitedAppIsCountedAndWarnedBeforeItsTimeRunsOut() {
        // the minute counter needs a minute of today behind it
        while (System.currentTimeMillis() - Utils.truncateToDay(new Date()).getTime() < 62000) AppHelper.sleepQuietly(500);
        Rule limited = group("*Limited*");
        main.applyTargetName(app, GAME, limited.sectionName);
        // Four minutes left, last counted 61 s ago: one tick counts one minute, so 4 − 1 = 3 is
        // the saved Last.Count.
        limited.timeLimit.remainingCount = 4;
        limited.timeLimit.lastDate = Utils.addSeconds(new Date(), -61);
        // Keeps the hour of day from stopping the game, so only the count decides.
        liftTodaysHours(limited);
        startProtection();
        front(GAME);
        tick();
        assertEquals(3, AppHelper.configStore.getInt(limited.sectionName, "Last.Count", 0));
        // the first check of a newly started app gives no warning; the next one does
        assertNothingOpened();
        tick();
        WarningActivity warning = Robolectric.buildActivity(WarningActivity.class,
                assertOpened(new Intent(app, WarningActivity.class))).setup().get();
        String message = ((TextView) warning.findViewById(R.id.warningActivity_textView2)).getText().toString();
        // The warning must name the three remaining minutes and the group's description.
        assertTrue(message, message.contains(AppHelper.formatDuration(3)) && message.contains(limited.description));
        assertEquals("Game", ((TextView) warning.findViewById(R.id.warningActivity_textView3)).getText().toString());
    }

    /** Today's hours are lifted and tomorrow has none, so the hour of today changes nothing. */
    static void liftTodaysHours(Rule group) {
        // Marks today as already lifted from its schedule; the % 7 wraps the last day of the week
        // to index 0 when tomorrow's schedule is cleared.
        group.timeLimit.lastDontUseRangeDate = Utils.truncateToDay(new Date());
        group.timeLimit.schedules[(Utils.getDayOfWeek(new Date()) + 1) % 7] = "";
    }

    @Test public void limitedAppIsStoppedOnceItsTimeIsOverUntilTheNextDay() {
        Rule limited = group("*Limited*");
        main.applyTargetName(app, GAME, limited.sectionName);
        // No minutes left, so the first check stops the game with the time-over reason.
        limited.timeLimit.remainingCount = 0;
        startProtection();
        front(GAME);
        tick();
        assertOpened(stopScreen(GAME, limited, AppHelper.timeOverMessage, 5000));

        // Moving the last count to yesterday makes it a new day; saveAndNotify queues the config
        // command, and deliver hands it over before the game comes back.
        limited.timeLimit.lastDate = Utils.addDays(new Date(), -1);
        main.saveAndNotify(app);
        deliver();
        front(GAME);
        tick();
        assertNothingOpened();
        // At least 59 minutes remain, so the day's minutes were given back and the tick used one
        // at most.
        assertTrue(AppHelper.configStore.getInt(limited.sectionName, "Last.Count", 0) >= 59);
    }

    @Test public void appsOutsideEveryGroupFallUnderAllAppsInWhiteListMode() {
        // With the black list off, the game belongs to no group; the check expects it to fall
        // under *AllAppsInWL* and only compares the opened class.
        main.profile.programBlackListActive = false;
        startProtection();
        front(GAME);
        tick();
        assertTrue(logged(EventType.ProgramTerminate, "*AllAppsInWL*"));
        assertEquals(StopActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void parentProfileAndTheAppItselfAreNeverStopped() {
        Rule forbidden = group("*Forbidden*");
        main.applyTargetName(app, GAME, forbidden.sectionName);
        // Both the game and this app are forbidden, and the boss profile must still stop neither.
        main.applyTargetName(app, app.getPackageName(), forbidden.sectionName);
        main.profile.boss = true;
        startProtection();
        front(GAME);
        tick();
        assertNothingOpened();
        // Once boss is off, this app in front is still let through, while the game is stopped.
        main.profile.boss = false;
        main.saveAndNotify(app);
        deliver();
        front(app.getPackageName());
        tick();
        assertNothingOpened();
        front(GAME);
        tick();
        assertOpened(stopScreen(GAME, forbidden, AppHelper.forbiddenLabel, 5000));
    }

    @Test public void command2PutsTheNewRulesInForceAndSavesThem() {
        // The name list has a blank item between the commas; the game must still pass, so the
        // blank matches no app.
        AppHelper.configStore.putString("AndroidConfig", "BadProgramNames", "casino, , poker");
        startProtection();
        front(GAME);
        tick();
        assertNothingOpened();
        Rule forbidden = group("*Forbidden*");
        main.applyTargetName(app, GAME, forbidden.sectionName);
        // applyTargetName queued the new rules, and they must arrive before the next tick stops
        // the game.
        deliver();
        tick();
        assertOpened(stopScreen(GAME, forbidden, AppHelper.forbiddenLabel, 5000));
        IniFile saved = new IniFile();
        assertTrue(PeriodicDbBase.readTb1(app, saved));
        // The saved data is reloaded into a fresh profile to prove the new group was written, not
        // just held in memory.
        assertEquals("*Forbidden*", profileIn(saved, main.profile.sectionName).getProgramBlackList().findMatch(GAME, "", false).getRealName());
    }

    static UserProfile profileIn(IniFile store, String section) {
        UserProfile profile = new UserProfile();
        // Only the section name is set, so load reads that user's values from the given store.
        profile.sectionName = section;
        profile.load(store, true);
        return profile;
    }

    /** The stop screen for this group closes while that app is in front: it reports its eight values (1006). */
    void closeStopScreen(Rule group, String reason, String inFront) {
        // The front app is set first so that, while handling 1006, the service sees which app is
        // there.
        front(inFront);
        // The eight values in order: package, "0", section, real name, description, reason, "0"
        // and home URL.
        command(1006, GAME, "0", group.sectionName, group.getRealName(), group.description, reason, "0",
                main.profile.contentFilter.getHomeUrl());
    }

    void assertHomeShown() {
        Intent home = shadowOf(app).getNextStartedActivity();
        // The first started screen must be home; the failure message is the Intent as text, or
        // "null". Any further screens may only be home again.
        assertTrue(String.valueOf(home), home != null && home.hasCategory(Intent.CATEGORY_HOME));
        while ((home = shadowOf(app).getNextStartedActivity()) != null) assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test public void command1006ReopensTheStopScreenForAnAppThatCameBackElseShowsHome() {
        Rule forbidden = group("*Forbidden*");
        main.applyTargetName(app, GAME, forbidden.sectionName);
        startProtection();
        front(GAME);
        tick();
        Intent expected = stopScreen(GAME, forbidden, AppHelper.forbiddenLabel, 5000);
        assertOpened(expected);
        // The game is still in front, so the same stop screen is expected again; with the launcher
        // in front, home is shown instead.
        closeStopScreen(forbidden, AppHelper.forbiddenLabel, GAME);
        assertOpened(expected);
        closeStopScreen(forbidden, AppHelper.forbiddenLabel, "com.android.launcher3");
        assertHomeShown();
    }

    @Test public void command1130LogsTheEventTheAppSends() {
        // Turns on web sync to localhost, so the event is also written to the cache log checked
        // below.
        AppHelper.configStore.putBoolean("Config", "Se.SynWeb.Enable", true);
        AppHelper.configStore.putString("Config", "Se.SynWeb.Host", "localhost");
        startProtection();
        main.sendEvent(EventType.Prize, "prize-code-1", "15 min");
        deliver();
        int lines = 0;
        for (String line : MainS.getInstance().getFileLogger().readLines()) if (line.contains("prize-code-1")) lines++;
        // Exactly one line means the event was logged once, not once by the app and again by the
        // service.
        assertEquals(1, lines);
        assertTrue(logged(EventType.Prize, "prize-code-1"));
        assertTrue(read(new File(app.getFilesDir(), "time_boss_cache.log")).contains("prize-code-1"));
    }

    static String read(File file) {
        try {
            // Returns "" when the file can't be read, so a missing file fails the contains check
            // instead of throwing.
            return String.join("\n", Utils.readLines(file.getPath()));
        } catch (java.io.IOException e) {
            return "";
        }
    }

    @Test public void commands39And1004And1108And1110And1115DoWhatTheAppAsks() {
        startProtection();
        // Command 39 must log that the control panel is open.
        command(39);
        assertTrue(logged(EventType.Service, app.getString(R.string.CS_LOG_INFO1_CONTROL_PANEL_IS_OPEN)));
        // Command 1004 must store the denied permission name.
        command(1004, "android.permission.POST_NOTIFICATIONS");
        assertEquals("android.permission.POST_NOTIFICATIONS", PreferenceHelper.getStringPref(app, "DeniedPermissions", ""));
        // the current user was renamed (command 2 came first)
        UserProfile.writeUserNameFull(AppHelper.configStore, main.profile.sectionName, "Anna");
        // Command 1108 must rebuild the notification with the new full name; the first posted
        // notification is the one read.
        command(1108);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Anna"));
        // Command 1110 must open IconActivity179.
        command(1110);
        assertEquals(IconActivity179.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        MainBase.setIconHiddenOnDesktop(true);
        // Command 1115 must write the flag to the saved config; getBoolean defaults to true, so a
        // missing key also fails.
        command(1115);
        IniFile saved = new IniFile();
        PeriodicDbBase.readTb1(app, saved);
        assertFalse(saved.getBoolean("AndroidConfig", "IconHiddenOnDesktop", true));
    }

    @Test public void bootAndUpdateStartTheServiceOnlyWhileTheParentLeftProtectionOn() {
        // With protection never switched on, neither broadcast may queue a service start.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        idle();
        assertNull(shadowOf(app).getNextStartedService());
        main.setServiceStoppedManually(false);
        main.getStateManager().saveTb1();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        idle();
        // After the flag is cleared and saved, a package update queues command 1007 and a boot
        // queues 1002.
        assertEquals(1007, shadowOf(app).getNextStartedService().getIntExtra("COMMAND", 0));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(1002, shadowOf(app).getNextStartedService().getIntExtra("COMMAND", 0));
    }

    @Test public void command1002StartsProtectionAfterBoot() {
        Rule forbidden = group("*Forbidden*");
        main.applyTargetName(app, GAME, forbidden.sectionName);
        main.setServiceStoppedManually(false);
        main.getStateManager().saveTb1();
        // the phone restarts
        assertGameStoppedAfterRestartBy(Intent.ACTION_BOOT_COMPLETED, forbidden);
    }

    @Test public void newAppJoinsTheGroupForNewAppsOfEachUserAndIsRemembered() {
        Rule limited = group("*Limited*");
        // The current user sends new apps to *Limited* and a second user to *Forbidden*; after the
        // game is first seen, each saved profile must have it in its own group.
        main.profile.setNewAppsGroup(limited.sectionName);
        UserProfile second = UserProfile.createUser(AppHelper.configStore, AppHelper.newUuid(), "Second", "",
                main.getProcessBase().getDefaultForbiddenApps(), main.getProcessBase().getDefaultAllowedApps());
        second.setNewAppsGroup(second.getProgramBlackList().findByTitle("*Forbidden*").sectionName);
        second.save(AppHelper.configStore);
        startProtection();
        front(GAME);
        tick();
        assertEquals("*Limited*", profileIn(AppHelper.configStore, main.profile.sectionName).getProgramBlackList().findMatch(GAME, "", false).getRealName());
        assertEquals("*Forbidden*", profileIn(AppHelper.configStore, second.sectionName).getProgramBlackList().findMatch(GAME, "", false).getRealName());
        // The game must also be added to the list of known apps.
        assertTrue(read(new File(app.getFilesDir(), "tb_new_apps.txt")).contains(GAME));
    }

    /** A new process (nothing in memory) gets the broadcast, which starts the service, and the forbidden game is stopped. */
    private void assertGameStoppedAfterRestartBy(String action, Rule forbidden) {
        // The service must then find the rules in the saved data, since the store in memory is
        // empty.
        AppHelper.configStore = new IniFile();
        app.sendBroadcast(new Intent(action));
        idle();
        startService(shadowOf(app).getNextStartedService());
        front(GAME);
        tick();
        assertOpened(stopScreen(GAME, forbidden, AppHelper.forbiddenLabel, 5000));
    }

    @Test public void configSurvivesARestartOfTheServiceAndOfTheApp() {
        startProtection();
        Rule forbidden = group("*Forbidden*");
        main.applyTargetName(app, GAME, forbidden.sectionName);
        deliver();
        // The first service is ended before the restart by a package update; afterwards the store
        // is emptied again and isReady reloads it.
        service.destroy();
        assertGameStoppedAfterRestartBy(Intent.ACTION_MY_PACKAGE_REPLACED, forbidden);
        service.destroy();
        AppHelper.configStore = new IniFile();
        MainApp.isReady(app);
        assertEquals("*Forbidden*", main.profile.getProgramBlackList().findMatch(GAME, "", false).getRealName());
    }

    // ---- the rules the results rest on ----

    @Test public void forcedBreakStopsTheAppTillItsEndAndIsWarnedOfBefore() {
        Rule limited = group("*Limited*");
        main.applyTargetName(app, GAME, limited.sectionName);
        TimeLimit limit = limited.timeLimit;
        // A forced break with zero count that starts now: the first check must stop the game.
        limit.nonStop = true;
        limit.nonStopCount = 0;
        limit.nonStopLastDate = new Date();
        liftTodaysHours(limited);
        startProtection();
        front(GAME);
        tick();
        // The reason is three messages joined by single spaces.
        assertOpened(stopScreen(GAME, limited, AppHelper.forcedBreakMessage + " " + AppHelper.breakTimeMessage
                + " " + limit.getBreakMessage(), 5000));

        // Moving the break start 11 minutes back and allowing three counts ends the break; the
        // game then gets a warning instead of a stop, and nothing more opens.
        limit.nonStopLastDate = Utils.addMinutes(new Date(), -11);
        limit.nonStopMaxCount = 3;
        main.saveAndNotify(app);
        deliver();
        front(GAME);
        tick();
        WarningActivity warning = Robolectric.buildActivity(WarningActivity.class,
                assertOpened(new Intent(app, WarningActivity.class))).setup().get();
        String message = ((TextView) warning.findViewById(R.id.warningActivity_textView2)).getText().toString();
        assertTrue(message, message.contains(AppHelper.remainBeforeBreakLabel));
        assertNothingOpened();
    }

    @Test public void scheduleStopsTheAppInHoursItLeavesOut() {
        Rule limited = group("*Limited*");
        main.applyTargetName(app, GAME, limited.sectionName);
        // getHours gives the local hour that the schedule tokens use.
        int today = Utils.getDayOfWeek(new Date()), hour = new Date().getHours();
        String[] schedules = limited.timeLimit.schedules;
        String allDay = schedules[today];
        Arrays.fill(schedules, "");
        // Other days are emptied and the "(hour)" token for this hour is taken out of today.
        schedules[today] = allDay.replace("(" + hour + ")", "");
        startProtection();
        front(GAME);
        tick();
        // Before 23 the reason names the next hour, e.g. hour 14 gives wait until 15:00; at 23 no
        // hour is left today, so time is over.
        String reason = hour < 23 ? AppHelper.waitUntilLabel + " " + AppHelper.formatTimeShort(Utils.withTime(new Date(), hour + 1, 0, 0))
                : AppHelper.timeOverMessage;
        assertOpened(stopScreen(GAME, limited, reason, 5000));

        // Putting the full day back and delivering it must let the game run.
        schedules[today] = allDay;
        main.saveAndNotify(app);
        deliver();
        front(GAME);
        tick();
        assertNothingOpened();
    }

    void setProtectLevel(int level) {
        // The level is written to the store, sent to the service and delivered before the next
        // check.
        AppHelper.configStore.putInt("AndroidProcessKiller", "ProtectLevel", level);
        main.sendConfigToService(app);
        deliver();
    }

    @Test public void protectLevelSetsHowLongAStoppedAppIsWatched() {
        Rule forbidden = group("*Forbidden*");
        main.applyTargetName(app, GAME, forbidden.sectionName);
        startProtection();
        try {
            // Level 2: a 10000 ms countdown, and the stop screen opens again while the game is
            // still in front.
            setProtectLevel(2);
            front(GAME);
            tick();
            Intent expected = stopScreen(GAME, forbidden, AppHelper.forbiddenLabel, 10000);
            assertOpened(expected);
            closeStopScreen(forbidden, AppHelper.forbiddenLabel, GAME);
            assertOpened(expected);

            // Level 0: countdown 0, and closing with the game in front shows home instead of
            // reopening.
            setProtectLevel(0);
            front(GAME);
            tick();
            assertOpened(stopScreen(GAME, forbidden, AppHelper.forbiddenLabel, 0));
            closeStopScreen(forbidden, AppHelper.forbiddenLabel, GAME);
            assertHomeShown();

            // Level 3 takes its time from MinimunLifetimeForCustom, here 1, so the countdown is 1
            // ms.
            AppHelper.configStore.putInt("AndroidProcessKiller", "MinimunLifetimeForCustom", 1);
            setProtectLevel(3);
            front(GAME);
            tick();
            assertOpened(stopScreen(GAME, forbidden, AppHelper.forbiddenLabel, 1));
            // Waits 5 ms so the 1 ms has passed before the screen closes, and home is expected.
            AppHelper.sleepQuietly(5);
            closeStopScreen(forbidden, AppHelper.forbiddenLabel, GAME);
            assertHomeShown();
        } finally {
            // Level 1 is put back even when an assertion fails, so no other level is left in the
            // store.
            setProtectLevel(1);
        }
    }

    void screen(boolean on) {
        // The broadcast is sent, then idle runs its receivers.
        app.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
        idle();
    }

    @Test public void screenOffPausesTheChecksUnlessScreenTimeCounts() {
        String notes = "com.example.notes";
        install(notes, "Notes");
        main.applyTargetName(app, GAME, group("*Forbidden*").sectionName);
        startProtection();
        front(notes);
        tick();
        screen(false);
        // Screen off must log the notes app as stopped and the screen saver as started; the game
        // coming forward while off is not stopped.
        assertTrue(logged(EventType.ProgramStop, notes));
        assertTrue(logged(EventType.ProgramStart, AppHelper.screenSaverLabel));
        front(GAME);
        tick();
        assertNothingOpened();

        screen(true);
        boolean closed = false;
        // Any broadcast carrying command 1116 counts; the others are ignored.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) closed |= sent.getIntExtra("COMMAND", 0) == 1116;
        assertTrue(closed);
        tick();
        assertOpened(stopScreen(GAME, group("*Forbidden*"), AppHelper.forbiddenLabel, 5000));

        // When screen time counts, checks go on with the screen off, so the game is stopped.
        AppHelper.configStore.putBoolean("Config", "UseScreensaverTime", true);
        screen(false);
        front(GAME);
        tick();
        assertOpened(stopScreen(GAME, group("*Forbidden*"), AppHelper.forbiddenLabel, 5000));
    }
}
