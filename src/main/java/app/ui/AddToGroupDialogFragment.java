/*
 * Shows a dialog of radio buttons and a group spinner for choosing where an application goes, then
 * reports the choice as a group label through BaseDialog's listener. newInstance puts the title
 * and basic-mode flag into the arguments. onCreateDialog inflates the views, restores selectedType
 * and selectedPosition from preferences on a fresh start or from saved state on recreation, and
 * calls updateSelection to fill the spinner and adjust the choice to the mode. onClick keeps
 * selectedType in step with the checked radio, and onConfirm turns the checked radio into a label
 * on the result intent. onSaveInstanceState and onStop both persist the choice.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import app.commonui.dialog.BaseDialog;
import app.core.MainApp;
import app.core.PreferenceHelper;
import app.rules.AppHelper;

import com.lorleza.android.timeboss.R;

import java.util.TreeSet;

/**
 * Dialog to choose the group an application is added to.
 */
public class AddToGroupDialogFragment extends BaseDialog implements View.OnClickListener
{
    /**
     * Keys for the saved-instance bundle; BASIC_MODE is also the key newInstance uses in the
     * arguments bundle.
     */
    private final static String SELECTED_TYPE = "com.lorleza.android.timeboss.AddToGroupDialogFragment_3";
    private final static String SELECTED_POSITION = "com.lorleza.android.timeboss.AddToGroupDialogFragment_4";
    private final static String BASIC_MODE = "com.lorleza.android.timeboss.AddToGroupDialogFragment_5";
    RadioButton radioFirst;
    RadioButton radioSecond;
    RadioButton radioWithLock;
    RadioButton radioThird;
    RadioButton radioFourth;
    Spinner groupSpinner;
    /*
     * 1: limited; 2: forbidden; 3: allowed; 4: existing group from the spinner; 5: forbidden (system apps)
     */
    int selectedType = 1;
    /**
     * Index into the sorted spinner names; it is only read back from the spinner when confirming
     * with the existing-group radio checked.
     */
    int selectedPosition = 0;
    /**
     * In basic mode only the limited and forbidden radios are shown; otherwise only the allowed
     * and system-app forbidden radios are shown.
     */
    boolean isBasicMode = true;

    /**
     * Title and mode travel in the arguments bundle; onCreateDialog reads them back.
     */
    public static AddToGroupDialogFragment newInstance(int callbackId, String title, boolean isBasicMode,
                                                       int tagIdFirst, int tagIdSecond, String param1, String param2)
    {
        // Starts from the base dialog's arguments, which hold the callback id, tags and params,
        // then adds the title and mode.
        Bundle b = buildArgsWithTags(callbackId, tagIdFirst, tagIdSecond, param1, param2);
        b.putString("com.lorleza.timeboss.commonUI.title", title);
        b.putBoolean(BASIC_MODE, isBasicMode);
        AddToGroupDialogFragment instance = new AddToGroupDialogFragment();
        instance.setArguments(b);
        return instance;
    }

    /**
     * Returns the label onConfirm stored, or null after Cancel, because that path never puts the
     * extra.
     */
    public static String getReturnedText(Intent data)
    {
        return data.getStringExtra("com.lorleza.timeboss.commonUI.text_return");
    }

    /**
     * Rebuilds the spinner from the cached group map, then moves selectedType to a choice the
     * current mode can show.
     */
    void updateSelection()
    {
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // TreeSet sorts the names and drops duplicates, so selectedPosition counts in sorted
        // order; for example, groups "b" and "a" appear as a, b, and position 1 is "b".
        TreeSet<CharSequence> names = new TreeSet<CharSequence>(MainApp.getInstance().getCacheStore().getGroupsMap("").keySet());
        adapter.addAll(names);
        groupSpinner.setAdapter(adapter);

        // With no groups, the existing-group radio is disabled and a saved type 4 falls back to 1,
        // which the mode check below may still move to 3.
        if (groupSpinner.getAdapter().getCount() == 0)
        {
            radioFourth.setEnabled(false);
            if (selectedType == 4)
            {
                // default
                selectedType = 1;
            }
        }
        else
        {
            // A saved position can exceed a list that has since shrunk; for example, position 5
            // with 3 groups selects index 0.
            if (selectedPosition < groupSpinner.getAdapter().getCount())
            {
                groupSpinner.setSelection(selectedPosition);
            }
            else
            {
                // default
                groupSpinner.setSelection(0);
            }
        }
        // Types 1 and 2 belong to basic mode, 3 and 5 to the other mode, and 4 to both; for
        // example, a saved 5 in basic mode becomes 1, and a saved 2 outside basic mode becomes 3.
        if (selectedType != 4)
        {
            if (isBasicMode)
            {
                if (selectedType > 2)
                {
                    // default
                    selectedType = 1;
                }
            }
            else if (selectedType < 3)
            {
                // default
                selectedType = 3;
            }
        }
        // Checks only the radio whose number equals selectedType.
        radioFirst.setChecked(selectedType == 1);
        radioSecond.setChecked(selectedType == 2);
        radioThird.setChecked(selectedType == 3);
        radioFourth.setChecked(selectedType == 4);
        radioWithLock.setChecked(selectedType == 5);

        // Must come after the setChecked calls, because the spinner's enabled state reads whether
        // radioFourth is checked.
        updateVisibility();
    }

