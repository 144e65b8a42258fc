/*
 * Drives the child-facing screen: a greeting, plus either a notice for the parent or the list of
 * groups read from the app's cache store. onCreate binds the views and builds a receiver, and
 * updateAll flags the cache as changed and then redraws through refreshUi. refreshUi picks the
 * parent layout or the child layout from profile.boss. The receiver is registered in onResume and
 * unregistered in onPause, so broadcasts only redraw the screen while it is in the foreground.
 * Dialog results come back through onResult, keyed by request code: a correct password opens
 * MainActivity, a prize code adds time, and a password unlocks the daily-limit dialog, whose
 * result is then saved.
 */
package com.lorleza.android.timeboss;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.core.MainApp;
import app.core.MainBase;
import app.commonui.dialog.BaseDialog;
import app.commonui.dialog.MessageDialog;
import app.commonui.dialog.PasswordDialogFragment;
import app.commonui.dialog.ResultListener;
import app.commonui.dialog.UiUtils;
import app.rules.AppHelper;
import app.rules.EventType;
import app.rules.UserProfile;
import suggest.BwListItem;
import app.ui.GroupListAdapter;
import app.ui.ServiceController;
import app.ui.TodaysControlDialog;

public class KidActivity extends AppCompatActivity implements View.OnClickListener, ResultListener {
    /**
     * Created in onCreate but registered only in onResume, so it must exist before the first
     * onResume runs.
     */
    BroadcastReceiver updateReceiver;
    TextView greetingView;
    ImageView parentImage = null;
    /**
     * Stays null until refreshUi first runs in child mode, then is reused so later refreshes only
     * swap the data.
     */
    private GroupListAdapter adapter;
    private ConstraintLayout rootLayout;
    private RecyclerView recyclerView;
    private TextView parentView;
    private TextView listTitleView;
    private TextView commentsView;
    private View dividerView;

    /**
     * True only when the resource flag marks landscape and the screen is not large; refreshUi then
     * hides the parent image to save space.
     */
    private boolean shouldUseLandscapeLayout() {
        return getResources().getBoolean(R.bool.is_landscape) && !UiUtils.isLargeScreen(this);
    }

