/*
 * Shows the black-list/white-list screen: a radio group picks the active mode, a recycler view
 * lists the cached groups, and a floating button adds a group. Every change follows the same path:
 * update the profile in MainApp, rebuild the cache through rebuildCache, save, then refreshList,
 * which rereads the cache into the adapter and updates the count and comment visibility. Dialog
 * results arrive in onResult, keyed by request code. The inherited updating flag stops the radio
 * group's listener from treating checks made by the code as user choices.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorleza.android.timeboss.BWActivity;
import com.lorleza.android.timeboss.R;

import java.util.List;

import app.commonui.dialog.MessageDialog;
import app.commonui.dialog.PasswordDialogFragment;
import app.commonui.dialog.BaseDialog;
import app.commonui.dialog.ResultListener;
import app.commonui.dialog.UiUtils;
import app.core.MainApp;
import app.rules.AppHelper;
import app.rules.Rule;
import app.rules.EventType;
import suggest.BwListItem;

/**
 * One instance serves as the listener for dialog results, for the help and add buttons, and for
 * the radio group.
 */
public class BwListFragment extends BaseFragment implements ResultListener, View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	private RecyclerView recyclerView;
	private FloatingActionButton fab;
	private GroupListAdapter adapter;
	private TextView groupsCountText;
	private RadioGroup radioGroup;
	private TextView commentsText;
	private TextView textView1;
	private TextView commentsText2;
	private TextView commentsText3;

	public BwListFragment() {
	}

	public static BwListFragment newInstance() {
		BwListFragment fragment = new BwListFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The null checks let this run safely before onCreateView has found the text views.
	 */
	private void updateVisibility() {
		int visible = MainApp.getInstance().getCurrentCommentsVisibility();

		if (commentsText != null) {
			// The main comment is hidden on small screens even when comments are shown
			int commentsVisibility = (visible == View.VISIBLE && !UiUtils.isLargeScreen(getActivity())) ? View.GONE : visible;
			commentsText.setVisibility(commentsVisibility);
		}

		if (textView1 != null) {
			textView1.setVisibility(visible);
		}

		if (commentsText2 != null) {
			commentsText2.setVisibility(visible);
		}

		if (commentsText3 != null) {
			commentsText3.setVisibility(visible);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 101 rebuilds the cache before refreshing, so the list shows data read after that
		// activity returned.
		if (requestCode == 101) {
			rebuildCache();
			refreshList();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flag stays set until the end of onCreateView, so the radio button checked while building the
		// view is not taken as a user choice in onCheckedChanged.
		updating = true;
		getArguments();
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_bw_list_activity, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_bw_list, container, false);

		groupsCountText = view.findViewById(R.id.fragment_bw_list_textViewGroupsCount);
		radioGroup = view.findViewById(R.id.fragment_bw_list_radioGroup1);
		// The listener is attached before syncRadioGroup checks a button, so that first check
		// reaches onCheckedChanged and is only ignored because updating is still true.
		radioGroup.setOnCheckedChangeListener(this);

		commentsText = view.findViewById(R.id.fragment_bw_list_textViewComments);
		textView1 = view.findViewById(R.id.fragment_bw_list_textView1);
		commentsText2 = view.findViewById(R.id.fragment_bw_list_textViewComments2);
		commentsText3 = view.findViewById(R.id.fragment_bw_list_textViewComments3);

		Button btn = view.findViewById(R.id.fragment_bw_list_buttonHelp);
		btn.setOnClickListener(this);

		fab = view.findViewById(R.id.fragment_bw_list_fab1);
		fab.setOnClickListener(this);

		recyclerView = view.findViewById(R.id.fragment_bw_list_recyclerView);

		final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		// a view rebuilt for this same fragment gets the adapter it already has (none at first)
		recyclerView.setAdapter(adapter);

		registerForContextMenu(recyclerView);

		// syncRadioGroup rebuilds the cache first, so refreshList reads fresh items.
		syncRadioGroup();
		refreshList();

		// Checks made after this point, for example by syncRadioGroup inside onResult, reach
		// onCheckedChanged when they change the selection; the value written back is the one just
		// read from the profile.
		updating = false;

		return view;
	}

	@Override
	public void onResult(int requestCode, int resultCode, Intent data) {

		// Request 100 is the add-group dialog opened by the floating button. A name rejected by
		// isCustomUserGroup only shows a toast. An accepted one is added as a group rule and
		// saved, the list is resynced, and then BWActivity is opened for the new group id with
		// request 102.
		if (requestCode == 100) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					String newGroupDefaultName = PasswordDialogFragment.getReturnedText(data);
					if (MainApp.getInstance().isCustomUserGroup(newGroupDefaultName)) {
						String newGroupId = MainApp.getInstance().profile.addGroupRule(newGroupDefaultName);
						MainApp.getInstance().saveAndNotify(getActivity());

						syncRadioGroup();
						refreshList();

						Intent i = BWActivity.createIntent(getActivity(), newGroupId, newGroupDefaultName);
						startActivityForResult(i, 102);
					} else {
						Toast.makeText(getActivity(), getString(R.string.CS_GROUP_NAME_ERROR), Toast.LENGTH_LONG).show();
					}
				}
			}
		}

		// Request 103 removes the group whose name comes back in the text tag; if no group in the
		// active list has that name, nothing changes and nothing is saved.
		if (requestCode == 103) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					String name = BaseDialog.getTextTag(data);

					Rule group = MainApp.getInstance().profile.getActiveList().findByName(name);

					if (group != null) {
						MainApp.getInstance().profile.getActiveList().items.remove(group);
						MainApp.getInstance().saveAndNotify(getActivity());

						syncRadioGroup();
						refreshList();
					}
				}
			}
		}

		// Request 111 saves the profile and logs a service event labelled from the second text
		// tag, then resyncs the radio group and list.
		if (requestCode == 111) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					BaseDialog.getTextTag(data);
					String groupDescription = BaseDialog.getTextTag2(data);

					MainApp.getInstance().saveAndNotify(getActivity());

					MainApp.getInstance().sendEvent(EventType.Service,
							getString(R.string.CS_LOG_INFO1_TODAYS_TIME_LIMIT_CHANGED),
							AppHelper.groupLabel(groupDescription));

					syncRadioGroup();
					refreshList();
				}
			}
		}
	}

	/**
	 * No item is handled here; every selection goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Ignores checks made while the view is built.
		if (updating)
			return;

		switch (checkedId) {
			case R.id.fragment_bw_list_radioButtonBL:
			case R.id.fragment_bw_list_radioButtonWL:
				// The BL button sets programBlackListActive to true and WL sets it to false. The
				// cache is rebuilt from the new flag before the list is refreshed and the profile
				// saved; any other id does nothing.
				MainApp.getInstance().profile.programBlackListActive = (checkedId == R.id.fragment_bw_list_radioButtonBL);

				rebuildCache();
				refreshList();

				MainApp.getInstance().saveAndNotify(getActivity());
				break;
		}
	}

	@Override
	public void onClick(View view) {

		int id = view.getId();

		// The help text is three fixed paragraphs followed by the info for the checked mode: the
		// WL info when WL is checked, otherwise the BL info, which also covers no button checked.
		if (id == R.id.fragment_bw_list_buttonHelp) {
			int on = radioGroup.getCheckedRadioButtonId();
			int infoResId = R.string.fragment_bw_list_info_bl;
			if (on == R.id.fragment_bw_list_radioButtonWL)
				infoResId = R.string.fragment_bw_list_info_wl;

			String comm1 = getString(R.string.fragment_bw_list_info1) + "\n\n";

			String comm2 = getString(R.string.fragment_bw_list_radio_button_bl) + " - " +
					getString(R.string.fragment_bw_list_radio_button_bl_info) + "\n\n";

			String comm3 = getString(R.string.fragment_bw_list_radio_button_wl) + " - " +
					getString(R.string.fragment_bw_list_radio_button_wl_info) + "\n\n";

			String comm = comm1 + comm2 + comm3;

			MessageDialog d = MessageDialog.newInstanceWithButtons(1, MessageDialog.ButtonsType.Ok,
					getString(R.string.app_name_help),
					comm + getString(infoResId), 0, "");

			d.show(getActivity().getSupportFragmentManager(), "Help1");
		}

		if (id == R.id.fragment_bw_list_fab1) {

			// The dialog's result comes back through onResult with request code 100.
			PasswordDialogFragment d = PasswordDialogFragment.newInstanceSimple(100,
					getString(R.string.CS_ADD_GROUP), 0,
					getString(R.string.CS_GroupNameNew), "", 0, "");

			d.show(getActivity().getSupportFragmentManager(), "AddGroupName1");
		}
	}

	/**
	 * Rebuilds the cache, then checks the button that matches profile.programBlackListActive.
	 */
	void syncRadioGroup() {
		rebuildCache();

		int groupID;
		if (MainApp.getInstance().profile.programBlackListActive)
			groupID = R.id.fragment_bw_list_radioButtonBL;
		else
			groupID = R.id.fragment_bw_list_radioButtonWL;
		// check fires onCheckedChanged only when the selection actually changes.
		radioGroup.check(groupID);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshing on each resume picks up changes made while the fragment was in the
		// background.
		refreshList();
	}

	/**
	 * The rebuild is bracketed by command 1103 before and 1104 after; the finally block ensures
	 * 1104 is sent even if the rebuild throws.
	 */
	void rebuildCache() {
		try {
			sendCommand(true);
			MainApp.getInstance().getCacheStore().rebuild(false);
		} finally {
			sendCommand(false);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	void updateGroupCount() {
		int count = MainApp.getInstance().profile.getActiveList().items.size();
		// count is passed twice, once to choose the plural form and once as its format argument,
		// so a count of 1 selects the singular form with "1" filled in.
		String text = getResources().getQuantityString(R.plurals.numberOfGroups, count, count);
		groupsCountText.setText(text);
	}

	/**
	 * Needs an attached activity and a view already built. The first call creates the adapter and
	 * attaches it; later calls hand the new item list to the same adapter and refresh it.
	 */
	public void refreshList() {

		getActivity().setTitle(getString(R.string.title_bw_list));

		List<BwListItem> target = MainApp.getInstance().getCacheStore().getItems();

		if (adapter == null) {
			adapter = new GroupListAdapter(target, getActivity(), false);
			recyclerView.setAdapter(adapter);
		} else {
			adapter.setGroups(target);
			adapter.refresh();
		}

        updateGroupCount();

        updateVisibility();
	}

}
