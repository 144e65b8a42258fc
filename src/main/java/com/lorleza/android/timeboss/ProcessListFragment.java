/*
 * Shows a scrolling list of AppInfo rows with add, delete and edit actions. onAttach sets hostType
 * from the host activity's class, and saved state restores it. loadItems then picks the source
 * list from MainApp and either builds the adapter or swaps its list and redraws. Each row's holder
 * keeps the bound AppInfo. Its buttons and long-press popup lead to handleMenuAction, which
 * validates and sends an add intent (COMMAND 1106), sends a delete intent (COMMAND 1107), or opens
 * an edit dialog. hostType decides the button icon, the popup items and the status line.
 */
package com.lorleza.android.timeboss;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.commonui.dialog.MessageDialog;
import app.commonui.dialog.PasswordDialogFragment;

import app.core.MainApp;
import app.core.MainBase;

import app.rules.Utils;

import app.ui.BaseFragment;

import suggest.AppInfo;

/**
 * Shows AppInfo items with add, delete and edit actions. Inside ProcessListActivity (hostType 0)
 * it reads MainApp.getOtherApps; with any other hostType it reads MainApp.getGroupApps.
 */
public class ProcessListFragment extends BaseFragment
{
    /**
     * Key under which hostType is written in onSaveInstanceState and read back in onCreateView.
     */
    private static final String BUNDLE_HOST_TYPE = "com.lorleza.android.timeboss.ProcessListFragment_1";

    private RecyclerView recyclerView;
    private ProcessAdapter adapter;
    /**
     * Stays -1 if the host is neither activity. loadItems then reads the group list, and the row
     * button acts as add.
     */
    private int hostType = -1;


    public static ProcessListFragment newInstance( )
    {
        Bundle args = new Bundle();

        ProcessListFragment fragment = new ProcessListFragment();
        fragment.setArguments( args );
        return fragment;
    }


