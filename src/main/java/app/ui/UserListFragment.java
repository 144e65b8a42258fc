/*
 * Lists the user profiles from the user registry in a RecyclerView and lets the user add, rename
 * and delete them. Each row, bound by UserViewHolder, shows the section name, user name and
 * status, with edit and delete buttons and a long-press popup offering the same two actions.
 * Actions open dialogs under request codes 101 (rename), 102 (add) and 103 (delete confirmation).
 * Their results come back to onResult, which writes the config store, sends the config to the
 * service, reloads the registry and rebinds the list. refreshUsers creates the adapter on its
 * first call and afterwards swaps in the registry's current entries.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorleza.android.timeboss.R;

import java.util.List;

import app.commonui.dialog.BaseDialog;
import app.commonui.dialog.MessageDialog;
import app.commonui.dialog.PasswordDialogFragment;
import app.commonui.dialog.ResultListener;
import app.commonui.dialog.UiUtils;
import app.core.MainApp;
import app.rules.AppHelper;
import app.rules.UserProfile;
import suggest.RankedItem;
import androidx.fragment.app.DialogFragment;

/**
 * List of profiles
 */
public class UserListFragment extends BaseFragment implements ResultListener, View.OnClickListener
{
    private RecyclerView recyclerView;
    private UserAdapter adapter;
    private TextView userCountText;
    private FloatingActionButton addButton;
    private View divider;
    private TextView infoText;

