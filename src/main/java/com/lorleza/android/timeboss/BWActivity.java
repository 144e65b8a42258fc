package com.lorleza.android.timeboss;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import app.commonui.dialog.BaseDialog;
import app.commonui.dialog.PasswordDialogFragment;
import app.commonui.dialog.ResultHandler;
import app.commonui.dialog.ResultListener;
import app.commonui.dialog.SingleFragmentActivity;
import app.core.MainApp;
import app.rules.Rule;
import app.rules.Utils;
import app.ui.ForcedBreaksDialog;
import app.ui.ProcessDeleteDialog;

/**
 * Group editor: the apps and web addresses of one group (MainApp.getGroupApps), shown by
 * ProcessListFragment. Removing an app asks ProcessDeleteDialog where it goes (COMMAND 1107); a
 * web address row is edited through request 116. The menu adds apps (ProcessListActivity) and
 * opens the group's day limits and forced breaks.
 */
public class BWActivity extends SingleFragmentActivity
        implements ResultListener, ResultHandler
{
    private static final String P_groupName = "com.lorleza.android.timeboss.BWActivity_1";
    private static final String P_groupLabel = "com.lorleza.android.timeboss.BWActivity_2";
    // keys of the 1107 echo sent by ProcessListFragment.requestDelete
    private static final String P_itemKey = "com.lorleza.android.timeboss.BWActivity_3";
    private static final String P_itemLabel = "com.lorleza.android.timeboss.BWActivity_4";
    private static final String P_itemUrl = "com.lorleza.android.timeboss.BWActivity_5";
    private static final String P_fromMenu = "com.lorleza.android.timeboss.BWActivity_6";

    protected String groupName = "";
    protected String groupLabel = "";
    /**
     * Opened from the simple-mode drawer ("*Allowed*", "*Forbidden system apps*"): these groups
     * have no day limits or forced breaks of their own, so the menu offers only adding apps.
     */
    protected boolean fromMenu = false;


    public static Intent createIntent( Context packageContext, String groupName, String groupLabel )
    {
        Intent intent = new Intent( packageContext, BWActivity.class );
        intent.putExtra( P_groupName, groupName );
        intent.putExtra( P_groupLabel, groupLabel );
        return intent;
    }


    public static Intent createIntentFromMenu( Context packageContext, String sectionName, String description )
    {
        Intent intent = createIntent( packageContext, sectionName, description );
        intent.putExtra( P_fromMenu, true );
        return intent;
    }


    @Override
    protected Fragment createFragment( )
    {
        return ProcessListFragment.newInstance( );
    }


    /**
     * Reloads the group's items into MainApp.getGroupApps and shows them.
     */
    void refreshList( )
    {
        MainApp.getInstance().getGroupApps().populate( groupName );

        if ( fragment != null && fragment.getView() != null )
            ( (ProcessListFragment)fragment ).loadItems( );
    }


    private Rule findItemRule( String key )
    {
        Rule group = MainApp.getInstance().profile.findRule( groupName );
        if ( group == null || group.children == null ) return null;
        return group.children.findByName( key );
    }


    @Override
    public void handle( Intent data )
    {
        if ( data == null ) return;

        // delete request from ProcessListFragment: ask where the app goes
        if ( data.getIntExtra( "COMMAND", -1 ) == 1107 )
        {
            String key = data.getStringExtra( P_itemKey );
            String label = data.getStringExtra( P_itemLabel );
            String url = data.getStringExtra( P_itemUrl );

            ProcessDeleteDialog.newInstance( 1107, label, groupName, groupLabel,
                    MainApp.getInstance().profile.programBlackListActive, false, 0, 0, key, url )
                    .show( getSupportFragmentManager(), "ProcessDelete1" );
        }
    }


    @Override
    public void onResult( int requestCode, int resultCode, Intent data )
    {
        if ( data == null || resultCode != Activity.RESULT_OK ) return;

        // remove the app from the group: nowhere, or into the chosen group
        if ( requestCode == 1107 )
        {
            String key = BaseDialog.getTextTag( data );
            String url = BaseDialog.getTextTag2( data );
            String target = ProcessDeleteDialog.getResultText( data );

            if ( Utils.isEmpty( target ) ) {
                Rule rule = findItemRule( key );
                if ( rule != null ) {
                    MainApp.getInstance().profile.findRule( groupName ).children.items.remove( rule );
                    MainApp.getInstance().saveAndNotify( this );
                }
            }
            else {
                // applyTargetName moves the app's rule into that group, then saves and notifies
                String targetGroup = MainApp.getInstance().getCacheStore().getGroupSection( target );
                MainApp.getInstance().applyTargetName( this, url, targetGroup );
            }
            refreshList( );
        }

        // new web address of a browser row
        if ( requestCode == 116 )
        {
            String url = PasswordDialogFragment.getReturnedText( data );
            Rule rule = findItemRule( BaseDialog.getTextTag( data ) );
            if ( rule != null && !Utils.isEmpty( url ) ) {
                rule.setRealName( url );
                rule.urlInsteadExe = true;
                MainApp.getInstance().saveAndNotify( this );
                refreshList( );
            }
        }

        // forced breaks were written into the group's limits
        if ( requestCode == 120 )
        {
            MainApp.getInstance().saveAndNotify( this );
        }
    }


    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        groupName = getIntent().getStringExtra( P_groupName );
        groupLabel = getIntent().getStringExtra( P_groupLabel );
        fromMenu = getIntent().getBooleanExtra( P_fromMenu, false );

        // the group apps list must hold the group before the fragment builds its list
        MainApp.getInstance().getGroupApps().populate( groupName );

        super.onCreate( savedInstanceState );

        setTitle( groupLabel );
        commentsView.setText( getString( R.string.activity_bw_comments ) );
    }


    @Override
    public void onResume( )
    {
        super.onResume( );
        commentsView.setVisibility( MainApp.getInstance().getCurrentCommentsVisibility( ) );
        // the fragment resumes after this and shows the refilled list
        MainApp.getInstance().getGroupApps().populate( groupName );
    }


    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        getMenuInflater().inflate( R.menu.menu_bw_activity, menu );
        menu.findItem( R.id.bwActivityMenu_DayTimeLimits ).setVisible( !fromMenu );
        menu.findItem( R.id.bwActivityMenu_ForcedBreaks ).setVisible( !fromMenu );
        return true;
    }


    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch ( item.getItemId( ) ) {
            case R.id.bwActivityMenu_AddApps:
                startActivity( ProcessListActivity.createIntent( this, groupName, groupLabel ) );
                // while the service runs, ProcessListActivity opens a new editor when it closes
                if ( MainActivity.isServiceRunning( this ) )
                    finish( );
                return true;

            case R.id.bwActivityMenu_DayTimeLimits:
                startActivity( DayTimeLimitActivity.createIntent( this, groupName, groupLabel ) );
                return true;

            case R.id.bwActivityMenu_ForcedBreaks:
                ForcedBreaksDialog.newInstance( 120, getString( R.string.menu_bw_forced_breaks ),
                        groupName, groupLabel, 0, 0, groupName, groupLabel )
                        .show( getSupportFragmentManager(), "ForcedBreaks1" );
                return true;

            default:
                return super.onOptionsItemSelected( item );
        }
    }
}
