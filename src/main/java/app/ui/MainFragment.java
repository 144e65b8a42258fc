/*
 * Each resume rebuilds the page from MainApp: the title, the current user's name, the protection
 * text and button label, and the user spinner refilled from the reloaded user registry.
 * userSections runs parallel to the spinner's items, so a selected position maps straight to a
 * section name. Choosing another user stores it as current, reloads the profile and sends the
 * configuration to the service; the button flips the manual-stop flag and stops or starts the
 * service. Both handlers end in updateViews, so the page always shows the state just set.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorleza.android.timeboss.R;

import java.util.ArrayList;
import java.util.List;

import app.commonui.dialog.ResultListener;
import app.core.MainApp;
import suggest.RankedItem;

/**
 * Home page of the control panel: the current user and whether protection runs, a button that
 * starts or stops protection and a list that makes another user current.
 */
public class MainFragment extends BaseFragment implements ResultListener, View.OnClickListener,
        AdapterView.OnItemSelectedListener {

    private TextView userText;
    private TextView statusText;
    private Button protectionButton;
    private Spinner userSpinner;
    // Section names of the users, in the order of the spinner's items.
    private final List<String> userSections = new ArrayList<String>();

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        userText = view.findViewById(R.id.fragmentMain_textViewUser);
        statusText = view.findViewById(R.id.fragmentMain_textViewStatus);
        protectionButton = view.findViewById(R.id.fragmentMain_buttonProtection);
        protectionButton.setOnClickListener(this);
        userSpinner = view.findViewById(R.id.fragmentMain_spinnerUser);
        userSpinner.setOnItemSelectedListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateViews();
    }

    /**
     * Writes into the views found in onCreateView, so it may only run after that; onResume and the
     * two handlers all come later.
     */
    private void updateViews() {
        MainApp app = MainApp.getInstance();
        getActivity().setTitle(getString(R.string.title_control_panel));
        userText.setText(getString(R.string.fragment_main_user, app.profile.userName));

        // Running here means only that the manual-stop flag is off; nothing on this page asks the
        // service whether it really runs.
        boolean running = !app.isServiceStoppedManually();
        statusText.setText(running ? R.string.fragment_main_protection_on : R.string.fragment_main_protection_off);
        protectionButton.setText(running ? R.string.fragment_main_stop : R.string.fragment_main_start);

        // Reloading first means each refresh lists the registry's entries afresh.
        app.getUserRegistry().reload();
        userSections.clear();
        List<String> names = new ArrayList<String>();
        // Stays on the first item when no entry names the current profile; if several do, the last
        // wins. With entries A, B, C and B current, selected ends at 1.
        int selected = 0;
        for (RankedItem item : app.getUserRegistry().getEntries()) {
            if (app.isProfileNamed(item.entry.sectionName)) {
                selected = names.size();
            }
            userSections.add(item.entry.sectionName);
            names.add(item.entry.userName);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        userSpinner.setAdapter(adapter);
        // setSelection may trigger onItemSelected; that position holds the current profile, so the
        // handler returns early there.
        userSpinner.setSelection(selected);
    }

    // Starts or stops protection; the flag keeps the choice across restarts.
    @Override
    public void onClick(View v) {
        if (v == protectionButton) {
            MainApp app = MainApp.getInstance();
            // The flag is set to the current running state: if protection ran, the flag becomes
            // true (stopped by hand) and the service is stopped; otherwise it becomes false and
            // the service starts.
            boolean running = !app.isServiceStoppedManually();
            app.setServiceStoppedManually(running);
            if (running) {
                app.getStateManager().stopService();
            } else {
                app.getStateManager().startService();
            }
            updateViews();
        }
    }

    // Makes the chosen user current: the profile in force is reloaded and the service is told.
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A position outside userSections would map to no section name, so it is ignored.
        if (position < 0 || position >= userSections.size()) {
            return;
        }
        String sectionName = userSections.get(position);
        MainApp app = MainApp.getInstance();
        // Picking the user already in force, as the selection made by updateViews does, changes
        // nothing.
        if (app.isProfileNamed(sectionName)) {
            return;
        }
        // The profile is loaded only after the current user changes, and the configuration goes to
        // the service only after that load.
        app.setCurrentUser(sectionName);
        app.loadProfile();
        app.sendConfigToService(getActivity());
        updateViews();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    // This page opens no dialogs; results forwarded by the host are ignored.
    @Override
    public void onResult(int requestId, int resultCode, Intent data) {
    }
}
