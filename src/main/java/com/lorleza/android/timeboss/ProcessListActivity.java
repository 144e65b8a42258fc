/*
 * Lists installed apps so the user can add them to a named group. The activity takes the group
 * name and label from its launch intent or saved state, and keeps a list mode in listType that is
 * restored from preferences and saved again in onStop. Each reload calls loadWithGroups on
 * MainApp's other-apps list and then has the hosted ProcessListFragment rebuild its rows from that
 * list. Rows send commands back as intents that handle reads: 1105 reloads, and 1106 adds a
 * package through applyTargetName. While the service runs, back and home lead to BWActivity for
 * the same group.
 */
package com.lorleza.android.timeboss;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.commonui.dialog.ResultHandler;
import app.commonui.dialog.ResultListener;
import app.commonui.dialog.SingleFragmentActivity;

import app.core.MainApp;
import app.core.PreferenceHelper;

import app.rules.Utils;

public class ProcessListActivity extends SingleFragmentActivity
        implements ResultListener, ResultHandler
{
    // 0 - all apps, 1 - apps only
    int listType = 1;

    /**
     * Both are set in onCreate from the intent or saved state, used to filter loadWithGroups and
     * applyTargetName, and passed on to BWActivity.
     */
    protected String groupName = "";
    protected String groupLabel = "";


    /**
     * The extra keys _1 and _2 must match the ones read in onCreate and written in
     * onSaveInstanceState. NO_HISTORY is added only while the service runs.
     */
    public static Intent createIntent( Context packageContext, String groupName, String groupLabel )
    {
        Intent intent = new Intent( packageContext, ProcessListActivity.class );
        intent.putExtra( "com.lorleza.android.timeboss.ProcessListActivity_1", groupName );
        intent.putExtra( "com.lorleza.android.timeboss.ProcessListActivity_2", groupLabel );

        // do not keep this activity in the history stack
        if ( MainActivity.isServiceRunning( packageContext ) )  {
            intent.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY );
        }

        return intent;
    }


    private void updateCommentsVisibility( )
    {
        // The visibility is read from MainApp on every header update, so onResume picks up a value
        // changed while this screen was hidden.
        int visibility = MainApp.getInstance().getCurrentCommentsVisibility( );
        commentsView.setVisibility( visibility );
    }


    @Override
    protected Fragment createFragment( )
    {
        return ProcessListFragment.newInstance( );
    }


    /**
     * Order matters here: the fragment reads the list that loadProcessList fills, so the reload
     * must come before refreshFragmentList or the rows would show the previous mode.
     */
    void refreshAll( )
    {
        updateHeader( );

        loadProcessList();
        refreshFragmentList( );
    }


    /**
     * Load list of applications from system
     */
    public void loadProcessList( )
    {
        // The load runs on the calling thread, and the finally block hides the bar again whether
        // loadWithGroups returns or throws.
        try {
            progressBar.setVisibility( View.VISIBLE );

            // listType 0 asks for every app; 1, or any other value, asks for apps only.
            boolean allApps = ( listType == 0 );

            // load items
            MainApp.getInstance().getOtherApps().loadWithGroups( groupName, allApps );
        }
        finally {
            progressBar.setVisibility( View.INVISIBLE );
        }
    }


    /**
     * Refresh fragment items from rules
     */
    void refreshFragmentList( )
    {
        // The fragment can still be null at this point; when present, the cast relies on
        // createFragment having built a ProcessListFragment.
        if ( fragment != null )
            ( (ProcessListFragment)fragment ).loadItems( );
    }


    /**
     * Update activity caption and hints
     */
    void updateHeader( )
    {
        setTitle( getString(R.string.title_process_list) );

        updateCommentsVisibility();
    }


    @Override
    public void onResult( int requestCode, int resultCode, Intent data )
    {
    }

    @Override
    public void handle( Intent data )
    {
        if ( data == null ) return;

        // A missing COMMAND extra gives -1, which the next check treats the same as a null intent.
        final int command = data.getIntExtra( "COMMAND", -1 );

        if ( command < 0 )  return;

        // refresh list
        if ( command == 1105 )
        {
            // Command 1105 only reloads; it carries no extras.
            loadProcessList();
            refreshFragmentList();
        }

        // add program/path to list
        if ( command == 1106 )
        {
            final String aUrl = data.getStringExtra( "com.lorleza.android.timeboss.ProcessListActivity_4" );
            final String aLabel = data.getStringExtra(  "com.lorleza.android.timeboss.ProcessListActivity_5" );

            // put into active groups
            final String aItem = MainApp.getInstance().applyTargetName( this, aUrl, groupName );

            // The list is reloaded only when applyTargetName returns a non-empty name. Both the
            // package name (_4) and the label (_5) come from ProcessListFragment.requestAdd.
            if ( !Utils.isEmpty( aItem ) ) {
                loadProcessList();
                refreshFragmentList();
            }
        }
    }


    @Override
    public void onBackPressed( )
    {
        // super finishes this activity first. While the service runs, BWActivity is then started
        // for the same group.
        super.onBackPressed( );

        if ( MainActivity.isServiceRunning(this) ) {
            startActivity( BWActivity.createIntent(this, groupName, groupLabel) );
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // Extras are read before super.onCreate, so groupName and groupLabel are already set while
        // the base class runs its own creation steps.
        groupName = getIntent().getStringExtra( "com.lorleza.android.timeboss.ProcessListActivity_1" );
        groupLabel = getIntent().getStringExtra( "com.lorleza.android.timeboss.ProcessListActivity_2" );

        super.onCreate( savedInstanceState );

        // On a fresh start the mode comes from preferences (default 1) and the list is loaded now.
        // After recreation the saved bundle wins and no load happens here.
        if ( savedInstanceState == null ) {
            // load items
            listType = PreferenceHelper.getIntPref( this, "Type", 1 );

            loadProcessList( );
        }
        else  {
            // These overwrite the intent values with the _1, _2 and _3 keys written in
            // onSaveInstanceState.
            groupName = savedInstanceState.getString( "com.lorleza.android.timeboss.ProcessListActivity_1" );
            groupLabel  = savedInstanceState.getString( "com.lorleza.android.timeboss.ProcessListActivity_2" );

            listType = savedInstanceState.getInt( "com.lorleza.android.timeboss.ProcessListActivity_3" );
        }

        // dynamic caption
        commentsView.setText( getString(R.string.activity_process_comments ) );
    }


    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.menu_process_list_activity, menu );
        return true;
    }


    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch ( item.getItemId( ))  {
            case android.R.id.home:
                // While the service runs, this opens BWActivity without finishing. Otherwise it
                // returns RESULT_CANCELED and closes.
                if ( MainActivity.isServiceRunning(this) ) {
                    // go main timeboss window
                    startActivity( BWActivity.createIntent(this, groupName, groupLabel) );
                } else {
                    // Only the no-service path reports RESULT_CANCELED.
                    setResult( Activity.RESULT_CANCELED );
                    finish( );
                }
                return true;

            // Both mode items only change listType and break to the shared refreshAll below. The
            // home case returns early and skips it.
            case R.id.processListActivityMenu_Apps:
                listType = 1;
                break;
            case R.id.processListActivityMenu_AllApps:
                listType = 0;
                break;

            default:
                return super.onOptionsItemSelected( item );
        }

        // reload form for the selected list type
        refreshAll( );
        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        super.onPrepareOptionsMenu( menu );

        // Exactly one of the two items is checked, matching the current listType, each time the
        // menu is prepared.
        menu.findItem( R.id.processListActivityMenu_AllApps ).setChecked( listType == 0 );
        menu.findItem( R.id.processListActivityMenu_Apps ).setChecked( listType == 1 );

        return true;
    }


    @Override
    public void onResume( )
    {
        super.onResume( );
        // Only the header is refreshed on resume; the list itself is reloaded by the fragment's
        // own onResume.
        updateHeader( );
    }


    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        outState.putString( "com.lorleza.android.timeboss.ProcessListActivity_1", groupName );
        outState.putString( "com.lorleza.android.timeboss.ProcessListActivity_2", groupLabel );
        outState.putInt( "com.lorleza.android.timeboss.ProcessListActivity_3", listType );
    }


    @Override
    public void onStop( )
    {
        super.onStop( );

        // The mode is stored under "Type" on every stop. That is the value onCreate reads on the
        // next fresh start.
        PreferenceHelper.putIntPref( this, "Type", listType );
    }
}