    /**
     * Both buttons deliver a result intent; only the positive button adds the label extra.
     */
    void onConfirm(int whichButton)
    {
        Intent data = buildResultIntent();

        if (whichButton == DialogInterface.BUTTON_POSITIVE)
        {
            // Stays empty if no radio is checked.
            String groupName = "";
            // The checks are separate ifs, so the last checked radio in this order decides the
            // label, and radioFourth is tested last.
            if (radioFirst.isChecked())
            {
                groupName = AppHelper.limitedLabel;
            }
            if (radioSecond.isChecked())
            {
                groupName = AppHelper.forbiddenStatusLabel;
            }
            if (radioWithLock.isChecked())
            {
                groupName = AppHelper.forbiddenSystemAppsLabel;
            }
            if (radioThird.isChecked())
            {
                groupName = AppHelper.allowedLabel;
            }
            if (radioFourth.isChecked())
            {
                // Stores the spinner position so that onStop persists it for the next opening.
                selectedPosition = groupSpinner.getSelectedItemPosition();
                // Uses the chosen group's own name instead of one of the fixed labels above.
                groupName = groupSpinner.getAdapter().getItem(selectedPosition).toString();
            }
            data.putExtra("com.lorleza.timeboss.commonUI.text_return", groupName);
        }
        // listener and requestId are not declared in this class, so they come from BaseDialog.
        listener.onResult(requestId, whichButton, data);
    }

    /**
     * Only the existing-group radio enables the spinner; the mode-specific radios are shown or
     * hidden again on each call.
     */
    void updateVisibility()
    {
        boolean groupChosen = radioFourth.isChecked();

        groupSpinner.setEnabled(groupChosen);

        if (isBasicMode)
        {
            radioFirst.setVisibility(View.VISIBLE);
            radioSecond.setVisibility(View.VISIBLE);
            radioWithLock.setVisibility(View.GONE);
            radioThird.setVisibility(View.GONE);
        }
        else
        {
            radioFirst.setVisibility(View.GONE);
            radioSecond.setVisibility(View.GONE);
            radioWithLock.setVisibility(View.VISIBLE);
            radioThird.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirrors the checked radio into selectedType, which onSaveInstanceState and onStop save.
     */
    @Override
    public void onClick(View view)
    {
        if (radioFirst.isChecked())
        {
            selectedType = 1;
        }
        if (radioSecond.isChecked())
        {
            selectedType = 2;
        }
        if (radioThird.isChecked())
        {
            selectedType = 3;
        }
        if (radioFourth.isChecked())
        {
            selectedType = 4;
        }
        if (radioWithLock.isChecked())
        {
            selectedType = 5;
        }
        // Refreshes the spinner's enabled state after every radio tap.
        updateVisibility();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The base dialog returned here is not used; the AlertDialog built below is returned
        // instead.
        super.onCreateDialog(savedInstanceState);

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent, because setView on the builder attaches it.
        View v = inflater.inflate(R.layout.dialog_add_to_group, null);

        radioFirst = v.findViewById(R.id.dialogDeleteProcess_radioButton1);
        radioSecond = v.findViewById(R.id.dialogDeleteProcess_radioButton2);
        radioWithLock = v.findViewById(R.id.dialogDeleteProcess_radioButton2WL);
        radioThird = v.findViewById(R.id.dialogDeleteProcess_radioButton3);
        radioFourth = v.findViewById(R.id.dialogDeleteProcess_radioButton4);
        groupSpinner = v.findViewById(R.id.dialogDeleteProcess_spinner1);

        // All five radios share one listener, which works out selectedType from whichever radio is
        // checked.
        radioFirst.setOnClickListener(this);
        radioSecond.setOnClickListener(this);
        radioWithLock.setOnClickListener(this);
        radioThird.setOnClickListener(this);
        radioFourth.setOnClickListener(this);

        Bundle bundle = this.getArguments();
        // Must be read before updateSelection, because adjusting selectedType depends on the mode.
        isBasicMode = bundle.getBoolean(BASIC_MODE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(bundle.getString("com.lorleza.timeboss.commonUI.title")).setView(v).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                onConfirm(DialogInterface.BUTTON_POSITIVE);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                // Cancel reports 0 as the button code, so onConfirm sends the intent without a
                // label.
                onConfirm(0);
            }
        });

        // A fresh dialog starts from the choice onStop last saved; a recreated one uses its saved
        // state instead.
        if (savedInstanceState == null)
        {
            // Defaults of 1 and 0 apply until onStop has stored a value.
            selectedType = PreferenceHelper.getIntPref(getActivity(), "AGDF_Type", 1);

            selectedPosition = PreferenceHelper.getIntPref(getActivity(), "AGDF_Type2", 0);
        }
        else
        {
            // The saved mode overrides the value just read from the arguments.
            isBasicMode = savedInstanceState.getBoolean(BASIC_MODE);
            selectedType = savedInstanceState.getInt(SELECTED_TYPE);
            selectedPosition = savedInstanceState.getInt(SELECTED_POSITION);
        }

        // Needs the views, the mode and the restored selection set above.
        updateSelection();

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt(SELECTED_TYPE, selectedType);
        outState.putInt(SELECTED_POSITION, selectedPosition);
        outState.putBoolean(BASIC_MODE, isBasicMode);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Runs on every stop, whether the user confirmed or cancelled, so the next opening starts
        // from the last selection.
        PreferenceHelper.putIntPref(getActivity(), "AGDF_Type", selectedType);
        PreferenceHelper.putIntPref(getActivity(), "AGDF_Type2", selectedPosition);
    }
}
