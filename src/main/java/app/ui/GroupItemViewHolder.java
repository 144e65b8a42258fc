/*
 * Shows one group row in a RecyclerView: its name, app and website counts, today's time count, a
 * status line, action buttons and a long-press popup menu. bind stores the item, fills the texts
 * and calls updateButtons, which sets canDelete and canGrant. showPopupMenu reads those flags, so
 * it relies on bind having run. Button clicks and menu picks both go to handleAction, which opens
 * the edit activity or a dialog through the activity's support fragment manager. isAdminView
 * switches between the admin actions (grant, password-guarded today's control) and the editing
 * actions (edit, delete, direct today's control).
 */
package app.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.commonui.dialog.MessageDialog;
import app.commonui.dialog.PasswordDialogFragment;
import app.commonui.dialog.UiUtils;
import app.core.MainApp;
import app.rules.AppHelper;
import app.rules.CheckResult;
import app.rules.Utils;
import suggest.BwListItem;

import com.lorleza.android.timeboss.BWActivity;
import com.lorleza.android.timeboss.R;

import java.util.Date;

/**
 * A holder is reused across rows, so group, canDelete and canGrant always describe the item bound
 * last.
 */
public class GroupItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener
{
    BwListItem group;
    /**
     * Recomputed by updateButtons on each bind and read by showPopupMenu.
     */
    boolean canDelete = true;
    boolean canGrant = true;
    Activity activity;
    boolean isAdminView;
    private TextView idText;
    private TextView nameText;
    private TextView appCountText;
    private TextView todaysCountText;
    /**
     * statusText and this field form a label and value pair that bind shows or hides together.
     */
    private TextView statusText;
    private TextView secondStatusText;
    Button editButton;
    Button deleteButton;
    Button grantButton;
    Button todaysControlButton;

    public GroupItemViewHolder(View itemView, Activity activity, boolean isAdminView)
    {
        super(itemView);

        this.activity = activity;
        this.isAdminView = isAdminView;
        // A click on the row itself reaches handleAction with the row's view id, which does
        // nothing unless that id is one of the handled ids.
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        idText = itemView.findViewById(R.id.listItemBW_textViewDebug);
        nameText = itemView.findViewById(R.id.listItemBW_textView1);
        appCountText = itemView.findViewById(R.id.listItemBW_textView2);
        todaysCountText = itemView.findViewById(R.id.listItemBW_textViewTodaysCount);

        statusText = itemView.findViewById(R.id.listItemBW_textView4);
        secondStatusText = itemView.findViewById(R.id.listItemBW_textViewTodaysCount2);

        editButton = itemView.findViewById(R.id.listItemBW_buttonEdit);
        editButton.setOnClickListener(this);
        deleteButton = itemView.findViewById(R.id.listItemBW_buttonDelete);
        deleteButton.setOnClickListener(this);
        grantButton = itemView.findViewById(R.id.listItemBW_Grant);
        grantButton.setOnClickListener(this);
        todaysControlButton = itemView.findViewById(R.id.listItemBW_TodaysControl);
        todaysControlButton.setOnClickListener(this);
    }

    /**
     * Formats the count and colours it: the normal colour, red when zero or less, and gray when
     * the group is disabled. Gray wins over red because it is applied last.
     */
    private void bindTimeCount(int count, TextView text)
    {
        text.setText(AppHelper.formatHoursMinutes(count));
        int color = activity.getResources().getColor(R.color.colorTimeCount);
        if (count <= 0)
        {
            color = activity.getResources().getColor(R.color.colorRed);
        }
        if (!group.info.enabled)
        {
            color = activity.getResources().getColor(R.color.colorGray1);
        }
        text.setTextColor(color);
    }

    /**
     * Special groups cannot be deleted, forbidden groups cannot be granted time or given today's
     * control, and whitelist groups hide the count text.
     */
    private void updateButtons()
    {
        String groupName = group.info.getRealName();

        // Reset on every bind because the holder is recycled; without the reset, a special group's
        // false value would carry over to later rows.
        canDelete = true;

        MainApp mainApp = MainApp.getInstance();
        if (mainApp.isSpecialGroupName(groupName))
        {
            canDelete = false;
        }
        UiUtils.setButtonEnabled(deleteButton, canDelete);

        canGrant = !mainApp.isForbiddenGroup(groupName);
        UiUtils.setButtonEnabled(todaysControlButton, canGrant);
        UiUtils.setButtonEnabled(grantButton, canGrant);

        // Today's control is shown in both views; the admin view adds grant, and the other view
        // adds edit and delete.
        if (isAdminView)
        {
            todaysControlButton.setVisibility(View.VISIBLE);
            grantButton.setVisibility(View.VISIBLE);

            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }
        else
        {
            todaysControlButton.setVisibility(View.VISIBLE);
            grantButton.setVisibility(View.GONE);

            editButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        }

        int visibility = mainApp.isWhitelistGroup(groupName) ? View.GONE : View.VISIBLE;
        appCountText.setVisibility(visibility);
    }

