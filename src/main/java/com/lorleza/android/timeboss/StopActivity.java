/*
 * Shows the full-screen stop notice for a time limit, a forbidden site or a forbidden app, and
 * reports it to the background service when the screen stops. createIntent packs the values into
 * extras. onCreate reads them, or the saved state on recreation, picks the texts and the GIF view,
 * and starts the picture through showStopPicture. onStart runs a one-second CountdownTask while
 * more than one second is left, and the animating and countingDown flags together drive
 * updateVisibility. onStop calls reportStop, which cancels the countdown and sends command 1006
 * with an ordered list of the stop details, skipping the first stop after a recreation.
 */
package com.lorleza.android.timeboss;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;
import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;

import app.commonui.dialog.MessageDialog;
import app.commonui.dialog.UiUtils;
import app.core.MainApp;
import app.core.MainBase;
import app.rules.AppHelper;
import app.rules.ContentFilter;
import app.rules.Utils;
import app.ui.ServiceController;
import app.ui.StopWarningBaseActivity;

public class StopActivity extends StopWarningBaseActivity {

    static private final String AppTag = "StopActivity";

    /**
     * Extra and saved-state keys. StopPipActivity repeats these exact strings, so any suffix
     * changed here must change there as well. The value under P_internetAddress is read into
     * address.
     */
    private static final String P_internetAddress = "com.lorleza.android.timeboss.StopActivity_1";
    private static final String P_restricted = "com.lorleza.android.timeboss.StopActivity_2";
    private static final String P_progressbarTime = "com.lorleza.android.timeboss.StopActivity_3";
    private static final String P_timeoutSeconds = "com.lorleza.android.timeboss.StopActivity_4";
    private static final String P_showAnimation = "com.lorleza.android.timeboss.StopActivity_5";
    private static final String P_timeoutMillis = "com.lorleza.android.timeboss.StopActivity_7";
    private static final String P_startTimeMillis = "com.lorleza.android.timeboss.StopActivity_8";
    private static final String P_resultPending = "com.lorleza.android.timeboss.StopActivity_9";
    private static final String P_appName = "com.lorleza.android.timeboss.StopActivity_6";
    private static final String P_ownerName = "com.lorleza.android.timeboss.StopActivity_10";
    private static final String P_ownerId = "com.lorleza.android.timeboss.StopActivity_11";
    private static final String P_ownerPhone = "com.lorleza.android.timeboss.StopActivity_12";
    private static final String P_comments = "com.lorleza.android.timeboss.StopActivity_13";
    private static final String P_animating = "com.lorleza.android.timeboss.StopActivity_14";
    private static final String P_countingDown = "com.lorleza.android.timeboss.StopActivity_15";
    private static final String P_stopMode = "com.lorleza.android.timeboss.StopActivity_16";
    private static final String P_homeTarget = "com.lorleza.android.timeboss.StopActivity_17";

    // ---------------------------------------------------------------------------------------------
    TextView primaryText;
    TextView secondaryText;
    TextView tertiaryText;
    TextView waitText;
    ConstraintLayout mainLayout;
    TextView progressLabel;
    TextView progressShadow;
    ProgressBar progressBar;
    Button homeButton;
    // ---------------------------------------------------------------------------------------------
    // handle into the gif animation view
    GifImageView gifView;
    // ---------------------------------------------------------------------------------------------
    int timeoutSeconds = 0;
    /**
     * When false, the picture methods hide the images and reset the views at once instead of
     * animating. On recreation it takes the saved value of animating, not its own earlier value.
     */
    boolean showAnimation = true;
    /**
     * Full countdown length from the intent, in milliseconds. reportStop measures elapsed time
     * against it, and divided by 1000 it is the progress bar's maximum.
     */
    int timeoutMillis = 0;
    /**
     * Set only on a fresh launch, so the elapsed time in reportStop spans recreations.
     */
    long startTimeMillis = 0;
    String comments = "";
    String stopMode;
    /**
     * The default is overwritten in onCreate by the intent extra, which is null when the caller
     * left it out.
     */
    String homeTarget = AppHelper.safeWebsiteUrl;
    /**
     * animating and countingDown together hide the texts and buttons in updateVisibility, and both
     * are saved and restored across recreation.
     */
    boolean animating = false;
    boolean countingDown = false;
    /**
     * True when onCreate had no saved state. reportStop treats false as "skip one report" and then
     * sets it back to true.
     */
    boolean freshLaunch = true;
    // ---------------------------------------------------------------------------------------------

