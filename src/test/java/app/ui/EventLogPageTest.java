/*
 * Robolectric tests of the control panel's event log page. Log lines are written through the app's
 * FileLogger at chosen ages. MainActivity is opened and the page is picked through its drawer
 * listener. Rows are then read after laying the RecyclerView out by hand. The tests cover the
 * day-range menu and its survival across recreation, copying rows, and clearing after
 * confirmation. They also cover row text and icons, opening a web event, and adding an app to a
 * group or being refused.
 */
package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.lorleza.android.timeboss.MainActivity;
import com.lorleza.android.timeboss.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Date;

import app.AppTest;
import app.core.MainApp;
import app.rules.AppHelper;
import app.rules.EventType;
import app.rules.FileLogger;
import app.rules.Rule;

/** Job 15: the event log page of the control panel. */
public class EventLogPageTest extends AppTest {
    private ActivityController<MainActivity> panel;

    private MainActivity open() {
        // The controller is kept in panel, and every helper reads the current activity through
        // panel.get(). Reopening after destroy therefore switches all helpers to the new activity.
        panel = Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(app)).setup();
        MainActivity activity = panel.get();
        select(activity, R.id.nav_event_log);
        return activity;
    }

    /** Opens a page from the control panel's drawer. */
    static void select(MainActivity activity, int navId) {
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // Calls the drawer's listener directly with the menu item instead of tapping it, then
        // idles so the page fragment is attached.
        activity.onNavigationItemSelected(drawer.getMenu().findItem(navId));
        idle();
    }

    /** Writes a log line as the service does, at a time days back from now (whole seconds). */
    private Date log(int daysBack, EventType type, String text, String info, String details) {
        // Now is cut to whole seconds before whole days are subtracted. The returned Date then
        // equals what a seconds-precision log line reads back. For example, daysBack 5 is now
        // minus 432000 s.
        Date at = new Date((System.currentTimeMillis() / 1000 - daysBack * 86400L) * 1000);
        String user = MainApp.getInstance().profile.userName;
        MainApp.getInstance().getFileLogger().appendEntry(at, FileLogger.formatEntry(user, type, text, info, details, null));
        return at;
    }

    private RecyclerView list() {
        // A RecyclerView outside a window binds no rows until it is measured and laid out. The
        // 20000-pixel height lets every row get a view holder, so findViewHolderForAdapterPosition
        // does not return null for positions further down.
        RecyclerView rv = panel.get().findViewById(R.id.fragment_event_log_list_recyclerView);
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 20000);
        return rv;
    }

    private RecyclerView.ViewHolder row(String info) {
        RecyclerView rv = list();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            // Matches the info text exactly and returns null when no row has it.
            if (info.equals(text(h, R.id.listItemEventLog_textViewInfo))) return h;
        }
        return null;
    }

    private int rowsWith(String prefix) {
        RecyclerView rv = list();
        int n = 0;
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            if (text(rv.findViewHolderForAdapterPosition(i), R.id.listItemEventLog_textViewInfo).startsWith(prefix)) n++;
        return n;
    }

    private static String text(RecyclerView.ViewHolder h, int id) {
        return ((TextView) h.itemView.findViewById(id)).getText().toString();
    }

    private int choose(int menuId) {
        // Clicks the options menu item and counts the seed rows the page then shows.
        shadowOf(panel.get()).clickMenuItem(menuId);
        idle();
        return rowsWith("seed");
    }

    private DialogFragment dialog(String tag) {
        // Idling first lets pending fragment transactions commit, so a dialog just requested can
        // be found by its tag.
        idle();
        return (DialogFragment) panel.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void install(String packageName, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Only FLAG_SYSTEM is set for a system app. The package manager then reports it as
        // installed.
        if (system) info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test public void eventsOfTheChosenDaysAreShownTheChoiceIsKeptCopiedAndDeleted() {
        // Entries are seeded at 0, 1, 5, 20 and 40 days back. Today shows 1, Two days 2, Week 3
        // and Month 4, and the 40-day entry never appears.
        for (int days : new int[] {0, 1, 5, 20, 40}) log(days, EventType.Service, "seed " + days, null, null);
        MainActivity activity = open();
        assertEquals(1, choose(R.id.evetLogListActivityMenu_Today));
        assertEquals(2, choose(R.id.evetLogListActivityMenu_Twodays));
        assertTrue(activity.getTitle().toString(), activity.getTitle().toString().endsWith("Two days"));
        assertEquals(3, choose(R.id.evetLogListActivityMenu_Week));
        assertEquals(4, choose(R.id.evetLogListActivityMenu_Month));
        assertEquals("Event log. Month", activity.getTitle().toString());

        // Destroying and reopening the activity must keep both the Month choice and its rows.
        panel.pause().stop().destroy();
        activity = open();
        assertEquals("Event log. Month", activity.getTitle().toString());
        assertEquals(4, rowsWith("seed"));

        shadowOf(activity).clickMenuItem(R.id.evetLogListActivityMenu_CopyAll);
        String clip = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        String[] lines = clip.split("\n");
        // Every adapter row becomes one clipboard line, and only rows in the chosen range are
        // copied.
        assertEquals(list().getAdapter().getItemCount(), lines.length);
        assertTrue(clip.contains("seed 20") && !clip.contains("seed 40"));

        shadowOf(activity).clickMenuItem(R.id.evetLogListActivityMenu_ClearAll);
        // The negative button leaves all rows. The positive button empties both the list and the
        // log file.
        press(dialog("EventLog1"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(4, rowsWith("seed"));
        shadowOf(activity).clickMenuItem(R.id.evetLogListActivityMenu_ClearAll);
        press(dialog("EventLog1"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list().getAdapter().getItemCount());
        assertTrue(MainApp.getInstance().getFileLogger().readLines().isEmpty());
    }

    @Test public void eachRowShowsTimeTypeTextAndTheAppsIconAndAWebEventOpens() {
        install("com.example.game", false);
        Bitmap icon = Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888);
        // The 7×7 bitmap is registered as the game's icon, so assertSame proves the row shows that
        // exact bitmap. The package that is not installed gets the placeholder from
        // getIconBitmap(null) instead.
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.game", new BitmapDrawable(app.getResources(), icon));
        Date at = log(0, EventType.ProgramStart, "game.apk", "Game", "com.example.game");
        log(0, EventType.ProgramStart, "gone.apk", "Gone", "com.example.gone");
        log(0, EventType.URL, "example.com/page", "A page", null);
        open();

        RecyclerView.ViewHolder game = row("game.apk");
        assertEquals(DateFormat.getTimeInstance().format(at), text(game, R.id.listItemEventLog_textView1));
        assertEquals("App started", text(game, R.id.listItemEventLog_textViewEvent));
        assertSame(icon, iconOf(game));
        Bitmap placeholder = iconOf(row("gone.apk"));
        assertNotSame(icon, placeholder);
        assertTrue(placeholder.sameAs(MainApp.getInstance().getProcessBase().getIconBitmap(null)));

        row("example.com/page").itemView.performClick();
        Intent view = shadowOf(panel.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/page", view.getDataString());
    }

    private static Bitmap iconOf(RecyclerView.ViewHolder h) {
        return ((BitmapDrawable) ((ImageView) h.itemView.findViewById(R.id.listItemEventLog_imageView1)).getDrawable()).getBitmap();
    }

    @Test public void anAppsEventAddsItToAGroupOrExplainsWhyNot() {
        install("com.example.game", false);
        install("com.example.tool", true);
        log(0, EventType.ProgramStart, "game.apk", "Game", "com.example.game");
        log(0, EventType.ProgramStart, "tool.apk", "Tool", "com.example.tool");
        log(0, EventType.ProgramStart, "self.apk", "Self", app.getPackageName());
        MainApp.getInstance().setServiceStoppedManually(false);
        open();

        // The app itself and a system app are each refused with their own dialog, and no group
        // chooser opens. Only the installed user app reaches "AddToGroup1".
        addToGroup("self.apk");
        assertNotNull(dialog("EventLogListAdd1"));
        addToGroup("tool.apk");
        assertNotNull(dialog("EventLogListAdd2"));
        assertNull(dialog("AddToGroup1"));

        addToGroup("game.apk");
        DialogFragment chooser = dialog("AddToGroup1");
        ((RadioButton) chooser.getDialog().findViewById(R.id.dialogDeleteProcess_radioButton2)).performClick();
        press(chooser, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        Rule rule = MainApp.getInstance().profile.getActiveList().findByTitleDeep("com.example.game");
        assertEquals(AppHelper.forbiddenStatusLabel, ((Rule) rule.getParent()).description);
        assertNotNull(sentConfig().getString(rule.sectionName, "RealName", null));
    }

    private void addToGroup(String info) {
        ((PopupMenu.OnMenuItemClickListener) row(info)).onMenuItemClick(new RoboMenuItem(R.id.eventLogListItemMenu_AddToBWList));
        idle();
    }

    /** The config the app last sent to the service (command 2). */
    static app.rules.IniFile sentConfig() {
        app.rules.IniFile sent = null;
        // Drains every queued service intent and keeps the list of the last one with COMMAND 2.
        // Earlier intents are consumed, so a later call only sees what was sent after this one.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getIntExtra("COMMAND", 0) != 2) continue;
            sent = new app.rules.IniFile();
            sent.parseLines(i.getStringArrayListExtra("LIST"));
        }
        assertNotNull("no config sent to the service", sent);
        return sent;
    }
}