    public void bind(BwListItem group)
    {
        this.group = group;
        idText.setText(group.info.sectionName);

        nameText.setText(this.group.info.description);

        if (!isAdminView)
        {
            activity.getString(this.group.info.enabled ? R.string.CS_GroupIsAcive : R.string.CS_GroupIsNotAcive);
        }

        // Websites are included among the children, so they are subtracted to get the app count;
        // for example, 7 children with 2 URLs show 5 apps and 2 websites.
        int appCount = this.group.info.children.items.size();
        int www = this.group.info.children.countUrlInsteadExe();
        appCount -= www;
        Resources res = activity.getResources();
        String appWwwInfo =
               res.getQuantityString(R.plurals.numberOfApps, appCount, appCount)+", "+res.getQuantityString(R.plurals.numberOfWebsites, www, www);

        // Adds a note to the group that the profile names as the group for new apps.
        if (this.group.info.sectionName.equals(MainApp.getInstance().profile.getNewAppsGroup()))
        {
            appWwwInfo += activity.getString(R.string.CS_GroupAsNew2);
        }

        appCountText.setText(appWwwInfo);
        // Runs before the time display, so canDelete and canGrant are current for the popup.
        updateButtons();

        Date now = new Date();
        // todaysCount fills the main time field, and todaysOtherCount feeds the status line below.
        int todaysCount = this.group.info.timeLimit.computeAllowed(now, true);
        int todaysOtherCount = this.group.info.timeLimit.computeAllowed(now, false);
        Date time1 = Utils.minDate;
        // A block start time is looked up only when the first count is positive and the second is
        // zero; otherwise time1 stays at Utils.minDate.
        if ((todaysCount > 0) && (todaysOtherCount == 0))
        {
            time1 = this.group.info.timeLimit.getBlockedFrom(now);
        }

        // A separate CheckResult with saveResult off is passed to remainingMinutes.
        CheckResult r = new CheckResult();
        r.saveResult = false;
        int max = -1;
        int min = Math.min(todaysCount, todaysOtherCount);
        // remainingMinutes is consulted only when both counts are at least 3; otherwise max stays -1
        // and is ignored.
        if (min >= 3)
        {
            max = this.group.info.timeLimit.remainingMinutes(now, r);
        }

        bindTimeCount(todaysCount, todaysCountText);
        // minLeft is the second count, capped by max when remainingMinutes ran; for example,
        // counts 60 and 45 with max 30 give 30.
        int minLeft = todaysOtherCount;
        if (max >= 0)
        {
            minLeft = Math.min(todaysOtherCount, max);
        }

        // When the main count equals minLeft, the status line is hidden.
        if (todaysCount == minLeft)
        {
            statusText.setVisibility(View.GONE);
            secondStatusText.setVisibility(View.GONE);
        }
        else if ((todaysCount > 0) && (todaysOtherCount == 0) && now.before(time1))
        {
            statusText.setVisibility(View.VISIBLE);
            secondStatusText.setVisibility(View.VISIBLE);
            statusText.setText(activity.getString(R.string.list_item_bw_3));
            secondStatusText.setText(AppHelper.formatTimeShort(time1));
            int color = activity.getResources().getColor(R.color.colorTimeCount);
            secondStatusText.setTextColor(color);
        }
        else
        {
            // In all other cases the line shows minLeft, coloured the same way as the main count.
            statusText.setVisibility(View.VISIBLE);
            secondStatusText.setVisibility(View.VISIBLE);
            statusText.setText(activity.getString(R.string.list_item_bw_2));
            bindTimeCount(minLeft, secondStatusText);
        }
    }

