/*
 * Edits one group's daily time limit in a dialog and hands the result to a listener.
 * onCreateDialog loads a copy of the group's TimeLimit into the static todayControl, unless the
 * dialog is being recreated and that copy still exists. The minute buttons go through setMinutes
 * and the two check boxes go through applyChecks; both end in refreshDisplay, which shows the
 * minutes that computeAllowed grants right now. onResume refreshes the count, which boxes are
 * enabled, the raw remaining count and the comments text. Only OK copies todayControl back into
 * the profile's rule, so Cancel leaves the rule as it was.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorleza.android.timeboss.R;

import java.text.DateFormat;
import java.util.Date;

import app.commonui.dialog.BaseDialog;
import app.commonui.dialog.MessageDialog;
import app.core.MainApp;
import app.rules.AppHelper;
import app.rules.TimeLimitSection;
import app.rules.TimeLimit;
import app.rules.Utils;

/**
 * Time/week control
 */
public class TodaysControlDialog extends BaseDialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    /**
     * These keys serve both the creation arguments and the saved instance state, so onCreateDialog
     * reads the same key from either bundle.
     */
    private final static String KEY_GROUP_NAME = "com.lorleza.android.timeboss.TodaysControlDialogFragment_1";
    private final static String KEY_GROUP_DESCRIPTION = "com.lorleza.android.timeboss.TodaysControlDialogFragment_2";
    private final static String KEY_MANUAL_DATE = "com.lorleza.android.timeboss.TodaysControlDialogFragment_3";
    /**
     * A single time formatter for the default locale, shared by every instance, that renders the
     * time of the manual change.
     */
    static DateFormat timeFormat = DateFormat.getTimeInstance();
    /**
     * Static working copy of the group's TimeLimit. Every edit lands here and reaches the profile
     * only through onDialogResult.
     */
    static TimeLimit todayControl;
    String groupName = "";
    String groupDescription = "";
    /**
     * Time of the last manual change of the count. refreshDisplay shows it only when it falls on
     * today's day of year.
     */
    Date manualDate = Utils.minDate;
    /**
     * True while onCreateDialog wires up and presets the boxes. The checked-change callbacks fired
     * by those setChecked calls then return early in applyChecks.
     */
    boolean initializing = false;
    CheckBox nonStopCheck;
    CheckBox todayCheck;
    TextView valueText;
    TextView manualText;
    TextView countText;
    TextView commentsText;

    public TodaysControlDialog() {
    }

    /**
     * Builds the arguments from the request id and the four tag values (through
     * buildArgsWithTags), plus the title, group name and group description. The group name selects
     * the rule whose timeLimit is edited.
     */
    public static TodaysControlDialog newInstance(
            int aRequestId, String aTitle, String aGroupName, String aGroupDescription, int tagInt, int tagInt2, String tagText, String tagText2)
    {
        Bundle args = buildArgsWithTags(aRequestId, tagInt, tagInt2, tagText, tagText2);
        args.putString("com.lorleza.timeboss.commonUI.title", aTitle);
        args.putString(KEY_GROUP_NAME, aGroupName);
        args.putString(KEY_GROUP_DESCRIPTION, aGroupDescription);
        TodaysControlDialog dialog = new TodaysControlDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Derives both settings from the current state of both boxes, so a change to either box
     * rewrites the today range and the non-stop dates together.
     */
    private void applyChecks(boolean aIsChecked) {
        // Skipped while onCreateDialog presets the boxes or before the views exist, so presetting
        // does not overwrite the loaded settings.
        if(isUiMissing())
            return;
        // When checked, the range starts at today's start: the synchronized current time truncated
        // to the day. When unchecked, it is Utils.minDate.
        Date rangeStart = (todayCheck.isChecked()) ?
                Utils.truncateToDay(AppHelper.synchronizeTime(AppHelper.configStore, new Date())): Utils.minDate;
        todayControl.lastDontUseRangeDate = rangeStart;
        if (nonStopCheck.isChecked()) {
            // The non-stop window spans all of today. Its start is today's midnight and its end is
            // one second before the next midnight (truncated today plus one day minus one second);
            // each is passed through synchronizeTime.
            todayControl.nonStopLastDontUseDate = AppHelper.synchronizeTime(AppHelper.configStore, Utils.truncateToDay(new Date())); // midnight
            todayControl.nonStopLastDontUseDateTime = AppHelper.synchronizeTime(AppHelper.configStore, Utils.addSeconds(Utils.addDays(Utils.truncateToDay(new Date()), 1), -1)); // just before midnight
        }
        else {
            // Unchecking clears the non-stop dates through the rule's own reset.
            todayControl.resetNonStopDontUse();
        }
        refreshDisplay();
    }

    /**
     * Sets today's remaining minutes and stamps the time of the manual change. It then balances
     * the week counters and caps the result by what computeAllowed grants.
     */
    private void setMinutes(int aMins) {
        if (aMins < 0)
            aMins = 0;
        // at most the minutes of one day
        if (aMins > 1440)
            aMins = 1440;
        todayControl.remainingCount = aMins;
        // The stamp goes to both the rule and the dialog field. The manual label therefore shows
        // at once, and it survives recreation through saved state.
        todayControl.countChangedManuallyDate = manualDate = new Date();
        // weekCount2 and its date are cleared first and set again only when the week still has
        // room below weekMax.
        todayControl.weekCount2 = 0;
        todayControl.weekCount2Date = Utils.minDate;
        // Example with weekMax 600. If weekCount is 580 and 45 minutes are set, the sum of 625
        // exceeds the max, so weekCount becomes 555. If weekCount is 100, the sum of 145 is under
        // the max, so weekCount2 becomes 45, dated now. A sum of exactly 600 changes neither
        // counter.
        if (todayControl.weekCount + aMins > todayControl.weekMax) {
            todayControl.weekCount = todayControl.weekMax - aMins;
            if (todayControl.weekCount < 0)
                todayControl.weekCount = 0;
        } else if (todayControl.weekCount + aMins < todayControl.weekMax) {
            todayControl.weekCount2Date = new Date();
            todayControl.weekCount2 = aMins;
        }
        // The rule may grant less than was set. For example, asking for 90 when 60 are allowed
        // leaves remainingCount at 60, and a negative allowed value leaves 0.
        int allowed = todayControl.computeAllowed(new Date(), true);
        if (allowed < todayControl.remainingCount) {
            todayControl.remainingCount = (allowed > 0) ? allowed : 0;
        }
        refreshDisplay();
    }

    private void updateCheckEnabled() {
        // The today box is usable only when rangeType is nonzero, the non-stop box only when nonStop
        // is set.
        todayCheck.setEnabled(todayControl.rangeType != 0);
        nonStopCheck.setEnabled(todayControl.nonStop);
    }
    private void updateWarningVisibility() {
        int visibility = MainApp.getInstance().getCurrentCommentsVisibility();
        commentsText.setVisibility(visibility);
    }

    /**
     * Shows the minutes allowed right now, in red when none are left. Also shows the manual-change
     * label when manualDate falls on today's day of year.
     */
    private void refreshDisplay() {
        int allowed = todayControl.computeAllowed(new Date(), true);
        countText.setText(AppHelper.formatHoursMinutes(allowed));
        int color = getResources().getColor(R.color.colorTimeCount);
        if (allowed <= 0)
            color = getResources().getColor(R.color.colorRed);
        countText.setTextColor(color);
        // Only the day of year is compared, not the full date.
        boolean manual = (Utils.getDayOfYear(manualDate) == Utils.getDayOfYear(new Date()));
        if (manual) {
            String s1;
            s1 = getString(R.string.dialog_todays_control_manually) + " " + timeFormat.format(manualDate);
            manualText.setText(s1);
            manualText.setVisibility(View.VISIBLE);
        }
        else
            manualText.setVisibility(View.INVISIBLE);
    }

    /**
     * valueText shows the raw remainingCount number, not the formatted allowed time. It is set
     * only from onResume.
     */
    private void refreshValue() {
        valueText.setText(String.valueOf(todayControl.remainingCount));
    }

    /**
     * Guard for the checkbox callback. It is true during onCreateDialog or while any of the three
     * views applyChecks touches is unset.
     */
    private boolean isUiMissing() {
        return (initializing || (countText == null) || (todayCheck == null) || (nonStopCheck == null));
    }

    /**
     * @param aButtonPressed {@link Activity#RESULT_OK} or {@link Activity#RESULT_CANCELED}.
     */
    void onDialogResult(int aButtonPressed) {
        // The result intent is built for both buttons; only OK writes back.
        Intent resultIntent = buildResultIntent();
        if (aButtonPressed == Activity.RESULT_OK) {
            // Looks up the rule again by group name and copies the edited values into its
            // timeLimit. Nothing here saves the profile.
            TimeLimitSection s = MainApp.getInstance().profile.findRule(groupName);
            todayControl.copyTo(s.timeLimit);
        }
        listener.onResult(this.requestId, aButtonPressed, resultIntent);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        applyChecks(isChecked);
    }

    /**
     * Non-button views are ignored. The add buttons start from the current remainingCount, so 50
     * plus the 15 button asks setMinutes for 65. setMinutes then clamps that to 0..1440 and to the
     * allowed time.
     */
    @Override
    public void onClick(View aView) {
        if (!(aView instanceof Button))
            return;
        int value = todayControl.remainingCount;
        switch (aView.getId()) {
            case R.id.include_dtl_button0:
                setMinutes(0);
                break;
            case R.id.include_dtl_button5:
                value += 5;
                setMinutes(value);
                break;
            case R.id.include_dtl_button15:
                value += 15;
                setMinutes(value);
                break;
            case R.id.include_dtl_button30:
                value += 30;
                setMinutes(value);
                break;
            // Help opens a message dialog with the explanation text and changes no state.
            case R.id.dialog_buttonHelp:
                MessageDialog.newInstanceWithButtons(1, MessageDialog.ButtonsType.Ok,
                        getString(R.string.app_name_help), getString(R.string.dialog_todays_control_comments),
                        0, "")
                        .show(this.getActivity().getSupportFragmentManager(), "Help1");
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Creates a dialog box and the content view for that box.
     * <p/>
     * Also restores state.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        initializing = true;
        Activity parent = getActivity();
        LayoutInflater inflater = parent.getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_todays_control, null);
        manualText = v.findViewById(R.id.dialogTodaysControl_textView2);
        commentsText = v.findViewById(R.id.dialogTodaysControl_textViewComments);
        valueText = v.findViewById(R.id.dialogTodaysControl_textViewDebug);
        nonStopCheck = v.findViewById(R.id.dialogTodaysControl_checkBox2);
        todayCheck = v.findViewById(R.id.dialogTodaysControl_checkBox1);
        // Listeners are attached before the preset setChecked calls below, so those calls do reach
        // onCheckedChanged; the initializing flag makes applyChecks ignore them.
        todayCheck.setOnCheckedChangeListener(this);
        nonStopCheck.setOnCheckedChangeListener(this);
        countText = v.findViewById(R.id.include_dtl_textViewCount);
        Button zeroButton = v.findViewById(R.id.include_dtl_button0);
        zeroButton.setOnClickListener(this);
        Button add5Button = v.findViewById(R.id.include_dtl_button5);
        add5Button.setOnClickListener(this);
        Button add15Button = v.findViewById(R.id.include_dtl_button15);
        add15Button.setOnClickListener(this);
        Button add30Button = v.findViewById(R.id.include_dtl_button30);
        add30Button.setOnClickListener(this);
        Button helpButton = v.findViewById(R.id.dialog_buttonHelp);
        helpButton.setOnClickListener(this);
        Bundle args = getArguments();
        groupName = args.getString(KEY_GROUP_NAME);
        groupDescription = args.getString(KEY_GROUP_DESCRIPTION);
        AlertDialog.Builder builder = new AlertDialog.
                Builder(parent);
        String s = args.getString("com.lorleza.timeboss.commonUI.title");
        builder.setTitle(s).
                setView(v).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                onDialogResult(Activity.RESULT_OK);
            }
        }).
                setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onDialogResult(Activity.RESULT_CANCELED);
                    }
                });

        // After recreation, the group and manual date come from the saved state instead of the
        // arguments.
        if (savedInstanceState != null) {
            groupName = savedInstanceState.getString(KEY_GROUP_NAME);
            groupDescription = savedInstanceState.getString(KEY_GROUP_DESCRIPTION);
            manualDate = (Date) savedInstanceState.getSerializable(KEY_MANUAL_DATE);
        }
        // todayControl is static, so it outlives recreation of the dialog and keeps unsaved edits.
        // It is reloaded from the group's timeLimit only for a new dialog, or when the static value
        // is gone. onDialogResult writes it back with copyTo, and only on OK.
        if (savedInstanceState == null || todayControl == null) {
            // copy() keeps edits off the profile's rule until OK. manualDate starts from the
            // rule's own stamp.
            todayControl = (TimeLimit) MainApp.getInstance().profile.findRule(groupName).timeLimit.copy();
            manualDate = todayControl.countChangedManuallyDate;
            // The today box is checked when lastDontUseRangeDate falls on today's day of year. The
            // non-stop box is checked while the break is not over.
            todayCheck.setChecked(Utils.getDayOfYear(todayControl.lastDontUseRangeDate) == Utils.getDayOfYear(new Date()));
            nonStopCheck.setChecked(!todayControl.isBreakOver(new Date()));
        }
        // From here on, box changes reach applyChecks.
        initializing = false;
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateDialog, so the display reflects todayControl whether it was just
        // loaded or kept from a previous instance.
        refreshDisplay();
        updateCheckEnabled();
        refreshValue();
        updateWarningVisibility();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves only the group and the manual date; todayControl lives on in its static field.
        super.onSaveInstanceState(outState);
        outState.putString(KEY_GROUP_NAME, groupName);
        outState.putString(KEY_GROUP_DESCRIPTION, groupDescription);
        outState.putSerializable(KEY_MANUAL_DATE, manualDate);
    }
}
