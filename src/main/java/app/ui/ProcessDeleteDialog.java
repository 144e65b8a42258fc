/*
 * Builds an AlertDialog of radio options plus a spinner of process names, and hands the chosen
 * label to listener on OK. On Cancel it still reports back, but with no label. selectedType and
 * selectedIndex are the shared state. onCreateDialog seeds them from preferences on first
 * creation, or from saved state when the dialog is re-created. onClick updates them from the
 * radios, updateControls pulls them back onto a visible, enabled option and redraws the checks,
 * and onPause writes them to preferences. onCreateDialog has to run before onResume, because
 * updateControls uses the views and the adapter that onCreateDialog and populateSpinner set up.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.util.TreeSet;

import app.commonui.dialog.BaseDialog;
import app.core.MainApp;
import app.core.PreferenceHelper;
import app.rules.AppHelper;
import com.lorleza.android.timeboss.R;

/**
 * Dialog that picks one of several fixed labels, or a process name from the spinner, and hands it
 * back through listener. selectedType codes: 0 none, 1 first, 2 second, 3 third, 4 custom
 * (spinner), 5 second-with-lock.
 */
public class ProcessDeleteDialog extends BaseDialog implements View.OnClickListener {
    /**
     * updateControls reads this spinner's adapter count, so populateSpinner has to run before
     * updateControls.
     */
    Spinner spinnerProcess;
    RadioButton radioNone;
    RadioButton radioFirst;
    RadioButton radioSecond;
    RadioButton radioSecondWithLock;
    RadioButton radioThird;
    RadioButton radioCustom;
    /**
     * This is the key that populateSpinner passes to getProcessMap to list the process names.
     */
    String processKey = "";
    /**
     * Whichever fixed option has a label equal to this value is disabled in updateControls.
     */
    String protectedValue = "";
    int selectedType = 0;
    /**
     * This is a position in the sorted spinner list. A stored value can be past the end of the
     * list, and in that case updateControls selects position 0 instead.
     */
    int selectedIndex = 0;
    /**
     * When this is true, the spinner and the custom radio are hidden and the custom radio is
     * disabled.
     */
    boolean isReadOnly = false;
    /**
     * When this is true, only the first and second options are shown. When it is false, only the
     * second-with-lock and third options are shown.
     */
    boolean isTodayMode = true;

    /**
     * processKey goes under _1, protectedValue under _2, todayMode under _5 and readOnly under
     * _6. The tags go to buildArgsWithTags.
     */
    public static ProcessDeleteDialog newInstance(int requestId, String title, String processKey, String protectedValue, boolean todayMode, boolean readOnly, int tagInt, int tagInt2, String tagText, String tagText2) {
        Bundle bundle = BaseDialog.buildArgsWithTags(requestId, tagInt, tagInt2, tagText, tagText2);
        bundle.putString("com.lorleza.timeboss.commonUI.title", title);
        // Keys _3 and _4 are not set here. They carry selectedType and selectedIndex only through
        // saved instance state.
        bundle.putString("com.lorleza.android.timeboss.ProcessDeleteDialogFragment_1", processKey);
        bundle.putString("com.lorleza.android.timeboss.ProcessDeleteDialogFragment_2", protectedValue);
        bundle.putBoolean("com.lorleza.android.timeboss.ProcessDeleteDialogFragment_5", todayMode);
        bundle.putBoolean("com.lorleza.android.timeboss.ProcessDeleteDialogFragment_6", readOnly);
        ProcessDeleteDialog processDeleteDialog = new ProcessDeleteDialog();
        processDeleteDialog.setArguments(bundle);
        return processDeleteDialog;
    }

    /**
     * sendResult adds this extra only for RESULT_OK, so a cancelled result carries no label under
     * this key.
     */
    public static String getResultText(Intent intent) {
        return intent.getStringExtra("com.lorleza.timeboss.commonUI.text_return");
    }

    /**
     * The keys are sorted through a TreeSet, so a map keyed {"b","a"} shows a then b.
     * selectedIndex therefore refers to that sorted order, and if the map changes between openings
     * the same index can point to a different name.
     */
    void populateSpinner() {
        ArrayAdapter arrayAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        arrayAdapter.addAll(new TreeSet(MainApp.getInstance().getCacheStore().getProcessMap(processKey).keySet()));
        spinnerProcess.setAdapter(arrayAdapter);
    }