    /**
     * The menu items match the visible buttons, using canDelete and canGrant from the last bind.
     */
    public void showPopupMenu(View v)
    {
        // inflating popup menu
        PopupMenu popup = new PopupMenu(activity, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_bw_list_item, popup.getMenu());
        popup.getMenu().findItem(R.id.bwListItemMenu_Edit).setVisible(!isAdminView);
        popup.getMenu().findItem(R.id.bwListItemMenu_Delete).setVisible(!isAdminView && canDelete);
        popup.getMenu().findItem(R.id.bwListItemMenu_TodaysControl).setVisible(canGrant);
        popup.getMenu().findItem(R.id.bwListItemMenu_Grant).setVisible(isAdminView && canGrant);

        // registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(this);
        // Uses MenuPopupHelper instead of popup.show() so icons are always shown and the menu
        // anchors at the end edge; the cast requires the popup's menu to be a MenuBuilder.
        MenuPopupHelper menuHelper = new MenuPopupHelper(activity, (MenuBuilder) popup.getMenu(), v);
        menuHelper.setForceShowIcon(true);
        menuHelper.setGravity(Gravity.END);
        menuHelper.show();
    }

    void showTodaysControlDialog()
    {
        String title = activity.getString(R.string.dialog_todays_control_title);

        TodaysControlDialog dialog = TodaysControlDialog.newInstance(111, title,
              group.info.sectionName, this.group.info.description, 0, 0, group.info.sectionName, this.group.info.description);
        // The activity must be a FragmentActivity, or the cast throws ClassCastException.
        dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "TodaysControl1");
    }

    /**
     * Shared by button clicks and popup items, so each action has a case for its button id and its
     * menu id. Edit and delete do nothing in admin view even if reached.
     */
    void handleAction(int actionId)
    {
        switch (actionId)
        {
            case R.id.listItemBW_buttonEdit:
            case R.id.bwListItemMenu_Edit:
            { /* edit groups */
                if (!isAdminView)
                {
                    // Request code 101 identifies this result in the activity's onActivityResult.
                    activity.startActivityForResult(BWActivity.createIntent(activity, group.info.sectionName,
                          group.info.description), 101);
                }
                break;
            }
            case R.id.listItemBW_buttonDelete: // delete group
            case R.id.bwListItemMenu_Delete:
            {
                if (!isAdminView) /* delete group */
                {
                    // Only asks for OK or Cancel; this code deletes nothing itself.
                    MessageDialog dialog = MessageDialog.newInstanceWithButtons(
                          103, MessageDialog.ButtonsType.OkCancel,
                          activity.getString(R.string.app_name),
                          activity.getString(R.string.CS_DELETE_GROUP) + " " + group.info.description + "?", 0,
                          group.info.sectionName);
                    dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "GroupDelete1");
                }
            }
            break;
            case R.id.listItemBW_Grant: // get prize
            case R.id.bwListItemMenu_Grant:
            { // grant extra time
                String title1 = activity.getString(R.string.dialog_get_prize_title);

                String message = activity.getString(R.string.CS_PRIZE_INPUT_FOR_GROUP);

                // The password field starts empty.
                String password = "";
                PasswordDialogFragment dialog =
                      PasswordDialogFragment.newInstance(110,
                            title1, 0, message, password, 0, 0, group.info.sectionName,
                            group.info.description);
                dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "GroupGrant1");
            }
            break;
            case R.id.bwListItemMenu_TodaysControl:
            case R.id.listItemBW_TodaysControl: // todays control
                // In admin view, a password dialog comes before today's control; the other view
                // opens today's control directly.
                if (isAdminView)
                {
                    String title1 = activity.getString(R.string.dialog_todays_control_title);
                    String message = activity.getString(R.string.password_info);
                    PasswordDialogFragment dialog = PasswordDialogFragment.newInstance(
                          112, title1, 1,
                          message, "", 0, 0, group.info.sectionName, group.info.description);
                    dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "Password2");
                }
                else
                {
                    showTodaysControlDialog();
                }
                break;
        }
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        handleAction(id);
    }

    @Override
    public boolean onLongClick(View view)
    {
        showPopupMenu(view);
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        // Only the four menu ids are handled; any other id returns false, so the event continues
        // to other handlers.
        switch (item.getItemId())
        {
            case R.id.bwListItemMenu_Edit:
            case R.id.bwListItemMenu_Delete:
            case R.id.bwListItemMenu_Grant:
            case R.id.bwListItemMenu_TodaysControl:
                handleAction(item.getItemId());
                return true;
            default:
                break;
        }
        return false;
    }
}
