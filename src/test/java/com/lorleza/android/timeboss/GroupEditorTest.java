/*
 * Robolectric tests of the group editor (BWActivity), the app picker (ProcessListActivity) and the
 * weekday limits screen (DayTimeLimitActivity). install() registers fake packages with
 * ShadowPackageManager, as launcher apps or as http browsers, so the screens have apps to list.
 * The tests change groups through dialogs, menus and buttons, then check the in-memory profile
 * through group() and member() and the stored config through saved(), which loads a fresh
 * UserProfile so that only saved changes show. list() lays out the RecyclerView at an exact 1080
 * by 20000 size so getChildAt reaches each row, and labels() reads the row titles in order.
 */
package com.lorleza.android.timeboss;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.AppTest;
import app.core.MainApp;
import app.core.PreferenceHelper;
import app.rules.AppHelper;
import app.rules.Rule;
import app.rules.TimeLimit;
import app.rules.UserProfile;
import app.rules.Utils;

/** The group editor (apps of a group, add, remove, web address, forced breaks) and its day limits. */
public class GroupEditorTest extends AppTest {
    private void install(String pkg, String label, boolean system, boolean browser) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // FLAG_SYSTEM makes the app a system app, which the picker hides until All apps is chosen
        // and refuses to add.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        pm.installPackage(info);
        // Each package gets one activity, pkg.Main, with a launcher filter, or for a browser a
        // VIEW and BROWSABLE filter on the http scheme.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(browser ? Intent.ACTION_VIEW : Intent.ACTION_MAIN);
        filter.addCategory(browser ? Intent.CATEGORY_BROWSABLE : Intent.CATEGORY_LAUNCHER);
        if (browser) filter.addDataScheme("http");
        pm.addIntentFilterForActivity(main, filter);
    }

    private static Rule group(String title) {
        for (Rule g : MainApp.getInstance().profile.getActiveList().items)
            if (title.equals(g.description)) return g;
        return null;
    }

    private static Rule member(String group, String name) {
        return group(group).children.findByTitle(name);
    }

    /** The group as a fresh load of the saved config has it. */
    private static Rule saved(String section) {
        // The current user's section is set first so that loadFromStore reads that user's groups.
        UserProfile profile = new UserProfile();
        profile.sectionName = MainApp.getInstance().profile.sectionName;
        profile.loadFromStore(AppHelper.configStore);
        return profile.findRule(section);
    }

    private static <T extends AppCompatActivity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static RecyclerView list(AppCompatActivity a) {
        RecyclerView list = a.findViewById(R.id.fragment_list_recyclerView);
        // EXACTLY measure specs force the full 1080 by 20000 size, so the rows that are laid out
        // start at position 0 and getChildAt(i) is taken as position i.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    private static List<String> labels(AppCompatActivity a) {
        RecyclerView list = list(a);
        List<String> result = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            result.add(((TextView) list.getChildAt(i).findViewById(R.id.listItemProcess_textView1)).getText().toString());
        return result;
    }

    private static View appRow(AppCompatActivity a, String label) {
        // A label that is not listed gives index -1, and so a null row.
        return list(a).getChildAt(labels(a).indexOf(label));
    }

    private static DialogFragment dialog(AppCompatActivity a, String tag) {
        idle();
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static BWActivity editor(String title) {
        Rule g = group(title);
        // The editor is opened with the group's section and description, as the groups page starts
        // it.
        return open(BWActivity.class, BWActivity.createIntent(MainApp.getInstance().getContext(), g.sectionName, g.description));
    }

    @Test public void editorListsTheGroupsAppsAndAddsInstalledOnes() {
        install("com.example.game", "Game", false, false);
        install("com.example.chat", "Chat", false, false);
        install("com.example.sys", "Sys", true, false);
        MainApp.getInstance().applyTargetName(app, "com.example.game", group("*Limited*").sectionName);
        BWActivity editor = editor("*Limited*");
        // Only the group's own app, Game, is listed, although Chat and Sys are installed too.
        assertEquals(List.of("Game"), labels(editor));

        editor.onOptionsItemSelected(new RoboMenuItem(R.id.bwActivityMenu_AddApps));
        Intent add = shadowOf(editor).getNextStartedActivity();
        // The intent from the Add apps menu is built with a controller so this picker can be
        // paused and stopped later.
        ActivityController<ProcessListActivity> picking = Robolectric.buildActivity(ProcessListActivity.class, add).setup();
        ProcessListActivity picker = picking.get();
        idle();
        // The picker lists installed apps that are not yet in the group and hides system apps.
        assertTrue(labels(picker).contains("Chat"));
        assertFalse(labels(picker).contains("Game"));
        assertFalse(labels(picker).contains("Sys"));

        // The row's menu button adds the app at once: it joins *Limited* in memory and in the
        // saved config, and it leaves the picker list.
        appRow(picker, "Chat").findViewById(R.id.listItemProcess_buttonMenu).performClick();
        idle();
        assertNotNull(member("*Limited*", "com.example.chat"));
        assertNotNull(saved(group("*Limited*").sectionName).children.findByTitle("com.example.chat"));
        assertFalse(labels(picker).contains("Chat"));

        picker.onOptionsItemSelected(new RoboMenuItem(R.id.processListActivityMenu_AllApps));
        assertTrue(labels(picker).contains("Sys"));
        // The first picker is paused and stopped before a second one is built from the same
        // intent, so the All apps choice must outlive the screen.
        picking.pause().stop();
        ProcessListActivity again = open(ProcessListActivity.class, add);
        assertTrue("all apps kept in the Type preference", labels(again).contains("Sys"));
    }

    @Test public void aSystemAppIsRefused() {
        install("com.example.sys", "Sys", true, false);
        Rule limited = group("*Limited*");
        ProcessListActivity picker = open(ProcessListActivity.class,
                ProcessListActivity.createIntent(app, limited.sectionName, limited.description));
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.processListActivityMenu_AllApps));
        appRow(picker, "Sys").findViewById(R.id.listItemProcess_buttonMenu).performClick();
        // A system app is not added, and the ProcessList2 dialog is shown instead.
        assertNotNull(dialog(picker, "ProcessList2"));
        assertNull(member("*Limited*", "com.example.sys"));
    }

    @Test public void removingAnAppAsksWhereItGoes() {
        install("com.example.game", "Game", false, false);
        install("com.example.chat", "Chat", false, false);
        install("com.example.maps", "Maps", false, false);
        UserProfile profile = MainApp.getInstance().profile;
        String games = profile.addGroupRule("Games");
        profile.addGroupRule("School");
        for (String app : new String[] {"com.example.game", "com.example.chat", "com.example.maps"})
            MainApp.getInstance().applyTargetName(this.app, app, games);
        BWActivity editor = editor("Games");
        // A stored PDDF_Type of 3 would select another choice, yet the loop checks that the first
        // removal's dialog still starts on radioButton0.
        PreferenceHelper.putIntPref(app, "PDDF_Type", 3); // the last choice, made in white-list mode

        // Game is removed with radioButton0, Chat with radioButton1 and Maps with radioButton4.
        // The asserts below read these as nowhere, the default *Limited* group, and School, the
        // group picked in the spinner.
        int[] choices = {R.id.dialogDeleteProcess_radioButton0, R.id.dialogDeleteProcess_radioButton1,
                R.id.dialogDeleteProcess_radioButton4};
        String[] apps = {"Game", "Chat", "Maps"};
        for (int i = 0; i < 3; i++) {
            appRow(editor, apps[i]).findViewById(R.id.listItemProcess_buttonMenu).performClick();
            DialogFragment where = dialog(editor, "ProcessDelete1");
            if (i == 0) assertTrue(((RadioButton) where.getDialog().findViewById(choices[0])).isChecked());
            where.getDialog().findViewById(choices[i]).performClick();
            Spinner others = where.getDialog().findViewById(R.id.dialogDeleteProcess_spinner1);
            // In each removal the spinner of other groups selects School.
            assertEquals("School", others.getSelectedItem().toString());
            ok(where);
            assertFalse(labels(editor).contains(apps[i]));
        }
        // findByTitleDeep searches the children of every group, so null means Game left the active
        // list entirely.
        Rule gone = profile.getActiveList().findByTitleDeep("com.example.game");
        assertNull("nowhere", gone);
        assertNotNull("default group", member("*Limited*", "com.example.chat"));
        assertNotNull("another group", member("School", "com.example.maps"));
        // The saved Games group ends empty after all three removals.
        assertTrue(saved(games).children.items.isEmpty());
    }

    @Test public void inWhiteListModeARemovedAppGoesToTheAllowedGroup() {
        // White-list mode is set on the profile before the editor opens.
        MainApp.getInstance().profile.programBlackListActive = false;
        PreferenceHelper.putIntPref(app, "PDDF_Type", 1); // the last choice, made in black-list mode
        BWActivity editor = editor(AppHelper.forbiddenSystemAppsLabel);
        // The Play Store package is listed in the forbidden system apps group at start, which the
        // row lookup needs.
        appRow(editor, AppHelper.playStorePackage).findViewById(R.id.listItemProcess_buttonMenu).performClick();
        DialogFragment where = dialog(editor, "ProcessDelete1");
        assertTrue(((RadioButton) where.getDialog().findViewById(R.id.dialogDeleteProcess_radioButton0)).isChecked());
        // In this mode the app's own group choice (radioButton2WL) is disabled and radioButton1 is
        // hidden; radioButton3 moves the app to the allowed group.
        assertFalse("its own group", where.getDialog().findViewById(R.id.dialogDeleteProcess_radioButton2WL).isEnabled());
        assertEquals(View.GONE, where.getDialog().findViewById(R.id.dialogDeleteProcess_radioButton1).getVisibility());
        where.getDialog().findViewById(R.id.dialogDeleteProcess_radioButton3).performClick();
        ok(where);
        assertNotNull(member(AppHelper.allowedLabel, AppHelper.playStorePackage));
        assertNull(member(AppHelper.forbiddenSystemAppsLabel, AppHelper.playStorePackage));
    }

    @Test public void aBrowserRowsWebAddressIsEdited() {
        install("com.example.web", "Web", false, true);
        String limited = group("*Limited*").sectionName;
        MainApp.getInstance().applyTargetName(app, "com.example.web", limited);
        BWActivity editor = editor("*Limited*");
        View edit = appRow(editor, "Web").findViewById(R.id.listItemProcess_buttonEdit);
        // The browser app's row shows its Edit button, which opens the GroupUrl2 address dialog.
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.performClick();
        DialogFragment address = dialog(editor, "GroupUrl2");
        ((EditText) address.getDialog().findViewById(R.id.dialogPassword_editText1)).setText("www.example.com");
        ok(address);
        assertTrue(saved(limited).children.findByTitle("www.example.com").urlInsteadExe);
        assertEquals(List.of("www.example.com"), labels(editor));
    }

    @Test public void forcedBreaksAreSavedIntoTheGroup() {
        BWActivity editor = editor("*Limited*");
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.bwActivityMenu_ForcedBreaks));
        DialogFragment breaks = dialog(editor, "ForcedBreaks1");
        ((CheckBox) breaks.getDialog().findViewById(R.id.dialogForcedBreaks_checkBox1)).setChecked(true);
        for (int id : new int[] {R.id.include_dtl_button0, R.id.include_dtl_button30, R.id.include_dtl_button15,
                R.id.include_dtl3_button0, R.id.include_dtl3_button5})
            breaks.getDialog().findViewById(id).performClick();
        ok(breaks);
        Rule limited = saved(group("*Limited*").sectionName);
        assertTrue(limited.timeLimit.nonStop);
        assertEquals(45, limited.timeLimit.nonStopMaxCount);
        assertEquals(5, limited.timeLimit.nonStopBreak);
    }

    // Day limits: the seven weekday rows of DayTimeLimitActivity.

    private final int TODAY = Utils.getDayOfWeek(new Date());

    /**
     * Set by openLimits; day(), hour(), count() and click() all read rows from it.
     */
    private DayTimeLimitActivity limits;

    private View day(int dayOfWeek) {
        // Rows are in weekday order, so a row's index is the day-of-week value from
        // Utils.getDayOfWeek.
        return list(limits).getChildAt(dayOfWeek);
    }

    private void click(int dayOfWeek, int id) {
        day(dayOfWeek).findViewById(id).performClick();
    }

    private View hour(int dayOfWeek, int hour) {
        // Each day row holds one child view per hour inside list_item_dtl_linearLayoutImage, so
        // the hour is the child index.
        return ((ViewGroup) day(dayOfWeek).findViewById(R.id.list_item_dtl_linearLayoutImage)).getChildAt(hour);
    }

    private String count(int dayOfWeek) {
        return ((TextView) day(dayOfWeek).findViewById(R.id.include_dtl_textViewCount)).getText().toString();
    }

    private ActivityController<DayTimeLimitActivity> openLimits(String section) {
        // Kept as a controller so a test can pause the screen, which is when the days other than
        // today get saved.
        ActivityController<DayTimeLimitActivity> c = Robolectric.buildActivity(DayTimeLimitActivity.class,
                DayTimeLimitActivity.createIntent(app, section, "*Limited*")).setup();
        idle();
        limits = c.get();
        return c;
    }

    @Test public void dayLimitsAreSetAndSavedIntoTheGroupsSchedule() {
        String limited = group("*Limited*").sectionName;
        // allHours is today's schedule string before any change, and the expected schedules below
        // are built from it.
        String allHours = group("*Limited*").timeLimit.schedules[TODAY];
        ActivityController<DayTimeLimitActivity> screen = openLimits(limited);
        assertEquals(7, list(limits).getAdapter().getItemCount());
        // The four other days follow today modulo 7, so all five are different rows; for example,
        // with TODAY 6 they are 0, 1, 2 and 3.
        int other = (TODAY + 1) % 7, third = (TODAY + 2) % 7, fourth = (TODAY + 3) % 7, fifth = (TODAY + 4) % 7;

        // A click on hour 5 of today turns that hour off, so the saved schedule loses its (5)
        // entry.
        hour(TODAY, 5).performClick();
        hour(other, 6).performLongClick();
        ((PopupMenu.OnMenuItemClickListener) list(limits).getChildViewHolder(day(other)))
                .onMenuItemClick(new RoboMenuItem(R.id.dtlListItemMenu_3));
        // 0, then +30, +15 and +5 gives 50 minutes for today.
        for (int id : new int[] {R.id.include_dtl_button0, R.id.include_dtl_button30, R.id.include_dtl_button15,
                R.id.include_dtl_button5})
            click(TODAY, id);
        assertEquals(AppHelper.formatHoursMinutes(50), count(TODAY));
        assertEquals("today's row is saved at once and its minutes shown",
                limits.getString(R.string.activity_dtl_count, AppHelper.formatHoursMinutes(50),
                        AppHelper.formatHoursMinutes(group("*Limited*").timeLimit.computeAllowed(new Date(), true))),
                ((TextView) limits.findViewById(R.id.dayTimeLimitActivity_textViewCount)).getText().toString());
        // dailyMaxByDay holds minutes per weekday index, and today's value is already saved here
        // without any pause.
        assertEquals(50, saved(limited).timeLimit.dailyMaxByDay[TODAY]);
        assertEquals(allHours.replace("(5)", ""), saved(limited).timeLimit.schedules[TODAY]);

        // +30 brings the next day to the 90 minutes checked below, from 60 before the click. Copy
        // and Paste then give the third day the same schedule and minutes.
        click(other, R.id.include_dtl_button30);
        click(other, R.id.list_item_dtl_buttonCopy);
        click(third, R.id.list_item_dtl_buttonPaste);
        // All gray empties the fourth day's schedule; all gray then all green brings the fifth day
        // back to every hour.
        click(fourth, R.id.list_item_dtl_buttomAllGray);
        click(fifth, R.id.list_item_dtl_buttomAllGray);
        click(fifth, R.id.list_item_dtl_buttomAllGreen);
        // The other days are checked only after pause(), which is when they are saved.
        screen.pause();
        String partHour = allHours.replace("(6)", "(6)=03");
        TimeLimit kept = saved(limited).timeLimit;
        assertEquals(partHour, kept.schedules[other]);
        assertEquals(90, kept.dailyMaxByDay[other]);
        assertEquals("pasted", partHour, kept.schedules[third]);
        assertEquals(90, kept.dailyMaxByDay[third]);
        assertEquals("all off", "", kept.schedules[fourth]);
        assertEquals("all off, then all on", allHours, kept.schedules[fifth]);
    }

    @Test public void aDaysLimitStaysWithin0And24Hours() {
        String limited = group("*Limited*").sectionName;
        openLimits(limited);
        // button0 sets today to 0, which is saved and shown in red.
        click(TODAY, R.id.include_dtl_button0);
        assertEquals(0, saved(limited).timeLimit.dailyMaxByDay[TODAY]);
        TextView count = day(TODAY).findViewById(R.id.include_dtl_textViewCount);
        assertEquals(limits.getResources().getColor(R.color.colorRed), count.getCurrentTextColor());
        // Fifty clicks of +30 would reach 1500 minutes, but the day stops at 24 * 60 = 1440.
        for (int i = 0; i < 50; i++) click(TODAY, R.id.include_dtl_button30);
        assertEquals(24 * 60, saved(limited).timeLimit.dailyMaxByDay[TODAY]);
        assertEquals(AppHelper.formatHoursMinutes(24 * 60), count.getText().toString());
    }
}