    /**
     * RESULT_OK comes from the positive button and RESULT_CANCELED from the negative one. Later
     * checks overwrite earlier ones. If radioNone is checked, the text stays empty.
     */
    void sendResult(int resultCode) {
        Intent data = buildResultIntent();
        if (resultCode == Activity.RESULT_OK) {
            String label = radioFirst.isChecked() ? AppHelper.limitedLabel : "";
            if (radioSecond.isChecked()) {
                label = AppHelper.forbiddenStatusLabel;
            }
            if (radioSecondWithLock.isChecked()) {
                label = AppHelper.forbiddenSystemAppsLabel;
            }
            if (radioThird.isChecked()) {
                label = AppHelper.allowedLabel;
            }
            if (radioCustom.isChecked()) {
                // Refreshing selectedIndex here means that onPause stores the exact position the
                // user confirmed.
                selectedIndex = spinnerProcess.getSelectedItemPosition();
                // The adapter is never empty at this point, because updateControls disables the
                // custom radio and clears choice 4 whenever the adapter count is 0.
                label = spinnerProcess.getAdapter().getItem(selectedIndex).toString();
            }
            data.putExtra("com.lorleza.timeboss.commonUI.text_return", label);
        }
        // listener is called for both buttons. On a cancel the intent goes out without the text
        // extra.
        listener.onResult(requestId, resultCode, data);
    }

    /**
     * Keeps selectedType pointing at a shown, enabled option. The option whose label equals
     * protectedValue is disabled, and if it was selected the choice falls back to 0 (none).
     */
    void updateControls() {
        if (isTodayMode) {
            radioFirst.setVisibility(View.VISIBLE);
            radioSecond.setVisibility(View.VISIBLE);
            radioSecondWithLock.setVisibility(View.GONE);
            radioThird.setVisibility(View.GONE);
            // a choice kept from the other mode is hidden here
            if (selectedType == 3 || selectedType == 5) {
                selectedType = 0;
            }
            // For example, if protectedValue equals limitedLabel, the first option is disabled. If
            // selectedType was 1 it becomes 0, and the redraw below checks radioNone.
            radioFirst.setEnabled(!protectedValue.equals(AppHelper.limitedLabel));
            if (!radioFirst.isEnabled() && selectedType == 1) {
                selectedType = 0;
            }
            radioSecond.setEnabled(!protectedValue.equals(AppHelper.forbiddenStatusLabel));
            if (!radioSecond.isEnabled() && selectedType == 2) {
                selectedType = 0;
            }
        } else {
            radioFirst.setVisibility(View.GONE);
            radioSecond.setVisibility(View.GONE);
            radioSecondWithLock.setVisibility(View.VISIBLE);
            radioThird.setVisibility(View.VISIBLE);
            if (selectedType == 1 || selectedType == 2) {
                selectedType = 0;
            }
            radioSecondWithLock.setEnabled(!protectedValue.equals(AppHelper.forbiddenSystemAppsLabel));
            if (!radioSecondWithLock.isEnabled() && selectedType == 5) {
                selectedType = 0;
            }
            radioThird.setEnabled(!protectedValue.equals(AppHelper.allowedLabel));
            if (!radioThird.isEnabled() && selectedType == 3) {
                selectedType = 0;
            }
        }
        // With no process names, or in read-only mode, the custom choice cannot be kept, so choice
        // 4 falls back to 0.
        if (spinnerProcess.getAdapter().getCount() == 0 || isReadOnly) {
            radioCustom.setEnabled(false);
            if (selectedType == 4) {
                selectedType = 0;
            }
        } else if (selectedIndex < spinnerProcess.getAdapter().getCount()) {
            spinnerProcess.setSelection(selectedIndex);
        } else {
            spinnerProcess.setSelection(0);
        }
        int visibility = isReadOnly ? View.GONE : View.VISIBLE;
        spinnerProcess.setVisibility(visibility);
        radioCustom.setVisibility(visibility);
        // Each check is rebuilt from selectedType, so the fallbacks above show up on screen
        // immediately.
        radioNone.setChecked(selectedType == 0);
        radioFirst.setChecked(selectedType == 1);
        radioSecond.setChecked(selectedType == 2);
        radioThird.setChecked(selectedType == 3);
        radioCustom.setChecked(selectedType == 4);
        radioSecondWithLock.setChecked(selectedType == 5);
        // The spinner can only be used while the custom radio is checked.
        spinnerProcess.setEnabled(radioCustom.isChecked());
    }

