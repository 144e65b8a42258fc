/*
 * Chooses how a stop notice is launched and holds a picture-in-picture variant that hands over to
 * StopActivity. isPipAvailable returns false, so newIntent2 as written always yields
 * StopActivity's intent. When this activity does run, onCreate reads the same extras as
 * StopActivity, or its saved state, and asks to enter picture-in-picture. Once the system reports
 * that mode, onPictureInPictureModeChanged finishes it and starts StopActivity with the values it
 * holds.
 */
package com.lorleza.android.timeboss;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class StopPipActivity extends AppCompatActivity {

    private static final String AppTag = "StopPipActivity";

    /**
     * These strings must stay equal to StopActivity's keys. P_groupName, P_groupRealName and
     * P_groupLabel hold the group's section name, real name and label, which StopActivity keeps in
     * its owner fields.
     */
    private static String P_target = "com.lorleza.android.timeboss.StopActivity_1";
    private static String P_groupName = "com.lorleza.android.timeboss.StopActivity_10";
    private static String P_groupRealName = "com.lorleza.android.timeboss.StopActivity_11";
    private static String P_groupLabel = "com.lorleza.android.timeboss.StopActivity_12";
    private static String P_comments = "com.lorleza.android.timeboss.StopActivity_13";
    private static String P_stopMode = "com.lorleza.android.timeboss.StopActivity_16";
    private static String P_homePage = "com.lorleza.android.timeboss.StopActivity_17";
    private static String P_appName = "com.lorleza.android.timeboss.StopActivity_6";
    private static String P_restricted = "com.lorleza.android.timeboss.StopActivity_2";
    private static String P_timeout = "com.lorleza.android.timeboss.StopActivity_3";

    /**
     * This key belongs only to this activity. newIntent2 does not set it, so it reads as true by
     * default.
     */
    private static String P_startInPip = "com.lorleza.android.timeboss.StopPipActivity_1";

    // ---------------------------------------------------------------------------------------------

    String target;
    /**
     * Copies of the extras, kept only so they can be saved and passed on to StopActivity.
     */
    String groupName;
    String groupRealName;
    String groupLabel;
    String comments;
    String stopMode;
    String homeTarget;
    String appName;
    int timeoutMillis = 0;
    boolean restricted = false;

    /**
     * False when onCreate restores from saved state, and the saved values then override the
     * extras.
     */
    boolean firstLaunch = true;

    boolean startInPip = false;

    // ---------------------------------------------------------------------------------------------

    private void enterPipIfNeeded() {
        // The picture-in-picture calls exist from API 24 on. On older versions nothing happens and
        // the screen stays full size. The current mode is checked first so the request is made
        // only when not already in it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            boolean inPictureInPictureMode = isInPictureInPictureMode();
            Log.d(AppTag, "activatePip() isInPictureInPictureMode: " + inPictureInPictureMode);
            if (!inPictureInPictureMode) {
                enterPictureInPictureMode();
            }
        }
    }

    /**
     * Returns false regardless of ctx, which sends every stop through the StopActivity branch of
     * newIntent2.
     */
    private static boolean isPipAvailable(Context ctx) {
       return false;
    }

    public static Intent newIntent2(
            Context ctx,
            String internetAddress, String groupName, String groupRealName,
            String groupLabel, String appName, String comments,
            String stopMode,  String homeTarget,
            int progressBarTime_ms, boolean isForbidden) {

     // A forbidden stop always uses the full screen. For example, isForbidden true returns
     // StopActivity's intent without asking about picture-in-picture.
     if (isForbidden || !isPipAvailable(ctx)) {
        return StopActivity.createIntent(
                ctx,
                internetAddress, groupName, groupRealName, groupLabel,
                appName, comments, stopMode,
                homeTarget,
                progressBarTime_ms, isForbidden);
        }

            Log.d(AppTag, "newIntent()");

            // Carries the same extras as StopActivity.createIntent, with P_timeout holding
            // milliseconds. P_startInPip is not set.
            final Intent intent = new Intent(ctx, StopPipActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.putExtra(P_target, internetAddress);
            intent.putExtra(P_groupName, groupName);
            intent.putExtra(P_groupRealName, groupRealName);
            intent.putExtra(P_groupLabel, groupLabel);
            intent.putExtra(P_comments, comments);
            intent.putExtra(P_stopMode, stopMode);
            intent.putExtra(P_homePage, homeTarget);
            intent.putExtra(P_appName, appName);
            intent.putExtra(P_restricted, isForbidden);
            intent.putExtra(P_timeout, progressBarTime_ms);

            return intent;
        }

        /**
         * Passes timeoutMillis as the progress time and restricted as isForbidden, so StopActivity
         * takes its countdown and button lock from the same values this activity received.
         */
        private void startStopActivity(Context ctx){
            Log.d(AppTag, "startDefaultStopActivity()");

            Intent intt = StopActivity.createIntent(
                    ctx, target, groupName, groupRealName, groupLabel,
                    appName, comments, stopMode,
                    homeTarget,
                    timeoutMillis, restricted);

            ctx.startActivity(intt);

        }

        @Override
        protected void onCreate (Bundle savedInstanceState){
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_stop_pip);

            Intent intent = getIntent();
            target = intent.getStringExtra(P_target);
            groupName = intent.getStringExtra(P_groupName);
            groupRealName = intent.getStringExtra(P_groupRealName);
            groupLabel = intent.getStringExtra(P_groupLabel);
            comments = intent.getStringExtra(P_comments);
            stopMode = intent.getStringExtra(P_stopMode);
            homeTarget = intent.getStringExtra(P_homePage);

            appName = intent.getStringExtra(P_appName);
            restricted = intent.getBooleanExtra(P_restricted, false);
            timeoutMillis = intent.getIntExtra(P_timeout, timeoutMillis);

            // A missing extra defaults to true, so the activity attempts picture-in-picture unless
            // it is told otherwise.
            startInPip = intent.getBooleanExtra(P_startInPip, true);

            firstLaunch = (savedInstanceState == null);

            // Restore dynamic state
            if (!firstLaunch) {
                target = savedInstanceState.getString(P_target);
                groupName = savedInstanceState.getString(P_groupName);
                groupRealName = savedInstanceState.getString(P_groupRealName);
                groupLabel = savedInstanceState.getString(P_groupLabel);
                comments = savedInstanceState.getString(P_comments);
                stopMode = savedInstanceState.getString(P_stopMode);
                homeTarget = savedInstanceState.getString(P_homePage);

                appName = savedInstanceState.getString(P_appName);
                restricted = savedInstanceState.getBoolean(P_restricted);

                timeoutMillis = savedInstanceState.getInt(P_timeout);

                startInPip = savedInstanceState.getBoolean(P_startInPip, true);
            }

            // try to enter picture-in-picture
            Log.d(AppTag, "onCreate() mStartInPipMode: " + startInPip);
            if (startInPip){
                enterPipIfNeeded();
            }
        }

        // ---------------------------------------------------------------------------------------------
        // ---------------------------------------------------------------------------------------------


        @Override
        public void onDestroy () {
            super.onDestroy();
            Log.d(AppTag, "onDestroy()");
        }

        @Override
        public void onPictureInPictureModeChanged (boolean isInPictureInPictureMode, Configuration newConfig){
            Log.d(AppTag, "onPictureInPictureModeChanged: " + isInPictureInPictureMode);

        // Entering picture-in-picture triggers the switch: this activity finishes and StopActivity
        // opens with the held values. Leaving the mode does nothing here.
        if (isInPictureInPictureMode) {

            // replace this activity by the full StopActivity
            finish();
            startStopActivity(this);

        }
    }

        @Override
        protected void onRestart () {
            super.onRestart();
            Log.d(AppTag, "onRestart()");
        }

        @Override
        public void onSaveInstanceState (Bundle savedInstanceState){
            super.onSaveInstanceState(savedInstanceState);

            savedInstanceState.putString(P_target, target);
            savedInstanceState.putString(P_groupName, groupName);
            savedInstanceState.putString(P_groupRealName, groupRealName);
            savedInstanceState.putString(P_groupLabel, groupLabel);
            savedInstanceState.putString(P_comments, comments);
            savedInstanceState.putString(P_stopMode, stopMode);
            savedInstanceState.putString(P_homePage, homeTarget);
            savedInstanceState.putString(P_appName, appName);
            savedInstanceState.putBoolean(P_restricted, restricted);

            // startInPip is saved with the rest so a recreation keeps the same choice.
            savedInstanceState.putBoolean(P_startInPip, startInPip);
            savedInstanceState.putInt(P_timeout, timeoutMillis);
        }

        @Override
        public void onStart () {
            super.onStart();
            Log.d(AppTag, "onStart()");
        }

    }