    private class CountdownTask extends AsyncTask<Integer, Integer, Integer> {

        /**
         * Counts down on a worker thread. Each pass publishes the seconds left and then sleeps one
         * second, so an argument of 3 publishes 3, 2, 1 and ends after about three seconds.
         * cancel(true) from reportStop interrupts the sleep, the exception is swallowed and the
         * loop ends. The returned start count is not read by onPostExecute.
         */
        @Override
        protected Integer doInBackground(Integer... contDwnInterval) {
            int iCurrValue = 0;
            try {
                while (iCurrValue < contDwnInterval[0]) {
                    int secondsLeft = contDwnInterval[0] - iCurrValue;
                    publishProgress(secondsLeft);
                    Thread.sleep(1000);
                    iCurrValue++;
                    // Checked after the sleep, so a cancel that does not interrupt the thread
                    // still ends the loop within one second.
                    if (isCancelled())
                        break;
                }
            } catch (Exception e) {
            }
            return contDwnInterval[0];
        }

        /**
         * AsyncTask runs this on the UI thread, which is why it may touch the views directly.
         */
        @Override
        protected void onProgressUpdate(Integer... secondsLeft) {
            // The value is a count of seconds. Keeping it in timeoutSeconds lets
            // onStart and onSaveInstanceState carry on from what is left instead of the full
            // timeout.
            timeoutSeconds = secondsLeft[0];
            progressBar.setProgress(secondsLeft[0]);
            progressLabel.setText(secondsLeft[0].toString());
            progressShadow.setText(secondsLeft[0].toString());
        }

        /**
         * AsyncTask calls this only when the task was not cancelled. It hides the progress views
         * and clears countingDown so that updateVisibility can show the buttons again.
         */
        @Override
        protected void onPostExecute(Integer integer) {
            progressBar.setVisibility(View.INVISIBLE);
            progressLabel.setVisibility((View.INVISIBLE));
            progressShadow.setVisibility(View.INVISIBLE);
            waitText.setVisibility(View.INVISIBLE);
            countingDown = false;
            updateVisibility();
        }
    }

    /**
     * A new task is built in each onStart, since an AsyncTask can be executed only once.
     * reportStop cancels the current one.
     */
    CountdownTask ctTask;

    // ---------------------------------------------------------------------------------------------

    private void updateButtons() {
        // The grant button and the third password button need an owner name and an owner outside
        // the forbidden groups. When buttonsLocked is set, every button here is disabled, the
        // main password button included.
        boolean enabled = !MainApp.getInstance().isForbiddenGroup(ownerId) && !Utils.isEmpty(ownerName);
        if (buttonsLocked)
            enabled = false;
        UiUtils.setButtonEnabled(todaysControlButton, enabled);
        UiUtils.setButtonEnabled(grantButton, enabled);
        // The main button ignores the owner checks above and depends only on buttonsLocked.
        enabled = !buttonsLocked;
        UiUtils.setButtonEnabled(mainButton, enabled);
    }

    // ---------------------------------------------------------------------------------------------

    private void resetViews() {
        // Ends the picture phase: both image views are hidden and animating is cleared, so
        // updateVisibility brings back the texts and the buttons. Called when an animation ends
        // and when animation is switched off.
        if (gifView != null) gifView.setVisibility(View.INVISIBLE);
        if (warningImage != null) warningImage.setVisibility(View.INVISIBLE);
        animating = false;
        updateVisibility();
        initAppOnce();
    }

    // ---------------------------------------------------------------------------------------------

    private void showStaticImage() {
        // Static-picture path. It shows the stop bitmap in warningImage and plays the base class's
        // warning animation, or resets at once when showAnimation is off. If warningImage is null,
        // nothing changes and animating keeps its value.
        if (gifView != null) gifView.setVisibility(View.INVISIBLE);
        if (warningImage != null) {
            if (showAnimation) {
                animating = true;
                //------------------
                Bitmap bitmap = MainApp.getInstance().getStopPicture();
                warningImage.setImageBitmap(bitmap);
                warningImage.setVisibility(View.VISIBLE);
                playWarningAnimation(false);
            } else
                resetViews();
        }
    }