    @Override
    public void onClick(View view) {
        // These checks read the radio state after the click, and each one overwrites the value set
        // by the one before it.
        if(radioNone.isChecked()) selectedType = 0;
        if(radioFirst.isChecked()) selectedType = 1;
        if(radioSecond.isChecked()) selectedType = 2;
        if(radioThird.isChecked()) selectedType = 3;
        if(radioCustom.isChecked()) selectedType = 4;
        if(radioSecondWithLock.isChecked()) selectedType = 5;
        // the group picked in the spinner is kept, as updateControls selects selectedIndex
        if(radioCustom.isChecked()) selectedIndex = spinnerProcess.getSelectedItemPosition();
        // Running updateControls again applies the disabled-option fallbacks and the spinner
        // enablement to the new choice.
        updateControls();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // The return value of the base call is unused, so only its side effects matter. The dialog
        // that is actually shown is the one built below.
        super.onCreateDialog(bundle);
        View inflate = getActivity().getLayoutInflater().inflate(R.layout.dialog_delete_process, null);
        radioNone = inflate.findViewById(R.id.dialogDeleteProcess_radioButton0);
        radioFirst = inflate.findViewById(R.id.dialogDeleteProcess_radioButton1);
        radioSecond = inflate.findViewById(R.id.dialogDeleteProcess_radioButton2);
        radioSecondWithLock = inflate.findViewById(R.id.dialogDeleteProcess_radioButton2WL);
        radioThird = inflate.findViewById(R.id.dialogDeleteProcess_radioButton3);
        radioCustom = inflate.findViewById(R.id.dialogDeleteProcess_radioButton4);
        spinnerProcess = inflate.findViewById(R.id.dialogDeleteProcess_spinner1);
        // Every radio goes through onClick, which is the only path by which a tap reaches
        // selectedType.
        radioNone.setOnClickListener(this);
        radioFirst.setOnClickListener(this);
        radioSecond.setOnClickListener(this);
        radioSecondWithLock.setOnClickListener(this);
        radioThird.setOnClickListener(this);
        radioCustom.setOnClickListener(this);
        // These argument values can be replaced below by saved state when the dialog is
        // re-created.
        Bundle args = getArguments();
        processKey = args.getString("com.lorleza.android.timeboss.ProcessDeleteDialogFragment_1");
        protectedValue = args.getString("com.lorleza.android.timeboss.ProcessDeleteDialogFragment_2");
        isTodayMode = args.getBoolean("com.lorleza.android.timeboss.ProcessDeleteDialogFragment_5");
        isReadOnly = args.getBoolean("com.lorleza.android.timeboss.ProcessDeleteDialogFragment_6");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getString("com.lorleza.timeboss.commonUI.title")).setView(inflate).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                sendResult(Activity.RESULT_OK);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                sendResult(Activity.RESULT_CANCELED);
            }
        });
        // Reset first, so both branches below start from choice 0 and position 0 when a stored
        // value is missing.
        selectedType = 0;
        selectedIndex = 0;
        if (bundle == null) {
            // On a fresh creation the last choice that onPause stored is restored, so the dialog
            // reopens with the previous selection.
            selectedType = PreferenceHelper.getIntPref(getActivity(), "PDDF_Type", 0);
            selectedIndex = PreferenceHelper.getIntPref(getActivity(), "PDDF_Type2", 0);
        } else {
            // On re-creation the saved state takes priority over both the arguments and the
            // preferences.
            processKey = bundle.getString("com.lorleza.android.timeboss.ProcessDeleteDialogFragment_1");
            protectedValue = bundle.getString("com.lorleza.android.timeboss.ProcessDeleteDialogFragment_2");
            isTodayMode = bundle.getBoolean("com.lorleza.android.timeboss.ProcessDeleteDialogFragment_5");
            isReadOnly = bundle.getBoolean("com.lorleza.android.timeboss.ProcessDeleteDialogFragment_6");
            selectedType = bundle.getInt("com.lorleza.android.timeboss.ProcessDeleteDialogFragment_3");
            selectedIndex = bundle.getInt("com.lorleza.android.timeboss.ProcessDeleteDialogFragment_4");
        }
        // This runs after processKey has its final value, because populateSpinner reads
        // processKey. The controls themselves are drawn later, in onResume.
        populateSpinner();
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // By now the views exist and the spinner has its adapter, which updateControls needs.
        updateControls();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // These are the same keys that onCreateDialog reads back when its bundle is not null.
        bundle.putString("com.lorleza.android.timeboss.ProcessDeleteDialogFragment_1", processKey);
        bundle.putString("com.lorleza.android.timeboss.ProcessDeleteDialogFragment_2", protectedValue);
        bundle.putInt("com.lorleza.android.timeboss.ProcessDeleteDialogFragment_3", selectedType);
        bundle.putInt("com.lorleza.android.timeboss.ProcessDeleteDialogFragment_4", selectedIndex);
        bundle.putBoolean("com.lorleza.android.timeboss.ProcessDeleteDialogFragment_5", isTodayMode);
        bundle.putBoolean("com.lorleza.android.timeboss.ProcessDeleteDialogFragment_6", isReadOnly);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stored on every pause, including after a cancel; a group picked in the spinner is kept
        // for onResume.
        if (radioCustom.isChecked()) selectedIndex = spinnerProcess.getSelectedItemPosition();
        PreferenceHelper.putIntPref(getActivity(), "PDDF_Type", selectedType);
        PreferenceHelper.putIntPref(getActivity(), "PDDF_Type2", selectedIndex);
    }
}
