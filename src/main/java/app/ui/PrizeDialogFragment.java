/*
 * Edits one prize stored under a string key. On first creation the dialog loads a UsageSection for
 * that key from AppHelper.configStore and fills the name field, three check boxes, a minute
 * counter and a reset date; after recreation the key, minutes and date come back from the saved
 * bundle instead. The time buttons change the minutes through setMinutes, which clamps the value
 * and redraws the count and the date. On resume the OK button gets its own handler, which checks
 * the name, writes the fields into a freshly loaded UsageSection, saves it and reports RESULT_OK
 * to the listener. Cancel reports RESULT_CANCELED and saves nothing.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lorleza.android.timeboss.R;

import java.text.DateFormat;
import java.util.Date;

import app.commonui.dialog.BaseDialog;
import app.commonui.dialog.MessageDialog;
import app.core.MainApp;
import app.rules.AppHelper;
import app.rules.UsageSection;
import app.rules.Utils;

// Диалоговое окно редактирования приза
public class PrizeDialogFragment extends BaseDialog  implements View.OnClickListener {

    /* [ СТАТИЧЕСКИЕ ПЕРЕМЕННЫЕ КЛАССА ] ======================================================== */
    static java.text.DateFormat timeFormat = DateFormat.getTimeInstance();
    /**
     * Shared by all instances and used together to print the date and the time of a manual reset.
     */
    static java.text.DateFormat dateFormat = DateFormat.getDateInstance();
    
    /**
     * PARAM1 carries the prize key both in the arguments and in the saved state; PARAM2 and PARAM3
     * carry the minutes and the reset date in the saved state only.
     */
    final static String DIALOG_PARAM1 = "com.lorleza.android.timeboss.PrizeDialogFragment_1";
    final static String DIALOG_PARAM2 = "com.lorleza.android.timeboss.PrizeDialogFragment_2";
    final static String DIALOG_PARAM3 = "com.lorleza.android.timeboss.PrizeDialogFragment_3";
    
    /* [ ПРИВАТНЫЕ ПЕРЕМЕННЫЕ КЛАССА ] =========================================================== */
    String prizeKey = "";
    EditText nameInput;
    CheckBox enabledCheck;
    CheckBox timeRangeCheck;
    CheckBox nonStopCheck;
    
    TextView commentsView;
    TextView countView;
    TextView prizeDateView;
    TextView debugView;
    
    /**
     * True only while onCreateDialog is building the views.
     */
    boolean building = false;
    /**
     * The minute count shown in countView and saved as the prize's count. setMinutes keeps it
     * within 0..1440, but the value loaded from the prize is used as it is.
     */
    int minutes = 0;
    /**
     * Utils.minDate means no reset date is set; only a later date is displayed.
     */
    Date prizeDate = Utils.minDate;

    /* [ ПРИВАТНЫЕ МЕТОДЫ КЛАССА ] =============================================================== */
    /** Copy data to bean */
    private void copyToPrize(UsageSection p) {
        // изменим имя приза на заглавные буквы
        String prizeName = nameInput.getText().toString().trim().toUpperCase();
        // A typed " snack " is saved as "SNACK"; validateName checks the trimmed name before it is
        // upper-cased.
        p.setRealName(prizeName);
        // The count is taken from the minutes field, not from countView's text, so the clamped
        // value is what gets stored.
        p.count = minutes;
        p.enabled = enabledCheck.isChecked();
        p.timeRange = timeRangeCheck.isChecked();
        p.nonStop = nonStopCheck.isChecked();
    }
    
    /**
     * Set minutes
     */
    private void setMinutes(int value) {
        // Clamps to one day: 1450 becomes 1440 and -5 becomes 0, so repeated +30 presses stop at
        // 1440. The count and date are then redrawn.
        minutes = value > 1440 ? 1440 : value < 0 ? 0 : value;
        updateCountAndDate();
    }
    
    private void updateCommentsVisibility() {
        // Uses the app-wide visibility setting, so the explanatory text is shown or hidden the
        // same way the prize list shows or hides its hint.
        int v = MainApp.getInstance().getCurrentCommentsVisibility();
        commentsView.setVisibility(v);
    }
    
    /**
     * Update count & date fields
     */
    private void updateCountAndDate() {
        String count1 = AppHelper.formatHoursMinutes(this.minutes);

        // раскрасим в красный, если значение не больше 0
        countView.setText(count1);
        int filedColor = getResources().getColor(R.color.colorTimeCount);
        if (this.minutes <= 0) {
            // достижение
            filedColor = getResources().getColor(R.color.colorRed);
        }
        countView.setTextColor(filedColor);
        // покажем время сброса
        if (prizeDate.after(Utils.minDate)) {
            String printDate = getString(R.string.dialog_prize_manually) + " " +  dateFormat.format(prizeDate) + " " + timeFormat.format(prizeDate);
            prizeDateView.setText(printDate);
            prizeDateView.setVisibility(View.VISIBLE);
            
        } else {
            // INVISIBLE rather than GONE keeps the dialog the same height whether or not a date is
            // shown.
            prizeDateView.setVisibility(View.INVISIBLE);
        }
    }
    
    /* [ ВИДЖЕТЫ ] ============================================================================ */
    private void updateDebugText() {
        // Shows the raw prize key.
        debugView.setText(prizeKey);
    }
    
    /**
     * Create
     */
    public static PrizeDialogFragment newInstance(int id, String title, String key, int tagInt,
            int tagInt2, String tagText, String tagText2) {
        // The request id and the four tags go through BaseDialog.buildArgsWithTags; the title and
        // the prize key are added to the same bundle.
        Bundle args = BaseDialog.buildArgsWithTags(id, tagInt, tagInt2, tagText, tagText2);
        args.putString("com.lorleza.timeboss.commonUI.title", title);
        args.putString(DIALOG_PARAM1, key);
        // создаем компонент
        PrizeDialogFragment f = new PrizeDialogFragment();
        f.setArguments(args);
        return f;
    }
    
    /* [ ОБРАБОТЧИКИ КОМАНД ] ================================================================== */
    /**
     * Send result to parent listener
     */
    void sendResult(int resultCode) {
        // The result intent is built first, so OK and Cancel both send one, even when nothing is
        // saved.
        Intent i = buildResultIntent();
        
        if (resultCode == Activity.RESULT_OK) {
            // сохраним данные
            UsageSection p = new UsageSection(prizeKey);
            // The stored section is loaded before copyToPrize overwrites part of it, so fields the
            // dialog does not edit keep their stored values when it is saved.
            p.load(AppHelper.configStore, false);
            // заполним данные
            copyToPrize(p);

            // запишем в хранилище
            p.save(AppHelper.configStore);
        }
        
        // вызов интерфейса
        listener.onResult(requestId,  resultCode, i);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Create dialog controls
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        building = true;
        boolean firstCreation = savedInstanceState == null;
        
        // Inflated with no parent because the AlertDialog supplies the container through setView.
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_prize, null);
        
        prizeDateView = v.findViewById(R.id.dialogPrize_textView2);
        debugView = v.findViewById(R.id.dialogPrize_textViewDebug);
        commentsView = v.findViewById(R.id.dialogPrize_textViewComments);
        nameInput = v.findViewById(R.id.dialogPrize_editText1);
        enabledCheck = v.findViewById(R.id.dialogPrize_checkBoxEnable);
        nonStopCheck = v.findViewById(R.id.dialogPrize_checkBox2);
        timeRangeCheck = v.findViewById(R.id.dialogPrize_checkBox1);
        
        // The count view and the four time buttons come from an included layout, which is why
        // their ids carry the include prefix.
        countView = v.findViewById(R.id.include_dtl_textViewCount);

        // add time buttons
        int idArray[] = new int[]{R.id.include_dtl_button0,
                R.id.include_dtl_button5,
                R.id.include_dtl_button15,
                R.id.include_dtl_button30
        };
        // All four time buttons share this fragment as listener; onClick tells them apart by id.
        for (int id : idArray) {
            Button b = v.findViewById(id);
            b.setOnClickListener(this);
        }
        
        Button bHelp = v.findViewById(R.id.dialog_buttonHelp);
        bHelp.setOnClickListener(this);
        
        // ================ построим диалог
        Bundle param = getArguments();
        // Taken from the arguments here; on recreation the saved-state value below replaces it.
        prizeKey = param.getString(DIALOG_PARAM1);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The positive button gets a null listener here. Its real click handler is attached on
        // resume, after the dialog exists.
        builder.setTitle(param.getString("com.lorleza.timeboss.commonUI.title")).setView(v)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sendResult(Activity.RESULT_CANCELED);
                    }
                });
        
        // Only the first creation reads the store. After recreation just the key, minutes and date
        // are restored from the bundle, and the store is not read again.
        if (firstCreation) {
            UsageSection p = new UsageSection(prizeKey);
            p.load(AppHelper.configStore, false);
            // заполним поля значениями приза
            nameInput.setText(p.getRealName());
            // включен или нет
            enabledCheck.setChecked(p.enabled);
            timeRangeCheck.setChecked(p.timeRange);
            nonStopCheck.setChecked(p.nonStop);
            
            minutes = p.count;
            // The prize's lastUseTime becomes the displayed reset date.
            prizeDate = p.lastUseTime;
        } else {
            prizeKey = savedInstanceState.getString(DIALOG_PARAM1);
            minutes = savedInstanceState.getInt(DIALOG_PARAM2);
            prizeDate = (Date) savedInstanceState.getSerializable(DIALOG_PARAM3);
        }
        
        building = false;
        return builder.create();
    }
    
    boolean validateName() {
        String name = nameInput.getText().toString().trim();
        // The prize key is passed along with the trimmed name. On failure a long toast is shown,
        // and returning false keeps the dialog open.
        if (!MainApp.getInstance().getStatusManager().isNameValid(prizeKey, name)) {
            Toast.makeText(getActivity(), getString(R.string.CS_PRIZE_NAME_ERROR), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }
    
    @Override
    public void onClick(View v) {
        if (v instanceof Button) {
            // Example: with 1430 minutes, +30 gives 1460, which setMinutes clamps to 1440.
            int added = 0;
            final int id = v.getId();
            switch (id) {
                case R.id.include_dtl_button5:
                    added = 5;
                    break;
                case R.id.include_dtl_button15:
                    added = 15;
                    break;
                case R.id.include_dtl_button30:
                    added = 30;
                    break;
                // The zero button sets the count directly and returns, so nothing is added
                // afterwards.
                case R.id.include_dtl_button0:
                    setMinutes(0);
                    return;
                // Help opens a separate message dialog and leaves the minutes unchanged.
                case R.id.dialog_buttonHelp:
                    MessageDialog messageDialog = MessageDialog.newInstanceWithButtons(1,
                            MessageDialog.ButtonsType.Ok, getString(R.string.app_name_help),
                            getString(R.string.dialog_prize_comments), 0, "");
                    messageDialog.show(getActivity().getSupportFragmentManager(), "Help1");
                    return;
                default:
                    return;
            }
            
            int t = this.minutes + added;
            setMinutes(t);
        }
    }

    /* [ СЕРВИС ] ================================================================================ */
    /**
     * On Resume
     */
    @Override
    public void onResume() {
        super.onResume();
        
        // определим кнопку и переопределим обработчик
        AlertDialog alertDialog = (AlertDialog) getDialog();
        // getDialog can be null here. Replacing the positive button's click listener bypasses
        // AlertDialog's automatic dismiss, so a name that fails validation leaves the dialog open
        // for correction.
        if (alertDialog != null) {
            Button positiveButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (validateName()) {
                        sendResult(Activity.RESULT_OK);
                        // The dialog closes only after the data is saved and the listener has been
                        // told.
                        dismiss();
                    }
                }
            });
        }
        
        // Runs on every resume, so minutes and date restored from saved state are displayed.
        updateCountAndDate();
        updateDebugText();
        updateCommentsVisibility();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the key, minutes and reset date are saved here; onCreateDialog reads them back
        // under the same keys.
        outState.putString(DIALOG_PARAM1, prizeKey);
        outState.putInt(DIALOG_PARAM2, minutes);
        outState.putSerializable(DIALOG_PARAM3, prizeDate);
    }

}
