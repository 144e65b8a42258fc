/*
 * Lets the user edit the forced-break settings of one rule: an on/off flag and two minute counts,
 * each shown with a colour that warns when it is zero. On a fresh start onCreateDialog reads the
 * values from the rule into fields; on a restore it reads them from the saved state instead.
 * onResume then copies the fields into the text views and the enabled state. The quick buttons and
 * the checkbox change only the fields until OK, when finishWithResult writes them back to the
 * rule. The creatingDialog flag blocks checkbox events while the dialog is being built.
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
import androidx.constraintlayout.widget.ConstraintLayout;

import com.lorleza.android.timeboss.R;

import app.commonui.dialog.BaseDialog;
import app.commonui.dialog.MessageDialog;
import app.commonui.dialog.UiUtils;
import app.core.MainApp;
import app.rules.AppHelper;
import app.rules.TimeLimit;

/**
 * Edits the forced-break settings of the rule named by the group argument. The three values are
 * written back to that rule only when the user confirms with OK.
 */
public class ForcedBreaksDialog extends BaseDialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	// виджеты
	CheckBox              breaksCheckBox;
	/**
	 * countText shows dtlMinutes and countText3 shows dtl3Minutes; setMinutesText refreshes each
	 * one whenever its value changes.
	 */
	TextView              countText, countText3;
	TextView              debugText;
	TextView              commentsText;
	ConstraintLayout      includeLayout1;
	ConstraintLayout      includeLayout2;

	// данные
	String groupName = "";
	/**
	 * Read from the arguments and carried across save and restore under key _2, but not read
	 * anywhere else in this class.
	 */
	String secondaryArg = "";
	/**
	 * Set true for the whole of onCreateDialog so that the setChecked call there does not reach
	 * onToggleChanged.
	 */
	boolean creatingDialog = false;  // мы находимся в процессе создания диалога, срабатывание событий не происходит
	/**
	 * Indices 0 to 3 are the 0, +5, +15 and +30 buttons of the first counter, and 4 to 7 the same
	 * buttons of the second; updateEnabledState walks all eight.
	 */
	Button[] quickButtons = new Button[8];
	/**
	 * Bound to the rule's nonStopMaxCount; both counters stay within 0..1440 when changed through
	 * the buttons.
	 */
	int dtlMinutes = 0;
	/**
	 * Bound to the rule's nonStopBreak.
	 */
	int dtl3Minutes = 0;
	/**
	 * Bound to the rule's nonStop flag; it decides whether the quick buttons and included layouts
	 * are enabled.
	 */
	boolean breaksEnabled = false;


	// arg1 - group name
	public static ForcedBreaksDialog newInstance(int requestCode, String title, String groupName, String extra, int tagInt, int tagInt2, String tagText, String tagText2) {
		// The group name and extra strings are stored under the same keys that are read back when the
		// dialog is built and restored.
		Bundle args = buildArgsWithTags(requestCode, tagInt, tagInt2, tagText, tagText2);
		args.putString("com.lorleza.timeboss.commonUI.title", title);
		args.putString("com.lorleza.android.timeboss.ForcedBreaksDialogFragment_1", groupName);
		args.putString("com.lorleza.android.timeboss.ForcedBreaksDialogFragment_2", extra);
		// The fragment is built with the no-argument constructor and gets all its input through
		// the arguments bundle, so the framework can recreate it with the same data.
		ForcedBreaksDialog fragment = new ForcedBreaksDialog();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		onToggleChanged(isChecked);
	}

	/**
	 * The isChecked parameter is not used; the checkbox is read again so the field always matches
	 * what the widget shows.
	 */
	private void onToggleChanged(boolean isChecked)
	{
		// если мы находимся в процессе создания диалога, срабатывание событий не происходит
		if (isNotReady())
			return;

		// Only the field changes here; the rule itself is updated only on OK.
		breaksEnabled = breaksCheckBox.isChecked();
		updateEnabledState();
	}

	@Override
	public void onClick(View view)
	{
		// Only Button clicks are handled, and an id that matches no case is ignored.
		if (view instanceof Button) {
			switch (view.getId()) {
				case R.id.dialog_buttonHelp:
					// открываем диалог с описанием
					MessageDialog dlg = MessageDialog.newInstanceWithButtons(1, MessageDialog.ButtonsType.Ok, getString(R.string.app_name_help), getString(R.string.dialog_forced_breaks_comments), 0,
					"");
					dlg.show(getActivity().getSupportFragmentManager(), "Help1");
					break;
				case R.id.include_dtl_button0:
					// The 0 buttons reset a counter, and the others add to it, so +15 pressed
					// twice from 0 gives 30.
					dtlMinutes = 0;
					setMinutesText(countText, 0);
					break;
				case R.id.include_dtl_button5:
					dtlMinutes = clampMinutes(dtlMinutes + 5);
					setMinutesText(countText, dtlMinutes);
					break;
				case R.id.include_dtl_button15:
					dtlMinutes = clampMinutes(dtlMinutes + 15);
					setMinutesText(countText, dtlMinutes);
					break;
				case R.id.include_dtl_button30:
					dtlMinutes = clampMinutes(dtlMinutes + 30);
					setMinutesText(countText, dtlMinutes);
					break;
				case R.id.include_dtl3_button0:
					dtl3Minutes = 0;
					setMinutesText(countText3, 0);
					break;
				case R.id.include_dtl3_button5:
					dtl3Minutes = clampMinutes(dtl3Minutes + 5);
					setMinutesText(countText3, dtl3Minutes);
					break;
				case R.id.include_dtl3_button15:
					dtl3Minutes = clampMinutes(dtl3Minutes + 15);
					setMinutesText(countText3, dtl3Minutes);
					break;
				case R.id.include_dtl3_button30:
					dtl3Minutes = clampMinutes(dtl3Minutes + 30);
					setMinutesText(countText3, dtl3Minutes);
					break;
			}
		}

	}

	/**
	 * Caps at one day, 24 * 60 = 1440 minutes, and floors at 0; for example 1430 + 30 gives 1440.
	 */
	private int clampMinutes(int value)
	{
		if (value > 24 * 60)
			return 24 * 60;

		if (value < 0){
			return 0;
		}
		return value;
	}

	private void refreshCommentsVisibility()
	{
		int vis = MainApp.getInstance().getCurrentCommentsVisibility();
		commentsText.setVisibility(vis);
	}

	/**
	 * Counts of zero or below are drawn in the red colour, and any other count uses the normal
	 * time colour.
	 */
	private void setMinutesText(TextView textView, int minutes)
	{
		String text = AppHelper.formatHoursMinutes(minutes);
		textView.setText(text);
		int textColor = getResources().getColor(R.color.colorTimeCount);
		if (minutes <= 0)
			textColor = getResources().getColor(R.color.colorRed);
		textView.setTextColor(textColor);
	}

	private void clearDebugText()
	{
		String text = "";
		debugText.setText(text);
	}

	/**
	 * The eight quick buttons are switched on or off one at a time through UiUtils, as well as the
	 * two included layouts.
	 */
	private void updateEnabledState()
	{
		includeLayout1.setEnabled(breaksEnabled);
		includeLayout2.setEnabled(breaksEnabled);
		for (int i = 0; i < 8; i++) {
			UiUtils.setButtonEnabled(quickButtons[i], breaksEnabled);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		super.onCreateDialog(savedInstanceState);
		creatingDialog = true;

		// получаем макет содержимого
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogContent = inflater.inflate(R.layout.dialog_forced_breaks, null);

		// получаем внутренние виджеты из макета
		debugText = dialogContent.findViewById(R.id.dialogForcedBreaks_textViewDebug);
		commentsText = dialogContent.findViewById(R.id.dialogForcedBreaks_textViewComments);

		breaksCheckBox = dialogContent.findViewById(R.id.dialogForcedBreaks_checkBox1);
		// The listener is attached before setChecked is called below; the creatingDialog flag
		// stops that call from being handled as a user change.
		breaksCheckBox.setOnCheckedChangeListener(this);
		countText = dialogContent.findViewById(R.id.include_dtl_textViewCount);
		countText3 = dialogContent.findViewById(R.id.include_dtl3_textViewCount);

		quickButtons[0] = dialogContent.findViewById(R.id.include_dtl_button0);
		quickButtons[1] = dialogContent.findViewById(R.id.include_dtl_button5);
		quickButtons[2] = dialogContent.findViewById(R.id.include_dtl_button15);
		quickButtons[3] = dialogContent.findViewById(R.id.include_dtl_button30);
		quickButtons[4] = dialogContent.findViewById(R.id.include_dtl3_button0);
		quickButtons[5] = dialogContent.findViewById(R.id.include_dtl3_button5);
		quickButtons[6] = dialogContent.findViewById(R.id.include_dtl3_button15);
		quickButtons[7] = dialogContent.findViewById(R.id.include_dtl3_button30);
		// The loop bound of 8 must match the size of quickButtons.
		for (int i = 0; i < 8; i++)
			quickButtons[i].setOnClickListener(this);

		Button btn = dialogContent.findViewById(R.id.dialog_buttonHelp);
		btn.setOnClickListener(this);

		includeLayout1 = dialogContent.findViewById(R.id.dialogForcedBreaks_include1);
		includeLayout2 = dialogContent.findViewById(R.id.dialogForcedBreaks_include2);

		Bundle arguments = this.getArguments();
		groupName = arguments.getString("com.lorleza.android.timeboss.ForcedBreaksDialogFragment_1");
		secondaryArg = arguments.getString("com.lorleza.android.timeboss.ForcedBreaksDialogFragment_2");

		// создаем диалог
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(arguments.getString("com.lorleza.timeboss.commonUI.title")) // заголовок
				.setView(dialogContent)// устанавливаем макет
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Both buttons go through finishWithResult, so the listener hears about OK
						// and Cancel alike.
						finishWithResult(Activity.RESULT_OK);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finishWithResult(Activity.RESULT_CANCELED);
					}
				});

		// On a fresh start, the values come from the rule found by groupName. On a restore, the
		// saved fields are used and the widgets are filled later in onResume.
		if (savedInstanceState == null) {
			// The rule is looked up by name in the profile's active list, and its timeLimit
			// supplies all three values.
			TimeLimit tla = MainApp.getInstance().profile.getActiveList().findByName(groupName).timeLimit;
			dtlMinutes = tla.nonStopMaxCount;
			dtl3Minutes = tla.nonStopBreak;
			breaksEnabled = tla.nonStop;
			breaksCheckBox.setChecked(breaksEnabled);
		}
		else
		{
			groupName = savedInstanceState.getString("com.lorleza.android.timeboss.ForcedBreaksDialogFragment_1");
			secondaryArg = savedInstanceState.getString("com.lorleza.android.timeboss.ForcedBreaksDialogFragment_2");
			dtlMinutes = savedInstanceState.getInt("com.lorleza.android.timeboss.ForcedBreaksDialogFragment_3");
			dtl3Minutes = savedInstanceState.getInt("com.lorleza.android.timeboss.ForcedBreaksDialogFragment_4");
			breaksEnabled = savedInstanceState.getBoolean("com.lorleza.android.timeboss.ForcedBreaksDialogFragment_5");
		}

		// Cleared before returning, so checkbox events after this point are handled.
		creatingDialog = false;
		return  builder.create(); // создаем диалог
	}


	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Blocks events both during onCreateDialog and before the widgets have been bound, which is
	 * when countText is still null.
	 */
	private boolean isNotReady()
	{
		return (creatingDialog
				|| countText == null
		);
	}

	/**
	 * The listener is always notified with the result code. Only RESULT_OK changes the rule, which
	 * is looked up again by groupName. Cancel leaves it untouched.
	 */
	void finishWithResult(int resultCode)
	{
		// создаем данные
		Intent res = buildResultIntent();

		if (resultCode == Activity.RESULT_OK) {
			// сохраняем в глобальном хранилище
			TimeLimit tla = MainApp.getInstance().profile.getActiveList().findByName(groupName).timeLimit;
			// The minute values are stored exactly as shown on screen, already clamped by the
			// button handlers.
			tla.nonStopMaxCount = dtlMinutes;
			tla.nonStopBreak = dtl3Minutes;
			tla.nonStop = breaksEnabled;
		}

		// отправляем заверешение активности родителю
		listener.onResult(requestId, resultCode, res);
	}

	/**
	 * The keys _1.._5 must stay in step with the reads in the restore branch of onCreateDialog.
	 */
	@Override
	public void onSaveInstanceState(Bundle saveInstanceState)
	{
		super.onSaveInstanceState(saveInstanceState);
		// сохраняем данные
		saveInstanceState.putString("com.lorleza.android.timeboss.ForcedBreaksDialogFragment_1", groupName);
		saveInstanceState.putString("com.lorleza.android.timeboss.ForcedBreaksDialogFragment_2", secondaryArg);
		// Saving the live fields keeps any edits made before OK through recreation.
		saveInstanceState.putInt("com.lorleza.android.timeboss.ForcedBreaksDialogFragment_3", dtlMinutes);
		saveInstanceState.putInt("com.lorleza.android.timeboss.ForcedBreaksDialogFragment_4", dtl3Minutes);
		saveInstanceState.putBoolean("com.lorleza.android.timeboss.ForcedBreaksDialogFragment_5", breaksEnabled);
	}


	@Override
	public void onResume()
	{
		super.onResume();

		// заполняем виджеты данными
		setMinutesText(countText, dtlMinutes);
		setMinutesText(countText3, dtl3Minutes);
		clearDebugText();
		updateEnabledState();
		refreshCommentsVisibility();
	}
}
