/*
 * Smoke tests that build each activity from the intent its own factory method makes, and that open
 * the control panel's six drawer pages. open() runs Robolectric setup and fails, naming the
 * activity, if there is no decor view. list() finds the first RecyclerView in a view tree by
 * depth-first search. For every page or screen that has a list, assertListKeptOnANewView detaches
 * and reattaches its fragment and checks that the new list still has an adapter.
 */
package com.lorleza.android.timeboss;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashSet;
import java.util.Set;

import app.AppTest;
import app.core.MainApp;
import app.rules.Rule;

public class EveryScreenTest extends AppTest {
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        // The simple class name is the failure message, so a failed open names its activity.
        assertNotNull(type.getSimpleName(), activity.getWindow().getDecorView());
        return activity;
    }

    private static RecyclerView list(View view) {
        // The search is depth-first: a RecyclerView returns itself, and children are searched in
        // order. A view that is not a ViewGroup ends the loop at once and gives null.
        if (view instanceof RecyclerView) return (RecyclerView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The page's view is rebuilt for the same fragment, as after a detach, and its list keeps its adapter. */
    private static void assertListKeptOnANewView(FragmentActivity host, Fragment page) {
        // commitNow runs each transaction at once, so the detach is complete before the attach
        // builds the new view.
        host.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        host.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        idle();
        assertNotNull(page.getClass().getSimpleName(), list(page.getView()).getAdapter());
    }

    @Test public void everyActivityStartsAsTheCodeStartsIt() {
        Rule limited = MainApp.getInstance().profile.getActiveList().findByTitle("*Limited*");
        // IconActivity179 is opened the way a launcher starts an app, with ACTION_MAIN and
        // CATEGORY_LAUNCHER.
        open(IconActivity179.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        open(MainActivity.class, MainActivity.createIntent(app));
        open(KidActivity.class, KidActivity.newIntent(app, false));
        open(SettingsActivity.class, SettingsActivity.createIntent(app));
        open(DebugLogActivity.class, DebugLogActivity.createIntent(app, false));
        // BWActivity is opened through both of its factories, createIntent and
        // createIntentFromMenu.
        open(BWActivity.class, BWActivity.createIntent(app, limited.sectionName, limited.description));
        open(BWActivity.class, BWActivity.createIntentFromMenu(app, limited.sectionName, limited.description));
        ProcessListActivity apps = open(ProcessListActivity.class, ProcessListActivity.createIntent(app, limited.sectionName, limited.description));
        assertListKeptOnANewView(apps, apps.getSupportFragmentManager().findFragmentById(R.id.activitySingle_fragment));
        DayTimeLimitActivity days = open(DayTimeLimitActivity.class, DayTimeLimitActivity.createIntent(app, limited.sectionName, limited.description));
        assertListKeptOnANewView(days, days.getSupportFragmentManager().findFragmentById(R.id.dayTimeLimitActivity_fragment));
        open(WarningActivity.class, WarningActivity.createIntent(app, "com.example.game", "", "", limited.description,
                "Game", "5 min. left", limited.sectionName, "0", false));
        // The intent from StopPipActivity.newIntent2 targets StopActivity, which is checked before
        // it is opened.
        Intent stop = StopPipActivity.newIntent2(app, "com.example.game", "", limited.sectionName, limited.description,
                "Game", "", "0", "", 0, false);
        assertEquals(StopActivity.class.getName(), stop.getComponent().getClassName());
        open(StopActivity.class, stop);
    }

    @Test public void everyControlPanelPageOpens() {
        MainActivity panel = open(MainActivity.class, MainActivity.createIntent(app));
        NavigationView drawer = panel.findViewById(R.id.nav_view);
        Set<Class<?>> pages = new HashSet<>();
        // The drawer items include nav_main, so the first page is also selected again through the
        // drawer.
        for (int id : new int[] {R.id.nav_event_log, R.id.nav_bw_list, R.id.nav_grants, R.id.nav_users,
                R.id.nav_internet_filter, R.id.nav_main}) {
            MenuItem item = drawer.getMenu().findItem(id);
            panel.onNavigationItemSelected(item);
            idle();
            Fragment page = panel.getSupportFragmentManager().findFragmentById(R.id.activityMain_fragment);
            assertNotNull(item.getTitle().toString(), page);
            assertNotNull(page.getView());
            // Only pages that contain a RecyclerView get the detach and attach check.
            if (list(page.getView()) != null) assertListKeptOnANewView(panel, page);
            pages.add(page.getClass());
        }
        // Six distinct fragment classes show that no two drawer items led to the same page.
        assertEquals(6, pages.size());
        // The activity title stays the control panel title after all the page switches.
        assertEquals(app.getString(R.string.title_control_panel), panel.getTitle().toString());
    }
}
