/*
 * Runs the parent control panel: a navigation drawer swaps one of six fragments into a single
 * container, and some menu entries launch separate activities instead. navId holds the selected
 * page. It is taken from the intent extra, from the saved state, or from the "NavId" preference,
 * and it is written back in onSaveInstanceState and onStop. onStart runs the startup permission
 * checks on every start; three ask-flags keep the overlay, protected-apps and device-admin prompts
 * to one per activity instance, and these flags survive recreation through the saved bundle.
 * Dialog results arrive in onResult, where code 1002 is handled locally and every other code is
 * forwarded to the current fragment.
 */
package com.lorleza.android.timeboss;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.navigation.NavigationView;

import java.util.Date;
import java.util.List;

import app.core.DeviceAdminHelper;
import app.core.MainApp;
import app.core.MainBase;
import app.core.PreferenceHelper;
import app.commonui.dialog.MessageDialog;
import app.commonui.dialog.ProtectedAppsHelper;
import app.commonui.dialog.ResultHandler;
import app.commonui.dialog.ResultListener;
import navigation.PermissionNavigator;
import app.rules.AppHelper;
import app.rules.EventType;
import app.rules.Section;
import app.rules.UserProfile;
import app.rules.Utils;
import app.rules.XorCipher;
import app.ui.BwListFragment;
import app.ui.EventLogListFragment;
import app.ui.InternetFragment;
import app.ui.MainFragment;
import app.ui.PrizeListFragment;
import app.ui.ServiceController;
import app.ui.SettingsViewModel;
import app.ui.UserListFragment;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, ResultListener, ResultHandler {
    /**
     * Set true at the start of onCreate and false at its end.
     */
    boolean creating = true;
    /**
     * Holds the menu item id of the page shown, which showSelectedFragment maps to a fragment
     * class.
     */
    int navId = 0;
    /**
     * Each of these three flags becomes true after its check runs once; from then on that check
     * reports "already asked".
     */
    boolean deviceAdminAsked = false;
    boolean protectedAppsAsked = false;
    boolean overlayAsked = false;
    private MainFragment homeFragment = null;
    private EventLogListFragment eventLogFragment = null;
    private BwListFragment bwListFragment = null;
    private PrizeListFragment grantsFragment = null;
    private UserListFragment usersFragment = null;
    private InternetFragment internetFilterFragment = null;
    private ProgressBar progressBar = null;
    private FragmentManager fragmentManager = null;
    NavigationView navigationView = null;
    private SettingsViewModel viewModel;

    /**
     * Checks run in a fixed order: overlay, protected apps, usage access (through dialog 1002 or
     * runtime permissions 1000), then device admin. The method returns false only when usage
     * access is missing and was already asked for, which makes onStart call showPermissionMissing.
     */
    private boolean checkStartupPermissions() {
        // checkOverlayRights returns false only on its first call while the service is stopped and
        // the stored "OverlayRightsAsked" preference is still false, so request 1007 goes out once
        // per stored preference.
        if (!checkOverlayRights()) {
            // request the overlay permission if it was not asked yet
            MainApp.getInstance().getPermissionHelper().requestOverlayPermission(1007);
        }

        // consumeBatteryCheck returns false only on the first call in this instance, and only
        // while the service is stopped.
        if (ProtectedAppsHelper.isProtectedBrand() && !consumeBatteryCheck()) {
            ProtectedAppsHelper.showProtectedAppsPrompt(this);
        }

        if (!MainApp.getInstance().getPermissionHelper().hasUsageAccess(this)) {
            // Usage access was already asked for and is still missing; the false result makes
            // onStart show the missing-permission path.
            if (MainApp.getInstance().getPermissionHelper().isUsageAccessAsked()) {
                return false;
            } else {
                // The answer comes back to onResult as 1002: OK reports the grant as 1003, and
                // anything else calls showPermissionMissing.
                MessageDialog.newInstanceWithButtons(1002, MessageDialog.ButtonsType.OkCancel,
                    getString(R.string.app_name), getString(R.string.CS_GET_USAGE_STATISTICS_PERMISSIONS), 0, "").show(
                    getSupportFragmentManager(), "PermissionRequest");
            }
        } else {
            // Runtime permissions exist from API 23 (M); results return to
            // onRequestPermissionsResult under code 1000.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                MainApp.getInstance().getPermissionHelper().requestRuntimePermissions(this, 1000);
            }
        }
        // Example: with the service stopped and admin inactive, the first onStart gets false from
        // consumeFirstGrant and requests admin, while a later onStart gets true and skips the
        // request.
        if (!consumeFirstGrant() && !DeviceAdminHelper.isDeviceAdminActive(this)) {
            requestDeviceAdmin();
        }

        return true;
    }

    public static boolean isServiceRunning(Context context) {
        return ServiceController.isServiceRunning(context);
    }

    public static Intent createIntent(Context context) {
        return createIntentWithFlags(context, false);
    }

    /**
     * NO_HISTORY drops the activity from the back stack once the user leaves it; it is added
     * whenever the service runs, even when noHistory is false. The "_2" extra defaults the page to
     * nav_main.
     */
    public static Intent createIntentWithFlags(Context context, boolean noHistory) {
        Intent intent = new Intent(context, MainActivity.class);
        if (isServiceRunning(context) || noHistory) intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.putExtra(MainActivity.class.getName() + "_2", R.id.nav_main);
        return intent;
    }

    /**
     * When the subscription is active, stores today plus a day count as the new last launch date.
     * The day count is parsed from the decrypted periodKey, and parseInt throws
     * NumberFormatException on non-numeric text. Config is resent only when the old and new dates
     * are at least one day apart.
     */
    private void handleSubscriptionState(String id, boolean subscriptionActive) {
        if (subscriptionActive) {
            Date lastDate = MainApp.getInstance().getLastLaunchDate();
            Date date = Utils.addDays(new Date(), Integer.parseInt(XorCipher.decrypt(MainBase.periodKey)));
            MainApp.getInstance().setLastLaunchDate(date);
            double days = Utils.daysBetween(lastDate, date);
            if (days >= 1.0) {
                MainApp.getInstance().sendConfigToService(this);
            }
        }
    }

    private void updateNotification() {
        MainApp.getInstance().sendConfigToService(this);
    }

    /**
     * The section is found by a fixed title; if no such section exists, the menu entry does
     * nothing. Result 1005 is handled in onActivityResult.
     */
    private void openDayTimeLimits() {
        Section section = MainApp.getInstance().profile.getProgramWhiteList().findByTitle("*AllAppsInWL*");
        if (section != null) {
            startActivityForResult(DayTimeLimitActivity.createIntent(this, section.sectionName, section.description), 1005);
        }
    }

    private void openAllowedList() {
        Section section = MainApp.getInstance().profile.getProgramWhiteList().findByTitle("*Allowed*");
        if (section != null) {
            startActivityForResult(BWActivity.createIntentFromMenu(this, section.sectionName, section.description), 1008);
        }
    }

    private void openForbiddenList() {
        Section section = MainApp.getInstance().profile.getProgramWhiteList().findByTitle("*Forbidden system apps*");
        if (section != null) {
            startActivityForResult(BWActivity.createIntentFromMenu(this, section.sectionName, section.description), 1009);
        }
    }

    /**
     * With the service stopped, PermissionNavigator takes over instead of opening the panel.
     */
    public static void launchIfPermitted(Activity activity, int page) {
        if (isServiceRunning(activity)) {
            launchMain(activity, page);
        } else {
            PermissionNavigator.navigate(activity);
        }
    }

    /**
     * The page extra overwrites the nav_main default from createIntent. Nothing starts if the
     * service is not running.
     */
    public static void launchMain(Activity activity, int page) {
        Intent intent = createIntent(activity);
        intent.putExtra(MainActivity.class.getName() + "_2", page);
        if (isServiceRunning(activity)) {
            activity.startActivity(intent);
        }
    }

    /**
     * The current fragment's class is compared with the one navId needs, so selecting the page
     * already shown does not rebuild it. A navId matching none of the six leaves the container
     * unchanged.
     */
    private void showSelectedFragment() {
        Fragment f = fragmentManager.findFragmentById(R.id.activityMain_fragment);
        if ((navId == R.id.nav_main) && !MainFragment.class.isInstance(f)) {
            showFragment(homeFragment = MainFragment.newInstance());
        }
        if ((navId == R.id.nav_event_log) && !EventLogListFragment.class.isInstance(f)) {
            showFragment(eventLogFragment = EventLogListFragment.newInstance());
        }
        if ((navId == R.id.nav_bw_list) && !BwListFragment.class.isInstance(f)) {
            showFragment(bwListFragment = BwListFragment.newInstance());
        }
        if ((navId == R.id.nav_grants) && !PrizeListFragment.class.isInstance(f)) {
            showFragment(grantsFragment = PrizeListFragment.newInstance());
        }
        if ((navId == R.id.nav_users) && !UserListFragment.class.isInstance(f)) {
            showFragment(usersFragment = UserListFragment.newInstance());
        }
        if ((navId == R.id.nav_internet_filter) && !InternetFragment.class.isInstance(f)) {
            showFragment(internetFilterFragment = InternetFragment.newInstance());
        }
    }

    /**
     * replace removes whatever fragment the container held, so only one page fragment is present
     * at a time.
     */
    private void showFragment(Fragment f) {
        if (f != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.activityMain_fragment, f);
            ft.commit();
        }
    }

    /**
     * Simple mode hides the full black/white list entry and shows three shortcuts instead. If that
     * list is the current page, the panel falls back to the main page.
     */
    private void updateNavigationMenu() {
        final boolean simpleModeEnabled = UserProfile.isSimpleModeEnabled(AppHelper.configStore);

        Menu menu = navigationView.getMenu();
        menu.findItem(R.id.nav_bw_list).setVisible(!simpleModeEnabled);
        menu.findItem(R.id.nav_bw_list_simple).setVisible(simpleModeEnabled);
        menu.findItem(R.id.nav_bw_list_allowed).setVisible(simpleModeEnabled);
        menu.findItem(R.id.nav_bw_list_forbidden).setVisible(simpleModeEnabled);

        if (navId == R.id.nav_bw_list && simpleModeEnabled) {
            navId = R.id.nav_main;
            showSelectedFragment();
        }
    }

    /**
     * Returns the previous flag, except that on the first call a running service also counts as
     * already asked; every later call returns true.
     */
    boolean consumeFirstGrant() {
        boolean res = deviceAdminAsked;
        if (!deviceAdminAsked && isServiceRunning(this)) {
            res = true;
        }
        deviceAdminAsked = true;
        return res;
    }

    /**
     * Same pattern as consumeFirstGrant, except that with the service stopped the answer comes
     * from a stored preference. The preference is then set true, so the "not asked" result
     * survives only until the first check.
     */
    boolean checkOverlayRights() {
        boolean asked = overlayAsked;
        if (!overlayAsked) {
            if (isServiceRunning(this)) {
                asked = true;
            } else {
                asked = PreferenceHelper.getBoolPref(this, "OverlayRightsAsked", false);
                PreferenceHelper.putBoolPref(this, "OverlayRightsAsked", true);
            }
        }
        overlayAsked = true;
        return asked;
    }

    boolean consumeBatteryCheck() {
        boolean res = protectedAppsAsked;
        if (!protectedAppsAsked && isServiceRunning(this)) {
            res = true;
        }
        protectedAppsAsked = true;
        return res;
    }

    public void requestDeviceAdmin() {
        DeviceAdminHelper.setDeviceAdmin(this, Boolean.TRUE, 1004);
    }

    /**
     * With the service stopped, the launcher icon is disabled and the panel closes; with it
     * running, only the toast appears.
     */
    void showPermissionMissing() {
        int resId = R.string.CS_NO_USAGE_STATISTICS_PERMISSIONS;
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
        if (!ServiceController.isServiceRunning(this)) {
            DeviceAdminHelper.setIconEnabled(this, false);
            finish();
        }
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
        // The usage-access dialog is handled here and not forwarded to fragments.
        if (requestCode == 1002) {
            if (resultCode != RESULT_OK) {
                showPermissionMissing();
            } else {
                MainApp.getInstance().getPermissionHelper().onPermissionGranted(1003);
            }
            return;
        }

        // send to current fragment
        Fragment f = fragmentManager.findFragmentById(R.id.activityMain_fragment);
        if (f == null) {
            return;
        }

        // A fragment that does not implement ResultListener never sees the result.
        if (f instanceof ResultListener) {
            ResultListener l = (ResultListener)f;
            l.onResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Settings and the three simple-mode shortcuts open other activities without changing
        // navId; any other id becomes the new page. The drawer closes in every case.
        if (id == R.id.nav_settints) {
            startActivity(SettingsActivity.createIntent(this));
        } else if (id == R.id.nav_bw_list_simple) {
            openDayTimeLimits();
        } else if (id == R.id.nav_bw_list_allowed) {
            openAllowedList();
        } else if (id == R.id.nav_bw_list_forbidden) {
            openForbiddenList();
        } else {
            navId = id;
            showSelectedFragment();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void handle(Intent intent) {
        if (intent == null) {
            return;
        }
        // A missing COMMAND reads as -1 and is ignored. 1102 resends config, 1103 shows the
        // progress bar, and 1104 hides it.
        int cmd = intent.getIntExtra("COMMAND", -1);
        if (cmd < 0) {
            return;
        }

        if (cmd == 1102) {
            updateNotification();
        }
        if (cmd == 1103) {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
        if (cmd == 1104) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override // Activity
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Coming back from day time limits (1005) while the full list page is selected switches to
        // the main page.
        if ((requestCode == 1005) && (navId == R.id.nav_bw_list)) {
            navId = R.id.nav_main;
            showSelectedFragment();
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer, and only then falls through to the default behaviour.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override // Activity
    protected void onCreate(Bundle savedInstanceState) {
        creating = true;

        super.onCreate(savedInstanceState);

        MainApp.isReady(this);
        MainApp.getInstance().logInfo("MainActivity.onCreate()");

        setTitle(R.string.title_control_panel);

        // Clearing the flag on each creation lets checkStartupPermissions show the usage-access
        // dialog again instead of returning false straight away.
        MainApp.getInstance().getPermissionHelper().setUsageAccessAsked(false);

        setContentView(R.layout.activity_main);

        fragmentManager = getSupportFragmentManager();

        navId = R.id.nav_main;
        // On a fresh start the ask-flags reset, and the page comes from the "_2" extra, otherwise
        // from the "NavId" preference, otherwise nav_main.
        if (savedInstanceState == null) {
            // initialize
            deviceAdminAsked = false;
            protectedAppsAsked = false;
            overlayAsked = false;

            // get home page
            Intent intent = getIntent();
            if ((intent != null) && intent.hasExtra(MainActivity.class.getName() + "_2")) {
                navId = intent.getIntExtra(MainActivity.class.getName() + "_2", navId);
            } else {
                navId = PreferenceHelper.getIntPref(this, "NavId", navId);
            }

            boolean isRunning = ServiceController.isServiceRunning(this);
            if (isRunning) {
                // A running service gets command 39; otherwise the opening of the panel is written
                // to the file log.
                ServiceController.sendServiceCommand(this, 39);
            } else {
                MainApp.getInstance().getFileLogger().logEventWithData("Time Boss", EventType.Service,
                                   getString(R.string.CS_LOG_INFO1_CONTROL_PANEL_IS_OPEN));
            }
        } else {
            // The keys match those written in onSaveInstanceState; getInt returns 0 if "_1" is
            // absent.
            navId = savedInstanceState.getInt(MainActivity.class.getName() + "_1");
            deviceAdminAsked = savedInstanceState.getBoolean(MainActivity.class.getName() + "_3");
            protectedAppsAsked = savedInstanceState.getBoolean(MainActivity.class.getName() + "_4");
            overlayAsked = savedInstanceState.getBoolean(MainActivity.class.getName() + "_5");
        }
        progressBar = findViewById(R.id.mainActivity_progressBar);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Needs fragmentManager and navId set first; on recreation the container may already hold
        // the matching class, so no replacement happens.
        showSelectedFragment();

        // One observer per product id, with a single id here. Each status change calls
        // handleSubscriptionState, and the observers are tied to this activity's lifecycle.
        viewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(this.getApplication()).create(SettingsViewModel.class);
        String[] ids = new String[] {"gold_yearly2"};
        for (String id : ids) {
            viewModel.observeStatus(id).observe(this, new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean subscriptionActive) {
                    handleSubscriptionState(id, subscriptionActive);
                }
            });
        }
        getLifecycle().addObserver(viewModel.getAppState());

        MainApp.getInstance().getUserRegistry().reload();

        creating = false;
    }

    @Override // Activity
    public void onDestroy() {
        super.onDestroy();
        MainApp.getInstance().logInfo("*** MainActivity.onDestroy()");
    }

    @Override // Activity
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1000:
                // Unless hasAllResults accepts the arrays, nothing is saved. Otherwise the denied
                // permissions are stored and, if the service runs, sent to it with command 1004.
                if (!MainApp.getInstance().getPermissionHelper().hasAllResults(permissions, grantResults)) {
                    return;
                }
                List<String> unavailablePermissions = MainApp.getInstance().getPermissionHelper().getDeniedPermissions(permissions, grantResults);
                MainApp.getInstance().getPermissionHelper().savePermissions(unavailablePermissions);
                if (ServiceController.isServiceRunning(this)) {
                    ServiceController.sendServiceCommandWithList(this, 1004, unavailablePermissions);
                }
                break;
            default:
                break;
        }
    }

    @Override // Activity
    public void onRestart() {
        super.onRestart();
        MainApp.isReady(this);
    }

    @Override // Activity
    protected void onResume() {
        super.onResume();
        // Rebuilt on each resume, so a simple-mode change made in settings shows on return.
        updateNavigationMenu();
    }

    @Override // Activity
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(MainActivity.class.getName() + "_1", navId);
        savedInstanceState.putBoolean(MainActivity.class.getName() + "_3", deviceAdminAsked);
        savedInstanceState.putBoolean(MainActivity.class.getName() + "_4", protectedAppsAsked);
        savedInstanceState.putBoolean(MainActivity.class.getName() + "_5", overlayAsked);
    }

    @Override // Activity
    public void onStart() {
        super.onStart();
        MainApp.getInstance().logInfo("MainActivity.onStart()");
        // Runs on every start; a false result leads to the missing-permission toast and possibly
        // closing the panel.
        if (!checkStartupPermissions()) {
            showPermissionMissing();
        }
        navigationView.setCheckedItem(navId);
    }

    @Override // Activity
    public void onStop() {
        super.onStop();
        MainApp.getInstance().logInfo("MainActivity.onStop()");
        // Persisting here lets a later launch without the "_2" extra reopen the same page.
        PreferenceHelper.putIntPref(this, "NavId", navId);
    }

}