    /**
     * NEW_TASK with CLEAR_TASK makes this activity the only one in a fresh task, so Back from here
     * leaves the app rather than returning to earlier screens.
     */
    public static Intent newIntent(Context context, boolean added) {
        Intent intent = new Intent(context, KidActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(KidActivity.class.getName() + "_1", added);
        return intent;
    }

    private void registerUpdateReceiver() {
        // Only broadcasts with exactly this action string reach onCommandReceived.
        IntentFilter filter = new IntentFilter("com.lorleza.android.timeboss.broadcast");
        registerReceiver(updateReceiver, filter);
    }

    /**
     * Must pair with registerUpdateReceiver, because unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    private void unregisterUpdateReceiver() {
        unregisterReceiver(updateReceiver);
    }

    private void updateCommentsVisibility() {
        // The value is a View visibility constant, applied as is to the comments view.
        int vis = MainBase.getCommentsVisibility(this);
        commentsView.setVisibility(vis);
    }

    public void onCommandReceived(Context context, Intent intent) {
        // A missing COMMAND extra reads as 0, so such broadcasts are ignored and only 1125
        // triggers a full update.
        int cmd = intent.getIntExtra("COMMAND", 0);
        if (cmd == 1125) {
            updateAll();
        }
    }

    /**
     * The cache is flagged as changed before refreshUi reads its items, so the list is drawn after
     * the flag is set.
     */
    void updateAll() {
        MainApp.getInstance().logInfo("KidActivity.updateAll()");
        MainApp.isReady(this);
        reloadKidData();
        refreshUi();
    }

    /**
     * Reads nothing itself; it only marks the cache store as changed.
     */
    void reloadKidData() {
        markDataChanged();
    }

    void markDataChanged() {
        MainApp.getInstance().getCacheStore().setChanged(true);
    }

    void refreshUi() {
        updateCommentsVisibility();

        // Parent mode keeps the list views INVISIBLE so they still take layout space, and it
        // forces the comments view to GONE, overriding updateCommentsVisibility above.
        if (MainApp.getInstance().profile.boss) {
            parentView.setText(R.string.activityKid_forParent);
            parentView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
            listTitleView.setVisibility(View.INVISIBLE);
            dividerView.setVisibility(View.INVISIBLE);
            commentsView.setVisibility(View.GONE);
            if (shouldUseLandscapeLayout()) {
                parentImage.setVisibility(View.GONE);
            } else {
                parentImage.setVisibility(View.VISIBLE);
            }
        } else {
            parentImage.setVisibility(View.GONE);
            // In child mode the parent text view is reused to report a stopped service; when the
            // service runs, it is hidden but keeps its space.
            boolean isRunning = ServiceController.isServiceRunning(this);
            if (isRunning) {
                parentView.setVisibility(View.INVISIBLE);
            } else {
                parentView.setText(R.string.CS_SERVICE_STOPPED);
                parentView.setVisibility(View.VISIBLE);
            }
            recyclerView.setVisibility(View.VISIBLE);
            listTitleView.setVisibility(View.VISIBLE);
            // Simple mode swaps in a different list title.
            int listTitleResId = UserProfile.isSimpleModeEnabled(AppHelper.configStore)
                                 ? R.string.fragment_bw_list_groups_BWL_simple_mode
                                 : R.string.fragment_bw_list_groups;
            listTitleView.setText(getString(listTitleResId));
            dividerView.setVisibility(View.VISIBLE);

            List<BwListItem> items = MainApp.getInstance().getCacheStore().getItems();
            // The first child-mode refresh creates the adapter and attaches it; after that,
            // setGroups plus notifyDataSetChanged redraws every row with the current items.
            if (adapter == null) {
                adapter = new GroupListAdapter(items, this, true);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.setGroups(items);
                adapter.notifyDataSetChanged();
            }
        }
        setTitle(MainApp.getInstance().getAppName());
        // Built in both modes, as "<hello text> <userName>!".
        greetingView.setText(String.format("%s %s!", getString(R.string.activity_kid_hello), MainApp.getInstance().profile.userName));
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
        // Request 101 comes from the password dialog opened by onActivityKidButtonMain.
        if ((requestCode == 101) && (resultCode == Activity.RESULT_OK) && (data != null)) {
            // restore background
            rootLayout.requestLayout();
            // check keys
            String password = PasswordDialogFragment.getReturnedText(data);
            if (MainApp.getInstance().checkPassword(password)) {
                // Request code 100 makes onActivityResult finish this screen once MainActivity
                // returns.
                startActivityForResult(MainActivity.createIntent(this), 100);
            } else {
                Toast.makeText(this, getString(R.string.CS_PASSWORD_ERROR), Toast.LENGTH_LONG).show();
            }
        }
        // Request 110 carries the group name, the group label and the typed prize code in the
        // returned data.
        if ((requestCode == 110) && (resultCode == Activity.RESULT_OK) && (data != null)) {
            String groupName = BaseDialog.getTextTag(data);
            String groupLabel = BaseDialog.getTextTag2(data);
            String prizeCode = PasswordDialogFragment.getReturnedText(data);
            int time = MainApp.getInstance().applyPrizeCode(this, groupName, prizeCode);
            String message;
            // A negative result means the code was rejected; otherwise it is the minutes or time
            // added, which formatHoursMinutes renders for the toast.
            if (time < 0) {
                message = getString(R.string.CS_PRIZE_ERROR);
            } else {
                reloadKidData();
                refreshUi();
                // The event log gets a one-line message, while the toast below reuses the same
                // parts separated by a blank line.
                message = getString(R.string.CS_PRIZE_OK) + " " + getString(R.string.CS_PRIZE_ADDED_TIME) + " " + AppHelper.formatHoursMinutes(time);
                MainApp.getInstance().sendEvent(EventType.Prize, message, AppHelper.groupLabel(groupLabel));
                message = getString(R.string.CS_PRIZE_OK) + "\n\n" + getString(R.string.CS_PRIZE_ADDED_TIME) + " " + AppHelper.formatHoursMinutes(time);
            }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        // Checks the password before opening the daily-limit dialog. That dialog uses request 111,
        // so its result returns to the branch below.
        if ((requestCode == 112) && (resultCode == Activity.RESULT_OK) && (data != null)) {
            String password = PasswordDialogFragment.getReturnedText(data);
            if (MainApp.getInstance().checkPassword(password)) {
                String groupName = BaseDialog.getTextTag(data);
                String groupLabel = BaseDialog.getTextTag2(data);
                TodaysControlDialog.newInstance(111, getString(R.string.dialog_todays_control_title),
                                                groupName, groupLabel, 0, 0, groupName, groupLabel).show(getSupportFragmentManager(), "TodaysControl2");
            } else {
                Toast.makeText(this, getString(R.string.CS_PASSWORD_ERROR), Toast.LENGTH_LONG).show();
            }
        }
        // Saves the changed limits and notifies through saveAndNotify, logs a Service event with
        // the group label, and redraws the list.
        if ((requestCode == 111) && (resultCode == Activity.RESULT_OK) && (data != null)) {
            BaseDialog.getTextTag(data);
            String groupLabel = BaseDialog.getTextTag2(data);
            MainApp.getInstance().saveAndNotify(this);
            String message = getString(R.string.CS_LOG_INFO1_TODAYS_TIME_LIMIT_CHANGED);
            MainApp.getInstance().sendEvent(EventType.Service, message, AppHelper.groupLabel(groupLabel));
            reloadKidData();
            refreshUi();
        }
    }

    public void onActivityKidButtonHome(View v) {
        // Opens the home URL configured in the profile's content filter.
        UiUtils.openUrlQuietly(this, MainApp.getInstance().profile.contentFilter.getHomeUrl());
    }

    public void onActivityKidButtonMain(View v) {
        // The result returns to onResult as request 101.
        PasswordDialogFragment
            .newInstanceSimple(101, MainApp.getInstance().getAppName(), 1, getString(R.string.password_info), "", 0, "")
            .show(getSupportFragmentManager(), "Password1");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the MainActivity launch started after a correct password, request 100, closes this
        // screen.
        if (requestCode == 100) {
            finish();
        }
    }

    @Override // OnClickListener
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.activityKid_buttonHelp) {
            int resId = R.string.fragment_bw_list_kid_info1;
            if (MainApp.getInstance().profile.boss) {
                resId = R.string.fragment_bw_list_kid_info1_boss;
            }

            MessageDialog.newInstanceWithButtons(1, MessageDialog.ButtonsType.Ok,
                    getString(R.string.app_name_parental_control_help), getString(resId), 0, "").show(getSupportFragmentManager(), "Help1");
        }
    }

    /**
     * The receiver is built here but not registered; onResume registers it. updateAll draws once
     * here, and onResume calls refreshUi again straight after.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kid);
        rootLayout = findViewById(R.id.activity_kid);
        greetingView = findViewById(R.id.activityKid_textView1);
        listTitleView = findViewById(R.id.fragment_bw_list_kid_textView4);
        parentView = findViewById(R.id.activityKid_textViewParent);
        dividerView = findViewById(R.id.fragment_bw_list_kid_devider1);
        Button buttonHelp = findViewById(R.id.activityKid_buttonHelp);
        buttonHelp.setOnClickListener(this);

        commentsView = findViewById(R.id.fragment_bw_list_kid_textViewComments);

        parentImage = findViewById(R.id.activityKid_imageParent);

        recyclerView = findViewById(R.id.fragment_bw_list_kid_recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Lets the group list rows show a context menu on long press.
        registerForContextMenu(recyclerView);

        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onCommandReceived(context, intent);
            }
        };
        updateAll();
    }

    @Override
    public void onPause() {
        // Unregistering here pairs with the registration in onResume, so the receiver is never
        // registered twice.
        super.onPause();
        unregisterUpdateReceiver();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        updateAll();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerUpdateReceiver();
        refreshUi();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

}
