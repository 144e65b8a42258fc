/*
 * Robolectric tests of the control panel, MainActivity: which page the drawer shows and keeps,
 * which screens it starts, the prompts it raises on opening, the progress bar and the subscription
 * status. Each test builds the activity through open(), drives it with direct calls, dialog
 * buttons or lifecycle steps, then checks the intents queued by the shadow application, the page
 * fragment, toasts, preferences or the file log. started() drains the queue of started activities,
 * so it also serves to forget earlier starts before the step under test. Some tests mark the
 * service as running first, because several outcomes depend on whether the service is running.
 */
package com.lorleza.android.timeboss;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Process;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.AppTest;
import app.core.MainApp;
import app.core.PreferenceHelper;
import app.rules.AppHelper;
import app.rules.EventType;
import app.rules.Section;
import app.rules.UserProfile;
import app.ui.BaseFragment;
import app.ui.PrizeListFragment;
import app.ui.SettingsViewModel;
import app.ui.UserListFragment;

/** The control panel: drawer, kept page, start-up prompts, progress bar, subscription status. */
public class MainActivityTest extends AppTest {

    private ActivityController<MainActivity> open(Intent intent) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Idling after setup lets the start-up prompts and queued starts happen before the test
        // inspects them.
        idle();
        return c;
    }

    private void select(MainActivity panel, int id) {
        NavigationView drawer = panel.findViewById(R.id.nav_view);
        // The handler is called directly with the menu item, skipping the drawer's open and click
        // animation.
        panel.onNavigationItemSelected(drawer.getMenu().findItem(id));
        idle();
    }

    private Fragment page(MainActivity panel) {
        // The current page is whatever fragment sits in the main container.
        return panel.getSupportFragmentManager().findFragmentById(R.id.activityMain_fragment);
    }

    /** Every activity the app asked Android to start since the last call. */
    private List<Intent> started() {
        List<Intent> list = new ArrayList<>();
        // Each call to getNextStartedActivity() removes one intent from the queue, so the loop
        // empties it.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) list.add(i);
        return list;
    }

    private static boolean hasAction(List<Intent> intents, String action) {
        // The equals call is made on the expected action, so an intent with no action gives false
        // rather than an exception.
        for (Intent i : intents) if (action.equals(i.getAction())) return true;
        return false;
    }

    /** The logger skips a line repeated within 3 s, and it outlives each test's phone. */
    private static void emptyEventLog() {
        // The dummy line makes the panel's next log line differ from the last one, so it is not
        // skipped as a repeat; the file is then deleted so readLines() starts empty.
        MainApp.getInstance().getFileLogger().logEvent("test", EventType.Unknown);
        MainApp.getInstance().getFileLogger().deleteFile();
    }

    private void setUsageAccess(boolean allowed) {
        // The usage-stats app-op is set for this app's own uid and package; not allowed is given
        // as MODE_IGNORED.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    @Test public void settingsItemOpensItsScreenAndThePageIsKeptAcrossARestart() {
        ActivityController<MainActivity> c = open(MainActivity.createIntent(app));
        select(c.get(), R.id.nav_grants);
        // Drains what the grants page started, so the next check sees only the settings item's
        // intent.
        started();
        select(c.get(), R.id.nav_settints);
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The settings item only starts another activity; the panel keeps the prizes page that the
        // grants item had opened.
        assertTrue(page(c.get()) instanceof PrizeListFragment);
        c.pause().stop().destroy();

        // A plain intent, not createIntent(), still gets the prizes page, so the chosen page is
        // stored outside the destroyed activity.
        MainActivity again = open(new Intent(app, MainActivity.class)).get();
        assertTrue(page(again) instanceof PrizeListFragment);
    }

    @Test public void launchMainOpensThePageAsked() {
        serviceRunning();
        MainActivity.launchMain(open(MainActivity.createIntent(app)).get(), R.id.nav_users);
        List<Intent> intents = started();
        // The relaunch intent is the last activity started; it is opened to check that it shows
        // the users page.
        Intent launch = intents.get(intents.size() - 1);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(page(open(launch).get()) instanceof UserListFragment);
    }

    @Test public void simpleModeDrawerOpensDayLimitsAndTheFixedGroups() {
        ActivityController<MainActivity> c = open(MainActivity.createIntent(app));
        MainActivity panel = c.get();
        NavigationView drawer = panel.findViewById(R.id.nav_view);
        // Each row pairs a drawer item with the title of the group it opens.
        Object[][] items = {{R.id.nav_bw_list_simple, "*AllAppsInWL*"}, {R.id.nav_bw_list_allowed, "*Allowed*"},
                {R.id.nav_bw_list_forbidden, "*Forbidden system apps*"}};
        assertTrue(drawer.getMenu().findItem(R.id.nav_bw_list).isVisible());
        for (Object[] item : items) assertFalse(drawer.getMenu().findItem((Integer) item[0]).isVisible());

        UserProfile.setBWListSimpleMode(AppHelper.configStore, true);
        // Pausing and resuming makes the drawer reread the simple-mode setting.
        c.pause().resume();
        assertFalse(drawer.getMenu().findItem(R.id.nav_bw_list).isVisible());
        started();
        for (Object[] item : items) {
            assertTrue(drawer.getMenu().findItem((Integer) item[0]).isVisible());
            select(panel, (Integer) item[0]);
            Section group = MainApp.getInstance().profile.getProgramWhiteList().findByTitle((String) item[1]);
            // The all-apps group opens the day-limit screen; the two others open the list screen.
            Intent expected = item[1].equals("*AllAppsInWL*")
                    ? DayTimeLimitActivity.createIntent(app, group.sectionName, group.description)
                    : BWActivity.createIntentFromMenu(app, group.sectionName, group.description);
            Intent got = shadowOf(app).getNextStartedActivity();
            // Comparing toUri(0) strings checks action, component and extras at once; the group
            // title is the failure message.
            assertEquals((String) item[1], expected.toUri(0), got.toUri(0));
        }
    }

    @Test public void withoutUsageAccessOkLeadsToItsSettingsAndCancelWarnsAndCloses() {
        setUsageAccess(false);
        ActivityController<MainActivity> c = open(MainActivity.createIntent(app));
        DialogFragment ask = (DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("PermissionRequest");
        // Drains earlier starts, so that the check below sees only what OK started.
        started();
        ((AlertDialog) ask.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(hasAction(started(), Settings.ACTION_USAGE_ACCESS_SETTINGS));
        assertFalse(c.get().isFinishing());
        // Coming back from settings with access still denied makes the panel show the toast and
        // finish.
        c.pause().stop().restart().start().resume();    // back from the settings screen, still not allowed
        idle();
        assertEquals(app.getString(R.string.CS_NO_USAGE_STATISTICS_PERMISSIONS), ShadowToast.getTextOfLatestToast());
        assertTrue(c.get().isFinishing());
        // Reset so that the next toast check cannot pass on this test's earlier toast.
        ShadowToast.reset();

        MainActivity other = open(MainActivity.createIntent(app)).get();
        ask = (DialogFragment) other.getSupportFragmentManager().findFragmentByTag("PermissionRequest");
        ((AlertDialog) ask.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.CS_NO_USAGE_STATISTICS_PERMISSIONS), ShadowToast.getTextOfLatestToast());
        // Cancel shows the same toast and closes the panel.
        assertTrue(other.isFinishing());

        // Once the service is running, cancelling the prompt no longer closes the panel.
        serviceRunning();    // protection on: the panel stays open
        MainActivity third = open(MainActivity.createIntent(app)).get();
        ask = (DialogFragment) third.getSupportFragmentManager().findFragmentByTag("PermissionRequest");
        ((AlertDialog) ask.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(third.isFinishing());
    }

    @Test public void deviceAdminIsAskedAndTheOverlayPermissionOnlyOnce() {
        MainActivity panel = open(MainActivity.createIntent(app)).get();
        // Usage access is not asked for here; device admin and the overlay permission are asked
        // through activities started on opening.
        assertNull(panel.getSupportFragmentManager().findFragmentByTag("PermissionRequest"));
        List<Intent> first = started();
        assertTrue(hasAction(first, DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN));
        assertTrue(hasAction(first, Settings.ACTION_MANAGE_OVERLAY_PERMISSION));

        open(MainActivity.createIntent(app));
        List<Intent> second = started();
        assertTrue(hasAction(second, DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN));
        // On the second opening device admin is asked again, but the overlay permission is not.
        assertFalse(hasAction(second, Settings.ACTION_MANAGE_OVERLAY_PERMISSION));

        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(DeviceAdminReceiverTb.getComponentName(app));
        open(MainActivity.createIntent(app));
        assertFalse(hasAction(started(), DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN));
    }

    @Test public void deniedRuntimePermissionsAreKeptAndSentToTheService() {
        serviceRunning();
        PermissionInfo notifications = new PermissionInfo();     // Android's entry for a dangerous permission
        notifications.name = Manifest.permission.POST_NOTIFICATIONS;
        notifications.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        // Registering the permission as dangerous makes it one that the panel asks for at run
        // time.
        shadowOf(app.getPackageManager()).addPermissionInfo(notifications);
        MainActivity panel = open(MainActivity.createIntent(app)).get();
        ShadowActivity.PermissionsRequest asked = shadowOf(panel).getLastRequestedPermission();
        assertEquals(1000, asked.requestCode);
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.POST_NOTIFICATIONS));
        // Empties the started-service queue so that the next service intent is the panel's answer
        // to the denial.
        while (shadowOf(app).getNextStartedService() != null) { }

        int[] answers = new int[asked.requestedPermissions.length];
        Arrays.fill(answers, PackageManager.PERMISSION_DENIED);
        // Every requested permission is answered as denied, under the same request code 1000.
        panel.onRequestPermissionsResult(1000, asked.requestedPermissions, answers);
        Intent told = shadowOf(app).getNextStartedService();
        // The service is told with command 1004 and gets the full requested list under LIST.
        assertEquals(1004, told.getIntExtra("COMMAND", -1));
        assertEquals(Arrays.asList(asked.requestedPermissions), told.getStringArrayListExtra("LIST"));
        // The denied permission is also kept in the DeniedPermissions preference.
        assertTrue(PreferenceHelper.getStringPref(app, "DeniedPermissions", "").contains(Manifest.permission.POST_NOTIFICATIONS));
    }

    @Test public void pagesShowAndHideTheProgressBarWithCommands1103And1104() {
        MainActivity panel = open(MainActivity.createIntent(app)).get();
        View bar = panel.findViewById(R.id.mainActivity_progressBar);
        // The default page is a BaseFragment; its sendCommand() drives the activity's progress
        // bar.
        BaseFragment page = (BaseFragment) page(panel);
        page.sendCommand(true);
        assertEquals(View.VISIBLE, bar.getVisibility());
        page.sendCommand(false);
        // Hidden means GONE, not INVISIBLE.
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test public void aRunningServiceGetsCommand39OtherwiseTheOpeningIsLogged() {
        emptyEventLog();
        // With the service down, the opening is written to the file log and no service is started.
        open(MainActivity.createIntent(app));
        assertTrue(MainApp.getInstance().getFileLogger().readLines().toString()
                .contains(app.getString(R.string.CS_LOG_INFO1_CONTROL_PANEL_IS_OPEN)));
        assertNull(shadowOf(app).getNextStartedService());

        emptyEventLog();
        serviceRunning();
        open(MainActivity.createIntent(app));
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals(TimeBossService.class.getName(), command.getComponent().getClassName());
        assertEquals(39, command.getIntExtra("COMMAND", -1));
        // With the service running, it gets command 39 and nothing is logged.
        assertTrue(MainApp.getInstance().getFileLogger().readLines().isEmpty());
    }

    @Test public void withNoStoreTheSubscriptionStaysUnpaidAndTheLastLaunchDateStays() {
        Date before = MainApp.getInstance().getLastLaunchDate();
        List<Boolean> states = new ArrayList<>();
        // Every status value emitted for this product id is collected, so any true value would be
        // caught.
        new SettingsViewModel(app).observeStatus("gold_yearly2").observeForever(states::add);
        ActivityController<MainActivity> c = open(MainActivity.createIntent(app));
        c.pause().resume();
        // Advancing the main looper by an hour lets delayed work run before the checks.
        ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);
        assertFalse(states.contains(Boolean.TRUE));
        // The last launch date read before opening must be unchanged after the pause and resume.
        assertEquals(before, MainApp.getInstance().getLastLaunchDate());
    }
}