    @Override
    public void onAttach( Context context )
    {
        super.onAttach( context );

        // The checks run in order and the first match wins, so a host that is a
        // ProcessListActivity always gets 0.
        if ( context instanceof ProcessListActivity ) {
            hostType = 0;
            return;
        }

        if ( context instanceof BWActivity ) {
            hostType = 1;
            return;
        }

        // The fragment still works after this log entry, with hostType left at -1.
        MainApp.getInstance().logMessage( "ProcessListFragment.onAttach() invalid context Error", MainBase.errorLevel );
    }


    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        getArguments( );
    }


    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = inflater.inflate( R.layout.fragment_list, container, false );

        recyclerView = view.findViewById( R.id.fragment_list_recyclerView );

        LinearLayoutManager layoutManager = new LinearLayoutManager( getActivity() );
        recyclerView.setLayoutManager( layoutManager );
        // a view rebuilt for this same fragment gets the adapter it already has (none at first)
        recyclerView.setAdapter( adapter );

        registerForContextMenu( recyclerView );

        // restore state
        if ( savedInstanceState != null ) {

            // The saved value replaces the one onAttach just set from the host class.
            hostType = savedInstanceState.getInt( BUNDLE_HOST_TYPE );
        }

        // loadItems needs recyclerView, so it can only run after the view has been found above.
        loadItems( );

        return view;
    }


    public void loadItems( )
    {
        // memory table
        List<AppInfo> itemsCache = ( hostType == 0 ? MainApp.getInstance().getOtherApps() : MainApp.getInstance().getGroupApps() ).getItems();

        // The first call builds the adapter. Later calls keep the same adapter, swap its list and
        // redraw every row, because no per-item change is tracked.
        if ( adapter == null ) {
            adapter = new ProcessAdapter( itemsCache, getContext() );
            recyclerView.setAdapter( adapter );
        }
        else
        {
            adapter.setItems( itemsCache );
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onResume( )
    {
        super.onResume( );

        // This call also runs right after onCreateView on first display, so the list is read twice
        // then. On later resumes it picks up changes made elsewhere.
        loadItems( );
    }


    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        outState.putInt( BUNDLE_HOST_TYPE, hostType );
    }


    private class ProcessAdapter extends RecyclerView.Adapter<ProcessViewHolder>
    {
        /**
         * Replaced by setItems; callers must call notifyDataSetChanged afterwards, as loadItems
         * does.
         */
        private List<AppInfo> items;
        Context context;

        public ProcessAdapter( List<AppInfo> items, Context context )
        {
            this.items = items;
            this.context = context;
        }

        @Override
        public int getItemCount( )
        {
            return items.size( );
        }


        @Override
        public void onBindViewHolder(ProcessViewHolder holder, int position )
        {
            AppInfo aItem = items.get( position );
            holder.bind( aItem );
        }


        @Override
        public ProcessViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
        {
            // Rows inflate with the host activity's inflater, while the holder gets the context
            // stored when the adapter was built.
            LayoutInflater layoutInflater = LayoutInflater.from( ProcessListFragment.this.getActivity() );

            View view = layoutInflater.inflate( R.layout.list_item_process, parent, false );
            return new ProcessViewHolder( view, context );
        }


        public void setItems( List<AppInfo> items ) {
            this.items = items;
        }
    }


    /**
     * Class holds particularly line item
     * Get click events for one item
     */
    private class ProcessViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener,
            PopupMenu.OnMenuItemClickListener,
            PopupWindow.OnDismissListener
    {
        Context context;
        AppInfo item;

        private TextView debugText;
        private TextView infoText;
        private TextView nameText;
        private TextView statusText;
        private ImageView icon;
        Button menuButton;
        Button editButton;


        /**
         * The whole row gets both listeners. A long press opens the popup, while a plain tap
         * reaches onClick but matches neither button, so it does nothing.
         */
        public ProcessViewHolder( View view, Context context )
        {
            super( view );
            
            this.context = context;
            view.setOnClickListener( this );
            view.setOnLongClickListener( this );

            debugText = view.findViewById( R.id.listItemProcess_textViewDebug );
            nameText = view.findViewById( R.id.listItemProcess_textView1 );
            infoText = view.findViewById( R.id.listItemProcess_textView2 );
            statusText = view.findViewById( R.id.listItemProcess_textView3 );
            icon = view.findViewById( R.id.listItemProcess_imageView1 );

            int imageResource;

            // add/delete and edit buttons
            menuButton = view.findViewById( R.id.listItemProcess_buttonMenu );
            menuButton.setOnClickListener( this );
            editButton = view.findViewById( R.id.listItemProcess_buttonEdit );
            editButton.setOnClickListener( this );

            // The icon is fixed here when the holder is made. Only hostType 1 shows delete, which
            // matches onClick, where only hostType 1 maps the button to delete.
            if ( hostType == 1 )  {
                imageResource = R.drawable.ic_delete;
            }
            else {
                imageResource = R.drawable.ic_add_black;
            }
            menuButton.setCompoundDrawablesWithIntrinsicBounds( imageResource, 0, 0, 0 );
        }


        /**
         * Check that the app may be added, show a message otherwise
         */
        private boolean validateApp( String appName )
        {
            // Order of checks: if system settings are allowed, the settings app passes at once.
            // Otherwise any app passes that is neither a system app nor user-blocked. For example,
            // a system app that is not the settings app fails both and gets the dialog.
            if ( MainApp.getInstance().isSystemSettingsAllowed() ) {
                if ( MainApp.getInstance().getProcessBase().isSettingsApp( appName ) ) return true;
            }

            if ( MainApp.getInstance().getProcessBase().isSystemApp( appName ) == false &&
                    MainApp.getInstance().getProcessBase().isUserBlocked( appName ) == false ) return true;

            // Request code 101 with a single OK button. The method then returns false, so the
            // caller skips the add.
            MessageDialog aDialog = MessageDialog.newInstanceWithButtons( 101,
                    MessageDialog.ButtonsType.Ok,
                    ProcessListFragment.this.getString( R.string.app_name ),
                    ProcessListFragment.this.getString( R.string.processListFragment_invalidSystemApps ),
                    0, "" );

            aDialog.show( ProcessListFragment.this.getActivity().getSupportFragmentManager(), "ProcessList2" );

            return false;
        }


        /**
         * -----------------------------------------
         * Event click listener
         * -----------------------------------------
         */
        private void handleMenuAction( int actionId )
        {
            // Only add is validated; delete and edit act on the bound item without checks.
            switch ( actionId ) {
            case R.id.processListItemMenu_Add:
                if ( validateApp(item.getPackageName()) ) requestAdd( );
                break;
            case R.id.processListItemMenu_Delete:
                requestDelete( );
                break;
            // The edit dialog uses request code 116 and is filled with the item's package name and
            // key.
            case R.id.processListItemMenu_Edit:
                // pop up window to view/change GroupUrl
                PasswordDialogFragment.newInstanceSimple( 116,
                        ProcessListFragment.this.getString( R.string.CS_GroupUrlEdit ),
                        0,
                        ProcessListFragment.this.getString( R.string.CS_GroupUrlAddInfo ),
                        item.getPackageName(),
                        0,
                        item.key )
                        .show( ProcessListFragment.this.getActivity().getSupportFragmentManager(), "GroupUrl2" );
                break;
            }
        }


        void requestAdd( )
        {
            // The extra keys and command 1106 match what ProcessListActivity.handle reads to add
            // the package to its group. The label is sent too.
            Intent echoIntent = new Intent( );
            echoIntent.putExtra( "COMMAND", 1106 );
            echoIntent.putExtra( "com.lorleza.android.timeboss.ProcessListActivity_4", item.getPackageName( ) );
            echoIntent.putExtra( "com.lorleza.android.timeboss.ProcessListActivity_5", item.getLabel( ) );

            ProcessListFragment.this.sendToActivity( echoIntent );
        }


        public void bind( AppInfo appItem )
        {
            // The holder keeps the item because the click, popup and request methods all read this
            // field rather than taking it as an argument.
            item = appItem;

            debugText.setText( appItem.key );

            // The status line shows only in the process-list host, for an item that has a key and
            // is active. It names the item's current group.
            if ( hostType == 0 &&
                    Utils.isEmpty(item.key) == false &&
                    item.active ) {
                statusText.setText( ProcessListFragment.this.getString( R.string.CS_GroupNowIn ) + " " + item.groupNow );
                statusText.setVisibility( View.VISIBLE );
            } else {
                statusText.setText( "" );
                // INVISIBLE rather than GONE, so rows keep the same height with or without a
                // status.
                statusText.setVisibility( View.INVISIBLE );
            }

            nameText.setText( appItem.getLabel( ) );
            infoText.setText( appItem.getPackageName( ) );

            // Browsers get a fixed icon, and in the group editor the edit button (as in the popup
            // menu). Other apps load their icon from the rules and the edit button takes no space.
            if ( appItem.isBrowser( ) ) {
                icon.setImageResource( R.drawable.chrome_48 );

                editButton.setVisibility( hostType != 0 ? View.VISIBLE : View.GONE );
            }
            else {
                icon.setImageBitmap( MainApp.getInstance().getProcessBase().loadIcon( appItem ) );

                editButton.setVisibility( View.GONE );
            }
        }


        @Override
        public boolean onLongClick(View v )
        {
            // Returning true consumes the long press, so no plain click is delivered for it.
            showPopupMenu( v );
            return true;
        }


        public void showPopupMenu( View anchorView )
        {
            // The popup is inflated each time, and its items are then hidden by hostType. With
            // hostType 0 only add remains. Otherwise add is hidden, and edit shows only for a
            // browser item.
            PopupMenu popup = new PopupMenu( context, anchorView );

            popup.getMenuInflater( ).inflate( R.menu.menu_process_list_item, popup.getMenu( ) );

            if ( hostType == 0 ) {
                popup.getMenu().findItem( R.id.processListItemMenu_Delete ).setVisible( false );
                popup.getMenu().findItem( R.id.processListItemMenu_Edit ).setVisible( false );
            }
            else {
                popup.getMenu().findItem( R.id.processListItemMenu_Add ).setVisible( false );
                popup.getMenu().findItem( R.id.processListItemMenu_Edit ).setVisible( item.isBrowser() );
            }

            popup.setOnMenuItemClickListener( this );

            // The popup is shown through MenuPopupHelper instead of popup.show, so
            // setForceShowIcon can display the item icons. The cast relies on the appcompat
            // PopupMenu's menu being a MenuBuilder.
            MenuPopupHelper menuHelper = new MenuPopupHelper( context, ( MenuBuilder )popup.getMenu( ), anchorView );
            menuHelper.setForceShowIcon( true );
            menuHelper.setOnDismissListener( this );
            menuHelper.setGravity( Gravity.END );
            menuHelper.show( );
        }


        @Override
        public boolean onMenuItemClick(MenuItem item )
        {
            // The parameter hides the holder's item field, so only its id is used here;
            // handleMenuAction reads the field.
            int id = item.getItemId( );
            switch ( id )  {
            case R.id.processListItemMenu_Add:
            case R.id.processListItemMenu_Delete:
            case R.id.processListItemMenu_Edit:
                handleMenuAction( id );
                return true;

            default:
                return false;
            }
        }


        void requestDelete( )
        {
            // Command 1107 with the item's key, label and package name under the BWActivity keys.
            // This intent is sent unchecked, whatever the host.
            Intent echoIntent = new Intent( );
            echoIntent.putExtra( "COMMAND", 1107 );
            echoIntent.putExtra( "com.lorleza.android.timeboss.BWActivity_3", item.key );
            echoIntent.putExtra( "com.lorleza.android.timeboss.BWActivity_4", item.getLabel( ) );    // String processName
            echoIntent.putExtra( "com.lorleza.android.timeboss.BWActivity_5", item.getPackageName( ) ); // String url

            ProcessListFragment.this.sendToActivity( echoIntent );
        }
        

        /**
         * -----------------------------------------
         * Process click event
         * -----------------------------------------
         */
        @Override
        public void onClick(View v )
        {
            // The menu button maps to delete for hostType 1 and to add for any other value. A tap
            // on the rest of the row matches neither check.
            if ( v == menuButton ) handleMenuAction( hostType == 1 ? R.id.processListItemMenu_Delete : R.id.processListItemMenu_Add );
            if ( v == editButton ) handleMenuAction( R.id.processListItemMenu_Edit );
        }


        @Override
        public void onDismiss()
        {
        }
    }
}
