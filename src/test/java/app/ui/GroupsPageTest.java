/*
 * Robolectric tests of the control panel's groups page. Every test calls openGroupsPage, which
 * builds MainActivity, selects the nav_bw_list drawer item and keeps the view of the fragment in
 * activityMain_fragment. The tests then drive that view with clicks and dialog buttons. Rows are
 * found by laying out the RecyclerView and matching each holder's group description, while group()
 * reads the same groups from the MainApp profile's active list, so a test can check both the
 * screen and the model. Tests that seed groups change the profile and call saveAndNotify before
 * opening the page, so the page is built from that state.
 */
package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lorleza.android.timeboss.BWActivity;
import com.lorleza.android.timeboss.MainActivity;
import com.lorleza.android.timeboss.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import app.AppTest;
import app.core.MainApp;
import app.rules.AppHelper;
import app.rules.ObjectType;
import app.rules.Rule;
import app.rules.UserProfile;

public class GroupsPageTest extends AppTest {
    /**
     * Set by openGroupsPage. ok() and addGroup look dialogs up in its fragment manager, so
     * openGroupsPage must run first.
     */
    private MainActivity panel;
    /**
     * Captured once per openGroupsPage call. rows(), the radio buttons and the group count label
     * are all searched inside it.
     */
    private View page;