    // ---------------------------------------------------------------------------------------------

    private void showStopPicture() {
        // imageMode comes from the base class. 0 selects the GIF, and any other value selects the
        // static picture.
        if (imageMode == 0)
            startGifAnimation();
        else
            showStaticImage();
    }

    // ---------------------------------------------------------------------------------------------

    private void startGifAnimation() {

        // The static image is hidden first so only one picture can show, even when the method
        // returns early below.
        if (warningImage != null) warningImage.setVisibility(View.INVISIBLE);

        if (gifView == null) return;

        // The cast assumes the layout gives this view a GIF drawable. With no drawable, animating
        // and the visible texts stay as they were.
        GifDrawable drawable = (GifDrawable) gifView.getDrawable();
        if (drawable == null)
            return;

        if (showAnimation) {
            animating = true;
            gifView.setVisibility(View.VISIBLE);
            // The loop count comes from the app manager. The listener forwards each completion
            // report to onLoopCompleted, which hides the GIF.
            drawable.setLoopCount(MainApp.getInstance().getAppManager().getLoopCount());
            drawable.addAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationCompleted(int loopNumber) {
                    StopActivity.this.onLoopCompleted(loopNumber);
                }
            });

        } else {
            // When animation is off, a running drawable is stopped before its view is hidden.
            if (drawable.isRunning())
                drawable.stop();
            resetViews();
        }
    }

    // ---------------------------------------------------------------------------------------------

    private boolean isAnimating() {
        return animating;
    }

    // ---------------------------------------------------------------------------------------------

    private boolean isCountingDown() {
        return countingDown;
    }

    // ---------------------------------------------------------------------------------------------


    public static Intent createIntent(
            Context ctx,
            String internetAddress, String groupName, String groupRealName,
            String groupLabel, String appName, String comments,
            String stopMode,  String homeTarget,
            int progressBarTime_ms, boolean isForbidden) {

        // Packs the stop details under the P_ keys. groupName, groupRealName and groupLabel go to
        // the owner name, id and phone keys, isForbidden becomes buttonsLocked, and
        // progressBarTime_ms becomes timeoutMillis. StopPipActivity calls this with the same
        // argument order.
        Intent intent = new Intent(ctx, StopActivity.class);

        intent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK lets a caller that is not an activity, such as a service, start this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra(P_ownerName, groupName);
        intent.putExtra(P_ownerId, groupRealName);
        intent.putExtra(P_ownerPhone, groupLabel);
        intent.putExtra(P_comments, comments);

        intent.putExtra(P_appName, appName);
        intent.putExtra(P_internetAddress, internetAddress);

        intent.putExtra(P_homeTarget, homeTarget);
        intent.putExtra(P_stopMode, stopMode);

        intent.putExtra(P_restricted, isForbidden);

        intent.putExtra(P_progressbarTime, progressBarTime_ms);
        return intent;
    }

    // ---------------------------------------------------------------------------------------------

    private void updateVisibility() {
        // Visibility works in three tiers. The texts hide only while animating, the four action
        // buttons also hide while counting down, and the home button follows the rule below. For
        // example, during a countdown after the animation the texts show but the buttons stay
        // hidden.
        int visibility;

        if (isAnimating())
            visibility = View.INVISIBLE;
        else
            visibility = View.VISIBLE;

        primaryText.setVisibility(visibility);
        secondaryText.setVisibility(visibility);
        tertiaryText.setVisibility(visibility);

        if (isAnimating() || isCountingDown())
            visibility = View.INVISIBLE;
        else
            visibility = View.VISIBLE;

        mainButton.setVisibility(visibility);
        grantButton.setVisibility(visibility);
        closeButton.setVisibility(visibility);
        todaysControlButton.setVisibility(visibility);

        // The home button appears only for stopMode "2" or "3", and only after both the
        // animation and the countdown are over.
        if (!isAnimating() && !isCountingDown() && ("3".equals(stopMode) || "2".equals(stopMode)))
            visibility = View.VISIBLE;
        else
            visibility = View.INVISIBLE;

        homeButton.setVisibility(visibility);
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void onWarningAnimationEnd(boolean o) {
        // Both picture paths end through resetViews, so the texts and buttons come back once the
        // base class reports the warning animation finished.
        super.onWarningAnimationEnd(o);
        resetViews();
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onStopCommand() {
        super.onStopCommand();
    }

    // ---------------------------------------------------------------------------------------------
    // called by the GIF drawable's animation listener
    public void onLoopCompleted(int loopNumber) {
        // loopNumber is ignored: any completion report hides the GIF and restores the views.
        resetViews();
    }

    // ---------------------------------------------------------------------------------------------

    void reportStop() {

        // Cancelling stops the countdown thread, so it no longer publishes progress while the
        // screen is stopped.
        if (ctTask != null)
            ctTask.cancel(true);

        MainApp.getInstance().logInfo(AppTag + ".onStopInternal()" + " mSavedInstanceStateIsNull=" + freshLaunch);

        // An activity rebuilt from saved state skips the report on its first onStop and re-arms
        // the flag, so its next onStop does report.
        if (!freshLaunch) {
            freshLaunch = true;
            return;
        }

        // A locked screen sends nothing and never switches to the desktop.
        if (buttonsLocked)
            return;

        // Compares the time since the first launch with the full timeout. For example, start
        // 10,000 ms, timeout 5,000 ms and now 16,000 ms give 6,000 > 5,000, so the timeout counts
        // as expired. With a timeout of 0, any elapsed time counts as expired.
        boolean autoTimeOutExpired = System.currentTimeMillis() - startTimeMillis > timeoutMillis;

        if (autoTimeOutExpired) {
            // After the home button has set resultPending, the desktop is not brought up over the
            // page it opened.
            if (!resultPending)
                MainApp.getInstance().showDesktop();
        }

        // Entries are identified only by position: address, the pending flag as "1" or "0", owner
        // name, id, phone, comments, stopMode, homeTarget. Keep this order. Any of the strings
        // can be null when the extra was absent.
        List<String> stopInfo = new ArrayList<>(8);
        stopInfo.add(address);
        stopInfo.add(resultPending ? "1" : "0");
        stopInfo.add(ownerName);
        stopInfo.add(ownerId);
        stopInfo.add(ownerPhone);
        stopInfo.add(comments);
        stopInfo.add(stopMode);
        stopInfo.add(homeTarget);

        // The list is sent in every case that reaches this point, whether the timeout expired or
        // not.
        ServiceController.sendServiceCommandWithList(this, 1006, stopInfo);
    }

    // ---------------------------------------------------------------------------------------------
    // This is called with the result from startActivityForResult
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result for request code 100 closes this screen. Any other code is left to the base
        // class.
        if (requestCode == 100) {
            finish();
        }
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void onClick(View view) {
        // The base class sees every click first. The two checks below add the help dialog and the
        // home button.
        super.onClick(view);
        int idx = view.getId();
        if (idx == R.id.stopActivity_buttonHelp)
            MessageDialog.newInstanceWithButtons(
                    1,
                    MessageDialog.ButtonsType.Ok,
                    getString(R.string.app_name_parental_control_help),
                    getString(R.string.activity_stop_comments),
                    0, "")
                    .show(getSupportFragmentManager(), "Help1");
        if (idx == R.id.stopActivity_buttonHome) {
            // Set before the page opens, so reportStop sends "1" and skips the desktop. The saved
            // state carries the flag across recreation.
            resultPending = true;
            UiUtils.openUrlQuietly(this, ContentFilter.normalizeWildcard(homeTarget));
        }
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Intent values are read first, then replaced by saved state on recreation. address,
        // buttonsLocked and the app name always come from the intent.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stop);

        // Selects the GIF view at the end: 0 picks gifImageView1 and any other value picks
        // gifImageView2. It starts at 1, so modes "3" and "4" keep 1.
        int layout = 1;

        Intent intent = getIntent();
        address = intent.getStringExtra(P_internetAddress);

        ownerName = intent.getStringExtra(P_ownerName);
        ownerId = intent.getStringExtra(P_ownerId);
        ownerPhone = intent.getStringExtra(P_ownerPhone);
        comments = intent.getStringExtra(P_comments);

        stopMode = intent.getStringExtra(P_stopMode);
        homeTarget = intent.getStringExtra(P_homeTarget);

        buttonsLocked = intent.getBooleanExtra(P_restricted, false);

        // A missing extra keeps the default of 0, which means no countdown. The integer division
        // drops the remainder: 7500 ms gives 7 seconds, and 999 ms gives 0.
        timeoutMillis = intent.getIntExtra(P_progressbarTime, timeoutMillis);
        timeoutSeconds = timeoutMillis / 1000;

        freshLaunch = (savedInstanceState == null);

        // Restore dynamic state
        if (freshLaunch)
            startTimeMillis = System.currentTimeMillis();
        else {
            // The saved seconds left replace the full count, so the countdown resumes where it
            // stopped rather than restarting.
            timeoutSeconds = savedInstanceState.getInt(P_timeoutSeconds);
            showAnimation = savedInstanceState.getBoolean(P_showAnimation);
            timeoutMillis = savedInstanceState.getInt(P_timeoutMillis);
            startTimeMillis = savedInstanceState.getLong(P_startTimeMillis);
            resultPending = savedInstanceState.getBoolean(P_resultPending);
            //-------------------------------------------
            ownerName = savedInstanceState.getString(P_ownerName);
            ownerId = savedInstanceState.getString(P_ownerId);
            ownerPhone = savedInstanceState.getString(P_ownerPhone);
            comments = savedInstanceState.getString(P_comments);
            //----
            stopMode = savedInstanceState.getString(P_stopMode);
            //----------------
            animating = savedInstanceState.getBoolean(P_animating);
            countingDown = savedInstanceState.getBoolean(P_countingDown);
            //--------------
            homeTarget = savedInstanceState.getString((P_homeTarget));
        }

        primaryText = findViewById(R.id.stopActivity_textView1);
        secondaryText = findViewById(R.id.stopActivity_textView2);
        tertiaryText = findViewById(R.id.stopActivity_textView3);
        statusText = findViewById(R.id.stopActivity_textViewComments);
        waitText = findViewById(R.id.stopActivity_textViewWait);
        warningImage = findViewById(R.id.stopActivity_imageViewAni);

        mainButton = findViewById(R.id.stopActivity_buttonMain);
        mainButton.setOnClickListener(this);
        grantButton = findViewById(R.id.stopActivity_buttonGrant);
        grantButton.setOnClickListener(this);
        closeButton = findViewById(R.id.stopActivity_buttonClose);
        closeButton.setOnClickListener(this);
        todaysControlButton = findViewById(R.id.stopActivity_buttonTodaysControl);
        todaysControlButton.setOnClickListener(this);
        homeButton = findViewById(R.id.stopActivity_buttonHome);
        homeButton.setOnClickListener(this);

        Button b = findViewById(R.id.stopActivity_buttonHelp);
        b.setOnClickListener(this);

        mainLayout = findViewById(R.id.stopActivity_layoutMain);
        progressLabel = findViewById(R.id.stopActivity_textViewProgressBar);
        progressShadow = findViewById(R.id.stopActivity_textViewProgressBarShadow);
        progressBar = findViewById(R.id.stopActivity_progressBar1);
        // The maximum is the full timeout, while progress starts from the seconds left, so after
        // recreation the bar resumes part-way.
        progressBar.setMax(timeoutMillis / 1000);
        progressLabel.setText("");
        progressShadow.setText("");

        // set main text according to the type of violation
        MainApp.getInstance().logMessage(AppTag + ".OnCreate() 0", MainBase.terminateTag);

        // stopMode selects the message. "2" means a forbidden URL and "3" or "4" a forbidden
        // app. Anything else, null included, gives the time-limit text.
        if ("2".equals(stopMode)) { // forbidden url
            layout = 2;
            primaryText.setText(getString(R.string.CS_HINT_FORBIDDEN_CONTENT));
            secondaryText.setText(getString(R.string.activity_stop_close_url) + "\n" + AppHelper.getHost(address));
            tertiaryText.setText(comments);

        } else if ("3".equals(stopMode) || "4".equals(stopMode)) { // forbidden app
            primaryText.setText(getString(R.string.CS_HINT_FORBIDDEN_CONTENT));
            secondaryText.setText(getString(R.string.activity_stop_close_application) + "\n" + intent.getStringExtra(P_appName));
            tertiaryText.setText(comments);

        } else { //====================================================
            // normal time limit exceed
            layout = 0;
            String secondStr = "";
            String outputStr;

            // For a forbidden group with comments, the comments become the main text and are left
            // out of the second line below. Otherwise the main text is the stored preference text,
            // or the default string when none is stored.
            if (MainApp.getInstance().isForbiddenGroup(ownerId) && !Utils.isEmpty(comments)) {
                outputStr = comments;
                layout = 1;
            } else {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                outputStr = preferences.getString("Common_StopComments", getString(R.string.CS_DEFAULT_STOP_TEXT));
            }
            primaryText.setText(outputStr);

            // Empty comments leave secondStr empty, so the group line with ownerPhone appears only
            // when comments are present.
            if (!Utils.isEmpty(comments))
            {
                if (MainApp.getInstance().isForbiddenGroup(ownerId))
                    secondStr = getString(R.string.CS_Group) + " " + ownerPhone + "\n";
                else
                    secondStr = getString(R.string.CS_Group) + " " + ownerPhone + "\n" + comments + "\n";
            }


            // Within the time-limit branch, "1" means a website: the host of address is shown, or
            // nothing when address is empty. Any other mode shows the app name from the extra.
            if ("1".equals(stopMode)) { // website
                secondaryText.setText(secondStr + getString(R.string.activity_stop_close_url));
                if (Utils.isEmpty(address))
                    tertiaryText.setText("");
                else
                    tertiaryText.setText(AppHelper.getHost(address));
            } else {
                secondaryText.setText(secondStr + getString(R.string.activity_stop_close_application));
                tertiaryText.setText(intent.getStringExtra(P_appName));
            }
        }

        // Layout 2 (URL) and layout 1 (app, or a forbidden group with comments) use the second GIF
        // view. Only the plain time-limit text uses the first.
        gifView = findViewById(
                layout != 0 ?
                        R.id.stopActivity_gifImageView2 :
                        R.id.stopActivity_gifImageView1);

        MainApp.getInstance().logMessage(AppTag + ".OnCreate() 1", MainBase.terminateTag);

        // This must run after gifView is chosen, since the GIF path reads that view's drawable.
        showStopPicture();

        MainApp.getInstance().logMessage(AppTag + ".OnCreate() 2", MainBase.terminateTag);

    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void onPause() {
        super.onPause();
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void onResume() {
        super.onResume();

        // Recomputed on each resume so the views match the flags restored in onCreate or changed
        // by the animation and the countdown.
        updateVisibility();
        updateButtons();
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt(P_timeoutSeconds, timeoutSeconds);
        // isAnimating() is stored under the showAnimation key, so a recreated screen animates
        // again only if it was still animating when saved.
        savedInstanceState.putBoolean(P_showAnimation, isAnimating());
        savedInstanceState.putInt(P_timeoutMillis, timeoutMillis);
        savedInstanceState.putLong(P_startTimeMillis, startTimeMillis);
        savedInstanceState.putBoolean(P_resultPending, resultPending);
        //-------------------------------------------
        savedInstanceState.putString(P_ownerName, ownerName);
        savedInstanceState.putString(P_ownerId, ownerId);
        savedInstanceState.putString(P_ownerPhone, ownerPhone);
        savedInstanceState.putString(P_comments, comments);
        //----
        savedInstanceState.putBoolean(P_animating, animating);
        savedInstanceState.putBoolean(P_countingDown, countingDown);
        //----
        savedInstanceState.putString(P_stopMode, stopMode);
        //----------------
        savedInstanceState.putString(P_homeTarget, homeTarget);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A countdown needs more than one second left. A finished countdown leaves timeoutSeconds
        // at 1, so restarting the screen afterwards shows no countdown.
        if (timeoutSeconds > 1) {
            countingDown = true;
            progressBar.setVisibility(View.VISIBLE);
            progressLabel.setVisibility((View.VISIBLE));
            progressShadow.setVisibility(View.VISIBLE);
            waitText.setVisibility(View.VISIBLE);
            // The seconds left are passed as the task's single argument.
            ctTask = new CountdownTask();
            ctTask.execute(new Integer[]{timeoutSeconds});
        } else {
            countingDown = false;
            progressBar.setVisibility(View.INVISIBLE);
            progressLabel.setVisibility((View.INVISIBLE));
            progressShadow.setVisibility(View.INVISIBLE);
            waitText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Every onStop leads to reportStop, so leaving the screen by any route attempts the
        // report, subject to its checks.
        reportStop();
    }

}
