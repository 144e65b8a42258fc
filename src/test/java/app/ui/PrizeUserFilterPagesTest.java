/*
 * Robolectric tests of three control panel pages, all reached through one MainActivity per test,
 * which open() builds on first use and then switches with EventLogPageTest.select. The tests drive
 * a page through its add, edit and delete dialogs, which are looked up by tag once idle() has run.
 * Results are checked in three places: the rows of the page's RecyclerView, the in-memory state in
 * MainApp (prizes, user registry, the profile's content filter), and either configStore or the
 * config returned by EventLogPageTest.sentConfig. Changes typed on the filter page are read back
 * only after switching to the main page.
 */
package app.ui;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lorleza.android.timeboss.MainActivity;
import com.lorleza.android.timeboss.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.AppTest;
import app.core.MainApp;
import app.rules.AppHelper;
import app.rules.ContentFilter;
import app.rules.IniFile;
import app.rules.UserProfile;
import suggest.PrizeItem;
import suggest.RankedItem;

/** Jobs 16 to 18: the prizes, users and internet filter pages of the control panel. */
public class PrizeUserFilterPagesTest extends AppTest {
    /**
     * Built lazily by open() and reused for the whole test. JUnit makes a new test instance for
     * each test, so it starts null every time.
     */
    private MainActivity panel;

    @Before public void protectionOn() {
        // Runs before each test and clears the manually-stopped flag, so every test starts with
        // protection on.
        MainApp.getInstance().setServiceStoppedManually(false);
    }