    private void openGroupsPage() {
        // setup() takes the activity through create, start and resume, so its layout and first
        // fragment exist before the drawer item is chosen.
        panel = Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(app)).setup().get();
        idle();
        // The selection handler is called directly with the item from the drawer's menu, so no
        // drawer opening or tap is simulated.
        panel.onNavigationItemSelected(((com.google.android.material.navigation.NavigationView)
                panel.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_bw_list));
        idle();
        // This runs after idle() so that the fragment found in the container is the one the
        // selection put there.
        page = panel.getSupportFragmentManager().findFragmentById(R.id.activityMain_fragment).getView();
    }

    private RecyclerView rows() {
        RecyclerView list = page.findViewById(R.id.fragment_bw_list_recyclerView);
        // A RecyclerView binds holders only for the rows it lays out. Measuring it and laying it
        // out in a 1080 by 5000 box lets findViewHolderForAdapterPosition return holders for the
        // rows these tests look for.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        return list;
    }

    private View row(String title) {
        RecyclerView list = rows();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // The cast expects group rows only. The title is matched with equals against the
            // holder's group description, so the match is exact and case-sensitive.
            GroupItemViewHolder h = (GroupItemViewHolder) list.findViewHolderForAdapterPosition(i);
            if (title.equals(h.group.info.description)) return h.itemView;
        }
        // Returns null when no row has the title, which the tests use to assert that a group is
        // not listed.
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void ok(String tag) {
        // The first idle() is needed because a shown DialogFragment is added by a fragment
        // transaction that has not run yet. The second idle() lets the button's work finish before
        // the caller asserts.
        idle();
        DialogFragment d = (DialogFragment) panel.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void addGroup(String name) {
        // fab1 opens the dialog tagged AddGroupName1, and the name is typed into its
        // dialogPassword_editText1 field.
        page.findViewById(R.id.fragment_bw_list_fab1).performClick();
        idle();
        DialogFragment d = (DialogFragment) panel.getSupportFragmentManager().findFragmentByTag("AddGroupName1");
        ((EditText) d.getDialog().findViewById(R.id.dialogPassword_editText1)).setText(name);
        ok("AddGroupName1");
    }

    private int rowCount() {
        return rows().getAdapter().getItemCount();
    }

    /**
     * Reads the model, not the screen: it returns the first group in the profile's active list
     * whose description equals the title, or null.
     */
    private static Rule group(String title) {
        for (Rule g : MainApp.getInstance().profile.getActiveList().items)
            if (title.equals(g.description)) return g;
        return null;
    }

    @Test public void listModeIsSavedAndChangesTheGroupsShown() {
        openGroupsPage();
        UserProfile profile = MainApp.getInstance().profile;
        // At first the black list is shown, so the row count equals that list's group count.
        assertEquals(profile.getProgramBlackList().items.size(), rowCount());
        page.findViewById(R.id.fragment_bw_list_radioButtonWL).performClick();
        idle();
        // The mode is read back from configStore with a default of true, so getting false proves a
        // value was written.
        assertFalse(UserProfile.isProgramBlackListActive(AppHelper.configStore, profile.sectionName, true));
        assertEquals(profile.getProgramWhiteList().items.size(), rowCount());
        // The *AllAppsInWL* row keeps its second text line GONE.
        assertEquals(View.GONE, row("*AllAppsInWL*").findViewById(R.id.listItemBW_textView2).getVisibility());
        // The header reads the white list's group count, which is four in the seeded profile.
        assertEquals("4 groups", text(page, R.id.fragment_bw_list_textViewGroupsCount));
        page.findViewById(R.id.fragment_bw_list_radioButtonBL).performClick();
        idle();
        // Here the default is false, so true proves the black-list mode was saved.
        assertTrue(UserProfile.isProgramBlackListActive(AppHelper.configStore, profile.sectionName, false));
        assertNotNull(row("*Limited*"));
        // *AllAppsInWL* is listed only in white-list mode, so after the switch back its row is
        // gone while *Limited* is there.
        assertNull(row("*AllAppsInWL*"));
    }

    @Test public void addingAGroupAsksItsNameAndOpensIt() {
        openGroupsPage();
        addGroup("Games");
        Rule games = group("Games");
        assertNotNull(row("Games"));
        // Adding a group also starts BWActivity for it, with the new group's sectionName under the
        // extra key checked here.
        Intent edit = shadowOf(panel).getNextStartedActivity();
        assertEquals(games.sectionName, edit.getStringExtra("com.lorleza.android.timeboss.BWActivity_1"));
        assertEquals(BWActivity.class.getName(), edit.getComponent().getClassName());

        // A name equal to AppHelper.limitedLabel is refused with the group name error toast, and
        // the row count does not change.
        int groups = rowCount();
        addGroup(AppHelper.limitedLabel);
        assertEquals(panel.getString(R.string.CS_GROUP_NAME_ERROR), ShadowToast.getTextOfLatestToast());
        assertEquals(groups, rowCount());
    }

    @Test public void aRowShowsAppsWebAddressesTimeLeftAndState() {
        // Groups are seeded in the profile before the page exists; group() reads only the profile,
        // so it works without openGroupsPage.
        Rule limited = group("*Limited*");
        MainApp.getInstance().applyTargetName(app, "com.example.game", limited.sectionName);
        // ensureByTitle adds a Url child, and urlInsteadExe marks it as a web address, so with the
        // one app added above the row reads "1 app, 1 website".
        Rule site = limited.children.ensureByTitle("www.example.com", ObjectType.Url);
        site.setRealName("www.example.com");
        site.urlInsteadExe = true;
        // rangeType 0 with remainingCount 45 is shown as 45 minutes in the row's count.
        limited.timeLimit.rangeType = 0;
        limited.timeLimit.remainingCount = 45;
        MainApp.getInstance().profile.addGroupRule("Off");
        group("Off").enabled = false;
        // The data is saved before openGroupsPage so the page loads the seeded groups.
        MainApp.getInstance().saveAndNotify(app);
        openGroupsPage();
        View row = row("*Limited*");
        assertEquals("1 app, 1 website", text(row, R.id.listItemBW_textView2));
        assertEquals(AppHelper.formatHoursMinutes(45), text(row, R.id.listItemBW_textViewTodaysCount));
        // A group with time left shows its count in colorTimeCount.
        assertEquals(panel.getColor(R.color.colorTimeCount),
                ((TextView) row.findViewById(R.id.listItemBW_textViewTodaysCount)).getCurrentTextColor());
        // *Forbidden* shows 0 minutes in red; a group with enabled set to false shows its count in
        // colorGray1.
        View forbidden = row("*Forbidden*");
        assertEquals(AppHelper.formatHoursMinutes(0), text(forbidden, R.id.listItemBW_textViewTodaysCount));
        assertEquals(panel.getColor(R.color.colorRed),
                ((TextView) forbidden.findViewById(R.id.listItemBW_textViewTodaysCount)).getCurrentTextColor());
        assertEquals("a group that is off", panel.getColor(R.color.colorGray1),
                ((TextView) row("Off").findViewById(R.id.listItemBW_textViewTodaysCount)).getCurrentTextColor());
    }

    @Test public void deleteAsksThenRemovesAndEditOpensTheEditor() {
        String games = MainApp.getInstance().profile.addGroupRule("Games");
        MainApp.getInstance().saveAndNotify(app);
        openGroupsPage();
        // The Edit button starts BWActivity. Building that activity from the captured intent
        // checks that the editor opens titled with the group's description.
        row("Games").findViewById(R.id.listItemBW_buttonEdit).performClick();
        Intent edit = shadowOf(panel).getNextStartedActivity();
        BWActivity editor = Robolectric.buildActivity(BWActivity.class, edit).setup().get();
        assertEquals("Games", editor.getTitle().toString());

        row("Games").findViewById(R.id.listItemBW_buttonDelete).performClick();
        idle();
        // The delete button only asks; the group stays until the positive button of GroupDelete1
        // is pressed.
        assertNotNull(group("Games"));
        ok("GroupDelete1");
        assertNull(group("Games"));
        assertNull(row("Games"));
        // A fresh UserProfile for the same section, loaded from configStore, shows that the
        // removal was saved and not only made in memory. games is the section name that
        // addGroupRule returned.
        UserProfile saved = new UserProfile();
        saved.sectionName = MainApp.getInstance().profile.sectionName;
        saved.loadFromStore(AppHelper.configStore);
        assertNull(saved.findRule(games));
    }
}