    /**
     * Shows or hides the info text according to the comments setting and picks a matching top
     * margin for the divider: margin_top2 when the text is GONE, margin_top1 otherwise.
     */
    private void updateLayout() {
        int visibility = MainApp.getInstance().getCurrentCommentsVisibility();
        infoText.setVisibility(visibility);
        int marginId = (visibility == View.GONE) ?
                R.dimen.prize_and_user_list_margin_top2 : R.dimen.prize_and_user_list_margin_top1;
        ViewGroup.LayoutParams params = divider.getLayoutParams();
        // The margin is set only when the divider carries margin-capable layout params.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).topMargin = getResources().getDimensionPixelSize(marginId);
        }
    }

    /**
     * Row view holder. It receives its own taps, long presses and popup choices and routes them
     * all to handleMenuAction by id.
     */
    private class UserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener,
            PopupMenu.OnMenuItemClickListener {
        /**
         * The bound entry, set by bind and read by every action.
         */
        RankedItem user;
        Context context;
        private TextView debugText;
        private TextView nameText;
        private TextView statusText;
        Button editButton;
        Button deleteButton;

        public UserViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            debugText = itemView.findViewById(R.id.listItemUser_textViewDebug);
            nameText = itemView.findViewById(R.id.listItemUser_textView1);
            statusText = itemView.findViewById(R.id.listItemUser_textView2);
            editButton = itemView.findViewById(R.id.listItemUser_buttonEdit);
            editButton.setOnClickListener(this);
            deleteButton = itemView.findViewById(R.id.listItemUser_buttonDelete);
            deleteButton.setOnClickListener(this);
        }

        /**
         * Delete is disabled for a profile that isSomeone matches, when the registry holds fewer
         * than two entries, or for the current profile; otherwise it is enabled. Edit stays
         * enabled in every case.
         */
        private void updateButtons() {
            UserProfile p = user.entry;
            String sectionName = p.sectionName;
            String userName = p.userName;
            boolean enableDelete = true;

            boolean isBossProfile = AppHelper.isSomeone(sectionName);

            // do not allow to delete last user or own account
            boolean needsProtection = (isBossProfile)
                    || (MainApp.getInstance().getUserRegistry().getEntries().size() < 2)
                    || (MainApp.getInstance().isProfileNamed(sectionName));
            if (needsProtection) {
                enableDelete = false;
            }
            UiUtils.setButtonEnabled(deleteButton, enableDelete);
        }

        /**
         * Popup ids and button ids share cases, so the menu and the row buttons do the same thing.
         * Ids that match no case do nothing.
         */
        private void handleMenuAction(int aItemId) {
            DialogFragment f;
            //noinspection SwitchStatementWithoutDefaultBranch
            switch (aItemId) {
                case R.id.userListItemMenu_Edit:
                case R.id.listItemUser_buttonEdit:
                    String caption = UserListFragment.this.getString(R.string.CS_UserNameEdit);
                    String editCaption = UserListFragment.this.getString(R.string.CS_UserName);
                    String s1 = user.entry.userName;
                    // Rename uses request 101. The section name and the current user name travel
                    // as tags, which onResult reads back with getTextTag and getTextTag2.
                    f = PasswordDialogFragment.newInstance
                            (101, caption, 0, editCaption, s1, 0,
                                    0, user.entry.sectionName, s1);
                    f.show(UserListFragment.this.getActivity().getSupportFragmentManager(), "UserName2");
                    break;
                case R.id.userListItemMenu_Delete:
                case R.id.listItemUser_buttonDelete:
                    // Delete confirmation uses request 103 with OK and Cancel. The section name
                    // travels as the text tag that onResult reads to know which user to delete.
                    f = MessageDialog.newInstanceWithButtons(103, MessageDialog.ButtonsType.OkCancel,
                            UserListFragment.this.getString(R.string.app_name),
                            UserListFragment.this.getString(R.string.CS_DELETE_USER) + " " + user.entry.userName + "?", 0,
                            user.entry.sectionName);
                    f.show(UserListFragment.this.getActivity().getSupportFragmentManager(), "UserDelete2");
                    break;
            }
        }

        /**
         * The status line joins the parent and current labels, each with a leading space, and
         * trims once. Both labels give the parent label followed by the current label; neither
         * gives an empty line. Buttons are recomputed on every bind because the holder is reused
         * for other rows.
         */
        public void bind(RankedItem user) {
            this.user = user;
            debugText.setText(user.entry.sectionName);
            nameText.setText(this.user.entry.userName);
            String s = "";
            if(this.user.entry.boss)
                s += " " + UserListFragment.this.getString(R.string.CS_UserIsParent);
            if (MainApp.getInstance().isProfileNamed(this.user.entry.sectionName))
                s += " " + UserListFragment.this.getString(R.string.CS_UserIsCurrent);
            statusText.setText(s.trim());
            updateButtons();
        }

        /**
         * Shows the popup menu of the item.
         */
        public void showPopupMenu(View view) {
            // create the popup menu.
            PopupMenu popup = new PopupMenu(context, view);

            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.menu_user_list_item, popup.getMenu());

            // set a listener for menu clicks
            popup.setOnMenuItemClickListener(this);

            // show the popup menu
            MenuPopupHelper menuHelper = new MenuPopupHelper(context,
                    (MenuBuilder) popup.getMenu(), view);
            // MenuPopupHelper is used in place of popup.show(), so icons are forced visible and
            // the menu aligns to the end edge.
            menuHelper.setForceShowIcon(true);
            menuHelper.setGravity(Gravity.END);
            menuHelper.show();
        }

        @Override
        public void onClick(View v) {
            handleMenuAction(v.getId());
        }

        /**
         * Returning true consumes the long press, so no click follows it.
         */
        @Override
        public boolean onLongClick(View v) {
            showPopupMenu(v);
            return true;
        }

        /**
         * Only the edit and delete items are handled and return true; any other item returns
         * false.
         */
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.userListItemMenu_Edit:
                case R.id.userListItemMenu_Delete:
                    handleMenuAction(item.getItemId());
                    return true;
            }
            return false;
        }

    }

    /**
     * Holds the list it is given. setUsers only swaps the reference, so callers must notify
     * afterwards, as refreshUsers does.
     */
    private class UserAdapter extends RecyclerView.Adapter<UserViewHolder> {

        private List<RankedItem> users;
        Context context;

        public UserAdapter(List<RankedItem> aUsers, Context aContext) {
            users = aUsers;
            context = aContext;
        }

        public void setUsers(List<RankedItem> users2) {
            this.users = users2;
        }

        @Override
        public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows are inflated without being attached; the RecyclerView adds them itself.
            LayoutInflater layoutInflater = LayoutInflater.from(UserListFragment.this.getActivity());
            View view = layoutInflater.inflate(R.layout.list_item_user, parent, false);
            return new UserViewHolder(view, context);
        }

        @Override
        public void onBindViewHolder(UserViewHolder holder, int position) {
            RankedItem user = users.get(position);
            holder.bind(user);
        }

        @Override
        public int getItemCount() {
            return users.size();
        }
    }

    /**
     * Created with an empty argument bundle that nothing reads.
     */
    public static UserListFragment newInstance() {
        UserListFragment fragment = new UserListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // updating stays true from here until onCreateView has loaded and shown the list.
        this.updating = true;
        getArguments();
        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_user_list_activity, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // On the first creation the adapter is still null, so the refreshUsers call below creates
        // and attaches it.
        View v = inflater.inflate(R.layout.fragment_user_list, container, false);
        userCountText = v.findViewById(R.id.fragment_user_list_textViewUserCount);
        infoText = v.findViewById(R.id.fragment_user_list_textView1);
        divider = v.findViewById(R.id.fragment_user_list_devider1);
        Button helpButton = v.findViewById(R.id.fragment_user_list_buttonHelp);
        helpButton.setOnClickListener(this);
        addButton = v.findViewById(R.id.fragment_user_list_fab1);
        addButton.setOnClickListener(this);
        recyclerView = v.findViewById(R.id.fragment_user_list_recyclerView);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        // a view rebuilt for this same fragment gets the adapter it already has (none at first)
        recyclerView.setAdapter(adapter);
        registerForContextMenu(recyclerView);
        // The registry is reloaded before binding, so the list shows what the store holds now.
        reloadUsers();
        refreshUsers();
        this.updating = false;
        return v;
    }

    /**
     * Each block handles one request code, and only for an OK result that carries data. The codes
     * match the dialogs opened in onClick and handleMenuAction.
     */
    @Override
    public void onResult(int requestCode, int aButtonPressed, Intent data) {
        if (requestCode == 102 && (aButtonPressed == Activity.RESULT_OK) && (data != null)) {
            String newName = PasswordDialogFragment.getReturnedText(data);
            // When canAdd refuses the name, a toast shows the name error and nothing is written.
            boolean ok = MainApp.getInstance().getUserRegistry().canAdd("-1", newName);
            if (ok) {
                // Each new user gets a fresh section id from newUuid, with ProcessBase's
                // default forbidden and allowed apps.
                String section = AppHelper.newUuid();
                UserProfile.createUser(AppHelper.configStore, section, newName, "warning.mp3",
                        MainApp.getInstance().getProcessBase().getDefaultForbiddenApps(),
                        MainApp.getInstance().getProcessBase().getDefaultAllowedApps());
                // The service gets the new config before the list is reloaded and rebound.
                MainApp.getInstance().sendConfigToService(getActivity());
                reloadUsers();
                refreshUsers();
            } else {
                Toast.makeText(getActivity(), getString(R.string.CS_USER_NAME_ERROR), Toast.LENGTH_LONG).show();
            }
        }
        // Rename takes the section and old name from the tags set in handleMenuAction, and checks
        // canAdd against the user's own section.
        if (requestCode == 101 && (aButtonPressed == Activity.RESULT_OK) && (data != null)) {
            String newName = PasswordDialogFragment.getReturnedText(data);
            String section = BaseDialog.getTextTag(data);
            String oldName = BaseDialog.getTextTag2(data);
            boolean ok = MainApp.getInstance().getUserRegistry().canAdd(section, newName);
            if (ok) {
                UserProfile.assignUserName(AppHelper.configStore, section, newName, oldName, false);
                MainApp.getInstance().sendConfigToService(getActivity());
                reloadUsers();
                refreshUsers();
                if (MainApp.getInstance().isProfileNamed(section)) {
                    // the panel's own copy takes the name too, so its next save keeps it
                    MainApp.getInstance().profile.userName = newName;
                    // A running service also gets command 1108; when it is not running, nothing is
                    // sent.
                    if (ServiceController.isServiceRunning(getActivity()))
                        ServiceController.sendServiceCommand(getActivity(), 1108);
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.CS_USER_NAME_ERROR), Toast.LENGTH_LONG).show();
            }
        }
        // Delete does no name check; the delete button was already disabled for protected
        // profiles.
        if (requestCode == 103 && (aButtonPressed == Activity.RESULT_OK) && (data != null)) {
            String section = BaseDialog.getTextTag(data);
            UserProfile.deleteUser(AppHelper.configStore, section);
            // Every change sends the config to the service, then reloads settings from the store before
            // rebinding the list.
            MainApp.getInstance().sendConfigToService(getActivity());
            reloadUsers();
            refreshUsers();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Help shows the info message. The add button opens a name entry dialog with empty text
        // under request 102, which onResult handles.
        if(view.getId() == R.id.fragment_user_list_buttonHelp) {
            MessageDialog.newInstanceWithButtons(1, MessageDialog.ButtonsType.Ok,
                    getString(R.string.app_name_help), getString(R.string.fragment_user_list_info1), 0, "")
                    .show(getActivity().getSupportFragmentManager(), "Help1");
        }
        if(view.getId() == R.id.fragment_user_list_fab1) {
            PasswordDialogFragment.newInstanceSimple(102, getString(R.string.CS_UserNameNew), 0,
                    getString(R.string.CS_UserName),"", 0, "")
                    .show(getActivity().getSupportFragmentManager(), "UserName1");
        }
    }

    /**
     * The count serves as both the plural selector and the format argument. In English, 1 picks
     * the one form, and 3 picks the other form with 3 in the text.
     */
    void updateUserCount() {
        int count = MainApp.getInstance().getUserRegistry().getEntries().size();
        String text = getResources().getQuantityString(R.plurals.numberOfUsers, count, count);
        userCountText.setText(text);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds from loaded settings. Reloading happens only in onCreateView and after an add,
        // rename or delete.
        refreshUsers();
    }

    /**
     * reloadUsers only delegates to loadUsers.
     */
    void reloadUsers() {
        loadUsers();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * sendCommand(false) sits in finally, so it runs even when reload throws, and every
     * sendCommand(true) is paired with a false.
     */
    void loadUsers() {
        try {
            sendCommand(true);
            MainApp.getInstance().getUserRegistry().reload();
        } finally {
            sendCommand(false);
        }
    }

    /**
     * Binds the registry's current entries list. The first call creates the adapter and attaches
     * it; later calls swap the list and redraw every row.
     */
    public void refreshUsers() {
        getActivity().setTitle(getString(R.string.title_users));
        List<RankedItem> users = MainApp.getInstance().getUserRegistry().getEntries();
        if (adapter == null) {
            adapter = new UserAdapter(users, getContext());
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter.setUsers(users);
            adapter.notifyDataSetChanged();

        }
        // The count and layout follow the new list and the current comments setting.
        updateUserCount();
        updateLayout();
    }

}