    private View open(int navId) {
        // panel is null only on the first call; later calls reuse the activity and only select
        // another drawer item.
        if (panel == null) panel = Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(app)).setup().get();
        EventLogPageTest.select(panel, navId);
        return panel.getSupportFragmentManager().findFragmentById(R.id.activityMain_fragment).getView();
    }

    private DialogFragment dialog(String tag) {
        // idle() runs first so the dialog shown by the preceding click has been added to the
        // fragment manager before the tag lookup.
        idle();
        return (DialogFragment) panel.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void type(DialogFragment d, int id, String text) {
        ((EditText) d.getDialog().findViewById(id)).setText(text);
    }

    /** The row of the list whose text view nameId reads name, laid out. */
    private View row(View page, int listId, int nameId, String name) {
        RecyclerView rv = page.findViewById(listId);
        // The 1080 by 20000 box lets holders be bound for the rows these tests search, so
        // findViewHolderForAdapterPosition returns a holder for them.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 20000);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View v = rv.findViewHolderForAdapterPosition(i).itemView;
            // The name text view must equal the name exactly, case included, so callers pass names
            // as the page shows them.
            if (name.equals(((TextView) v.findViewById(nameId)).getText().toString())) return v;
        }
        return null;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private List<PrizeItem> prizes() {
        return MainApp.getInstance().getStatusManager().getPrizes();
    }

    private View prizeRow(View page, String code) {
        return row(page, R.id.fragment_prize_list_recyclerView, R.id.listItemPrize_textView1, code);
    }

    /**
     * Opens the PrizeNew1 dialog and types the code without confirming, so callers can set minutes
     * or press either button.
     */
    private DialogFragment newPrize(View page, String code) {
        page.findViewById(R.id.fragment_prize_list_fab1).performClick();
        DialogFragment d = dialog("PrizeNew1");
        type(d, R.id.dialogPrize_editText1, code);
        return d;
    }

    @Test public void prizeIsAddedEditedShownAsUsedAndDeletedAfterConfirmation() {
        View page = open(R.id.nav_grants);
        DialogFragment d = newPrize(page, " abc1 ");
        // button0 sets the minutes to 0, then +30 and +5 make 0 + 30 + 5 = 35, the count checked
        // below.
        for (int id : new int[] {R.id.include_dtl_button0, R.id.include_dtl_button30, R.id.include_dtl_button5})
            d.getDialog().findViewById(id).performClick();
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, prizes().size());
        // key is the prize's config section; later checks use it to show that an edit keeps the
        // same section and a delete removes it.
        String key = prizes().get(0).section.sectionName;
        assertEquals(35, prizes().get(0).section.count);
        // The code was typed as " abc1 " and is listed as ABC1, trimmed and upper-cased.
        View row = prizeRow(page, "ABC1");
        assertEquals("Active", text(row, R.id.listItemPrize_textView2));
        assertEquals(AppHelper.formatHoursMinutes(35), text(row, R.id.listItemPrize_textViewCount));
        // The config that was sent holds the code under RealName in the prize's own section.
        assertEquals("ABC1", EventLogPageTest.sentConfig().getString(key, "RealName", null));

        row.findViewById(R.id.listItemPrize_buttonEdit).performClick();
        d = dialog("PrizeEdit1");
        assertEquals("ABC1", ((EditText) d.getDialog().findViewById(R.id.dialogPrize_editText1)).getText().toString());
        type(d, R.id.dialogPrize_editText1, "xyz2");
        // The edit starts from the stored 35 minutes and +5 gives 40; the code changes to XYZ2 in
        // the same section, so no second prize is made.
        d.getDialog().findViewById(R.id.include_dtl_button5).performClick();
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, prizes().size());
        assertEquals(key, prizes().get(0).section.sectionName);
        assertEquals(40, prizes().get(0).section.count);

        MainApp.isReady(app);
        String limited = MainApp.getInstance().profile.getActiveList().findByTitle("*Limited*").sectionName;
        // Redeeming the code for *Limited* returns its 40 minutes. Going to the main page and back
        // rebuilds the prize list, so the row then reads "Not active".
        assertEquals(40, MainApp.getInstance().applyPrizeCode(app, limited, "xyz2"));
        open(R.id.nav_main);
        page = open(R.id.nav_grants);
        assertEquals("Not active", text(prizeRow(page, "XYZ2"), R.id.listItemPrize_textView2));

        prizeRow(page, "XYZ2").findViewById(R.id.listItemPrize_buttonDelete).performClick();
        // The negative answer keeps the prize; only the positive one deletes it together with its
        // config section.
        press(dialog("PrizeDelete1"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, prizes().size());
        prizeRow(page, "XYZ2").findViewById(R.id.listItemPrize_buttonDelete).performClick();
        press(dialog("PrizeDelete1"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, prizes().size());
        assertFalse(AppHelper.configStore.hasSection(key));
    }

    @Test public void refusedPrizeCodesGiveTheErrorAndMinutesStayInRange() {
        // The stored key is parentpw, so the last code in the loop below differs from it only by
        // case and must still be refused.
        MainApp.getInstance().setStoredKey("parentpw");
        View page = open(R.id.nav_grants);
        DialogFragment d = newPrize(page, "abc1");
        press(d, DialogInterface.BUTTON_POSITIVE);
        // Refused codes: ABC1, the same as the saved prize, then a comma, brackets, an empty code
        // and the key in another case. Each one shows the toast and leaves the dialog open.
        for (String code : new String[] {"ABC1", "a,b", "[x]", "", "ParentPW"}) {
            d = newPrize(page, code);
            // The toast is reset so that the toast checked is the one this press raises, not one
            // left from an earlier pass.
            ShadowToast.reset();
            press(d, DialogInterface.BUTTON_POSITIVE);
            assertEquals(code, "This prize code cannot be used.", ShadowToast.getTextOfLatestToast());
            assertTrue(code, d.getDialog().isShowing());
            // A refused dialog stays up, so it is dismissed before the next fab click opens a new
            // one.
            d.dismiss();
            idle();
        }
        assertEquals(1, prizes().size());

        prizeRow(page, "ABC1").findViewById(R.id.listItemPrize_buttonEdit).performClick();
        d = dialog("PrizeEdit1");
        // Fifty clicks of +30 would reach 1500 minutes, but the count stops at 1440, one day, and
        // that value is saved.
        for (int i = 0; i < 50; i++) d.getDialog().findViewById(R.id.include_dtl_button30).performClick();
        assertEquals(AppHelper.formatHoursMinutes(1440), ((TextView) d.getDialog().findViewById(R.id.include_dtl_textViewCount)).getText().toString());
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1440, prizes().get(0).section.count);
    }

    private List<RankedItem> users() {
        return MainApp.getInstance().getUserRegistry().getEntries();
    }

    private View userRow(View page, String name) {
        return row(page, R.id.fragment_user_list_recyclerView, R.id.listItemUser_textView1, name);
    }

    private void nameDialog(View trigger, String tag, String name) {
        trigger.performClick();
        DialogFragment d = dialog(tag);
        type(d, R.id.dialogPassword_editText1, name);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    @Test public void userIsAddedRenamedAndDeletedAfterConfirmationButNotTheLastOrCurrent() {
        View page = open(R.id.nav_users);
        // me is the current profile's userName, which is also the title of its row.
        String me = MainApp.getInstance().profile.userName;
        assertEquals(1, users().size());
        View mine = userRow(page, me);
        // The current user's row reads (current) and its delete button is not clickable, so it
        // cannot be removed.
        assertEquals("(current)", text(mine, R.id.listItemUser_textView2));
        assertFalse(mine.findViewById(R.id.listItemUser_buttonDelete).isClickable());

        // " Bob " is stored trimmed. The new row can be deleted, while the current user's row
        // still cannot.
        nameDialog(page.findViewById(R.id.fragment_user_list_fab1), "UserName1", " Bob ");
        assertEquals(2, users().size());
        assertFalse(userRow(page, me).findViewById(R.id.listItemUser_buttonDelete).isClickable());
        View bob = userRow(page, "Bob");
        assertTrue(bob.findViewById(R.id.listItemUser_buttonDelete).isClickable());
        // listItemUser_textViewDebug shows the user's config section, which is used to read
        // UserNameFull from the config that was sent.
        String section = text(bob, R.id.listItemUser_textViewDebug);
        assertEquals("Bob", EventLogPageTest.sentConfig().getString(section, "UserNameFull", null));

        nameDialog(bob.findViewById(R.id.listItemUser_buttonEdit), "UserName2", "Robert");
        assertEquals("Robert", UserProfile.readUserNameFull(AppHelper.configStore, section));
        View robert = userRow(page, "Robert");
        assertNotNull(robert);

        robert.findViewById(R.id.listItemUser_buttonDelete).performClick();
        // Cancelling the confirmation keeps both users.
        press(dialog("UserDelete2"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, users().size());
        robert.performLongClick();      // the popup menu: Edit, Delete
        ((ListView) Shadows.shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 0);
        press(dialog("UserDelete2"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, users().size());
        assertNull(userRow(page, "Robert"));
        // Deleting removes both the user's section and its entry in the list of user names in
        // configStore.
        assertFalse(AppHelper.configStore.hasSection(section));
        assertFalse(AppHelper.loadUserNames(AppHelper.configStore).contains(section));

        // Renaming the current user changes the in-memory profile; the save that follows writes
        // the new UserNameFull to its section.
        nameDialog(userRow(page, me).findViewById(R.id.listItemUser_buttonEdit), "UserName2", "Kim");
        MainApp.getInstance().saveAndNotify(app);      // as any later change of the panel saves
        assertEquals("Kim", UserProfile.readUserNameFull(AppHelper.configStore, MainApp.getInstance().profile.sectionName));
    }

    @Test public void refusedUserNamesGiveTheErrorAndAnAddedUserIsAParent() {
        // Ann is written straight into configStore as a second user, and the page lists her as
        // (parent).
        UserProfile.createUser(AppHelper.configStore, AppHelper.newUuid(), "Ann", "",
                MainApp.getInstance().getProcessBase().getDefaultForbiddenApps(), MainApp.getInstance().getProcessBase().getDefaultAllowedApps());
        View page = open(R.id.nav_users);
        assertEquals("(parent)", text(userRow(page, "Ann"), R.id.listItemUser_textView2));
        // Refused names: ann (Ann in another case), an empty name, a comma, an asterisk and
        // Someone. Each one gives the toast and adds nobody, so the count stays 2.
        for (String name : new String[] {"ann", "", "a,b", "x*", "Someone"}) {
            ShadowToast.reset();
            nameDialog(page.findViewById(R.id.fragment_user_list_fab1), "UserName1", name);
            assertEquals(name, "This user name cannot be used.", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(2, users().size());
        String me = MainApp.getInstance().profile.userName;
        // Renaming the current user to ANN is refused because Ann exists, so its row keeps its
        // name; Ann herself may change to ANN.
        nameDialog(userRow(page, me).findViewById(R.id.listItemUser_buttonEdit), "UserName2", "ANN");
        assertNotNull(userRow(page, me));
        nameDialog(userRow(page, "Ann").findViewById(R.id.listItemUser_buttonEdit), "UserName2", "ANN");
        assertNotNull(userRow(page, "ANN"));
    }

    @Test public void filterSwitchesWordListsAndHomePageAreSavedIntoTheProfileAndSent() {
        View page = open(R.id.nav_internet_filter);
        CheckBox master = page.findViewById(R.id.fragment_internet_checkBox1);
        CheckBox urls = page.findViewById(R.id.fragment_internet_checkBox2);
        CheckBox all = page.findViewById(R.id.fragment_internet_checkBox3);
        CheckBox apps = page.findViewById(R.id.fragment_internet_checkBox4);
        // checkBox1 starts checked, and unchecking it makes the other three unclickable.
        assertTrue(master.isChecked());
        master.performClick();
        assertFalse(urls.isClickable() || all.isClickable() || apps.isClickable());
        master.performClick();
        assertTrue(urls.isClickable() && all.isClickable());
        // checkBox4 becomes clickable only once checkBox3 is checked.
        assertFalse(apps.isClickable());
        all.performClick();
        assertTrue(apps.isClickable());
        // checkBox2 starts unchecked, so this one click turns filterUrlsInGroups on; checkBox4 is
        // never clicked and stays off.
        urls.performClick();
        ((EditText) page.findViewById(R.id.fragment_internet_editText2)).setText("Casino; POKER*, *bet*, ab, *Slot, casino");
        ((EditText) page.findViewById(R.id.fragment_internet_editText3)).setText("Alphabet");
        ((EditText) page.findViewById(R.id.fragment_internet_editText1)).setText(" WWW.Example.COM ");
        // Switching to the main page is what stores the typed fields in the profile that is
        // checked next.
        open(R.id.nav_main);

        ContentFilter filter = MainApp.getInstance().profile.contentFilter;
        // Bad words are lower-cased, split on both ";" and ",", and kept once each in sorted order
        // without ab: Casino and casino become one casino, and POKER* becomes poker*.
        assertEquals("*bet*, *slot, casino, poker*", filter.getBadWords());
        assertEquals("alphabet", filter.getGoodWords());
        // The home page is trimmed and lower-cased.
        assertEquals("www.example.com", filter.homeUrl);
        assertTrue(filter.enabled && filter.filterAll && filter.filterUrlsInGroups && !filter.filterAppsInGroups);
        IniFile sent = EventLogPageTest.sentConfig();
        String section = MainApp.getInstance().profile.sectionName;
        assertEquals("*bet*, *slot, casino, poker*", sent.getString(section, "Android.BadWords", null));
        assertEquals("www.example.com", sent.getString(section, "Android.HomeUrl", null));
        // filterAll is sent as the string 1.
        assertEquals("1", sent.getString(section, "Android.ContentFilterAll", null));

        // Reopening the page shows the stored list, and checkBox4 stays clickable because
        // checkBox3 was saved checked.
        page = open(R.id.nav_internet_filter);
        assertEquals("*bet*, *slot, casino, poker*", ((EditText) page.findViewById(R.id.fragment_internet_editText2)).getText().toString());
        assertTrue(page.findViewById(R.id.fragment_internet_checkBox4).isClickable());
    }

    @Test public void eachWordFormMatchesItsWayAndABadHomePageFallsBackToTheSafeSite() {
        View page = open(R.id.nav_internet_filter);
        ((EditText) page.findViewById(R.id.fragment_internet_editText2)).setText("casino, poker*, *slot, *bet*");
        ((EditText) page.findViewById(R.id.fragment_internet_editText3)).setText("alphabet");
        ((EditText) page.findViewById(R.id.fragment_internet_editText1)).setText("not a site");
        open(R.id.nav_main);
        // A new ContentFilter loaded from configStore checks the saved values rather than the
        // page's own copy.
        ContentFilter filter = new ContentFilter();
        filter.sectionName = MainApp.getInstance().profile.sectionName;
        filter.loadFrom(AppHelper.configStore, true);
        // "not a site" is not kept as the home page; AppHelper.safeWebsiteUrl is saved in its
        // place.
        assertEquals(AppHelper.safeWebsiteUrl, filter.homeUrl);
        // casino matches only the whole word, poker* a word start, *slot a word end and *bet* any
        // part. So casinos, videopoker and slots pass, and alphabet is let through by the good
        // words although it contains bet.
        for (String bad : new String[] {"casino", "pokerstars", "jackpotslot", "sportsbetting"})
            assertNotNull(bad, filter.getBadWordsMessage("my " + bad));
        for (String fine : new String[] {"casinos", "videopoker", "slots", "alphabet"})
            assertNull(fine, filter.getBadWordsMessage("my " + fine));
    }
}
