/*
 * Acts as the base warning screen: subclasses supply the buttons and the image, and this class
 * handles the clicks, the password and prize dialogs, and their results. A receiver is registered
 * in onResume and unregistered in onPause for the broadcast action that BroadcastSender sends.
 * When that broadcast carries command 1116, the activity runs onStopCommand and closes. Request
 * codes link the steps. Code 101 opens a password check that leads to MainActivity, and its return
 * (request 100) finishes this screen. Code 102 opens a password check that leads to
 * TodaysControlDialog (request 103), and an OK there saves and finishes. Code 104 applies a prize
 * code.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.commonui.dialog.PasswordDialogFragment;
import app.commonui.dialog.ResultListener;
import app.commonui.dialog.UiUtils;
import app.commonui.dialog.BaseDialog;
import app.core.MainApp;
import app.core.MainBase;
import app.rules.AppHelper;
import app.rules.EventType;
import com.lorleza.android.timeboss.MainActivity;
import com.lorleza.android.timeboss.R;

public class StopWarningBaseActivity extends AppCompatActivity implements View.OnClickListener, ResultListener {
    /**
     * onClick matches views by identity against these fields, so subclasses must assign them for
     * clicks to have any effect.
     */
    protected Button closeButton;
    protected Button mainButton;
    protected Button todaysControlButton;
    protected Button grantButton;
    protected ImageView warningImage;
    protected TextView statusText;
    protected String address = "";
    /**
     * ownerName is passed as the group name and ownerPhone as the group description to the
     * today's-control and prize dialogs.
     */
    protected String ownerName = "";
    protected String ownerId = "";
    protected String ownerPhone = "";
    protected String lastPrizeMinutes = "0";
    /**
     * This value is kept across re-creation through onSaveInstanceState and onCreate.
     */
    protected boolean buttonsLocked = false;
    /**
     * It is set just before leaving for a result or finishing, and cleared each time the activity
     * resumes.
     */
    protected boolean resultPending = false;
    protected int imageMode = 0;
    /**
     * The receiver is created in onCreate and registered only between onResume and onPause.
     */
    BroadcastReceiver commandReceiver;

    private void registerCommandReceiver() {
        IntentFilter intentFilter = new IntentFilter("com.lorleza.android.timeboss.broadcast");
        // RECEIVER_NOT_EXPORTED accepts only broadcasts from this app, which matches
        // BroadcastSender limiting its intent to the app's own package.
        ContextCompat.registerReceiver(this, this.commandReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterCommandReceiver() {
        // This must be paired with the registration in onResume. Unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        unregisterReceiver(this.commandReceiver);
    }

    private void updateWarningVisibility() {
        statusText.setVisibility(MainBase.getCommentsVisibility(this));
    }

    protected void prepareAnimation(boolean isWarning) {
        // The image starts at one tenth of its size and fully opaque, so the animator grows it
        // from there. isWarning is not used here and is left for overrides.
        warningImage.setScaleX(0.1f);
        warningImage.setScaleY(0.1f);
        warningImage.setAlpha(1.0f);
    }

    public void onWarningAnimationEnd(boolean isWarning) {
    }

    protected void onStopCommand() {
    }

    /**
     * onCreate resets this, so each new instance calls MainApp.isReady once.
     */
    private boolean appInitialized = false;


    protected boolean shouldUseLandscapeLayout() {
        // The landscape layout is used only when the is_landscape resource is true and the screen
        // is not large.
        return getResources().getBoolean(R.bool.is_landscape) && !UiUtils.isLargeScreen(this);
    }

    protected void initAppOnce() {
        if (!appInitialized) {
            MainApp.isReady(this);
            appInitialized = true;
        }
    }

    public void onBroadcastReceived(Context context, Intent intent) {
        int callingCommand = intent.getIntExtra("COMMAND", 0);
        // Every other command is ignored. The hook runs before finish so subclasses can act while
        // the activity is still alive.
        if (callingCommand == 1116) {
            onStopCommand();
            finish();
        }
    }

    protected void playWarningAnimation(final boolean isWarning) {
        prepareAnimation(isWarning);
        // The flag picks the warning animator or the terminating one, and the same flag is handed
        // to onWarningAnimationEnd.
        AnimatorSet animatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(this, isWarning ? R.animator.warnig : R.animator.terminating);
        animatorSet.setTarget(warningImage);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                onWarningAnimationEnd(isWarning);
            }
        });
        animatorSet.start();
    }

    void showTodaysControlDialog() {
        String title = getString(R.string.dialog_todays_control_title);
        String groupName = StopWarningBaseActivity.this.ownerName;
        String groupDescription = StopWarningBaseActivity.this.ownerPhone;
        // Request code 103 brings the dialog's result back to onResult, which reads the group
        // description back from getTextTag2 of the returned intent.
        TodaysControlDialog dialog = TodaysControlDialog.newInstance(103, title, groupName, groupDescription, 0, 0, groupName, groupDescription);
        dialog.show(getSupportFragmentManager(), "TodaysControl3");
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent intent) {
        // -1 means confirmed. A password accepted by checkPassword continues. Anything else only
        // shows an error toast.
        if ((requestCode == 101 || requestCode == 102) && resultCode == RESULT_OK && intent != null) {
            String password = PasswordDialogFragment.getReturnedText(intent);
            if (MainApp.getInstance().checkPassword(password)) {
                if (requestCode == 101) {
                    // The activity marks a result as pending and then waits for MainActivity.
                    // onActivityResult finishes this screen when request 100 returns.
                    resultPending = true;
                    startActivityForResult(MainActivity.createIntent(this), 100);
                } else {
                    showTodaysControlDialog();
                }
            } else {
                Toast.makeText(this, getString(R.string.CS_PASSWORD_ERROR), Toast.LENGTH_LONG).show();
            }
        }
        if (requestCode == 104 && resultCode == RESULT_OK && intent != null) {
            String groupName = BaseDialog.getTextTag(intent);
            String groupDescription = BaseDialog.getTextTag2(intent);
            String prizeCode = PasswordDialogFragment.getReturnedText(intent);
            // A negative return means the code was rejected. For example, a return of 30 is
            // formatted by formatHoursMinutes, logged as a Prize event and shown in a toast.
            int addedMinutes = MainApp.getInstance().applyPrizeCode(this, groupName, prizeCode);
            if (addedMinutes < 0) {
                Toast.makeText(this, getString(R.string.CS_PRIZE_ERROR), Toast.LENGTH_LONG).show();
            } else {
                String message = getString(R.string.CS_PRIZE_OK) + " " + getString(R.string.CS_PRIZE_ADDED_TIME) + " " + AppHelper.formatHoursMinutes(addedMinutes);
                MainApp.getInstance().sendEvent(EventType.Prize, message, AppHelper.groupLabel(groupDescription));
                Toast.makeText(this, getString(R.string.CS_PRIZE_OK) + "\n\n" + getString(R.string.CS_PRIZE_ADDED_TIME) + " " + AppHelper.formatHoursMinutes(addedMinutes), Toast.LENGTH_LONG).show();
                resultPending = true;
                finish();
            }
        }
        if (requestCode == 103 && resultCode == RESULT_OK && intent != null) {
            BaseDialog.getTextTag(intent);
            String groupDescription = BaseDialog.getTextTag2(intent);
            // The data is saved and the change is logged before the screen closes.
            MainApp.getInstance().saveAndNotify(this);
            MainApp.getInstance().sendEvent(EventType.Service, getString(R.string.CS_LOG_INFO1_TODAYS_TIME_LIMIT_CHANGED), AppHelper.groupLabel(groupDescription));
            resultPending = true;
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 100) {
            // Any result code from MainActivity closes this screen, including a cancel.
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        DialogFragment dialog;
        // Close needs no password. Every other button first opens a dialog that reports back to
        // onResult.
        if (view == closeButton) {
            finish();
            return;
        }
        if(view == mainButton) {
            dialog = PasswordDialogFragment.newInstanceSimple(101, MainApp.getInstance().getAppName(), 1, getString(R.string.password_info), "", 0, "");
            dialog.show(this.getSupportFragmentManager(), "Password2");
            return;
        }
        if (view == todaysControlButton) {
            dialog = PasswordDialogFragment.newInstanceSimple(102, getString(R.string.dialog_todays_control_title), 1, getString(R.string.password_info), "", 0, "");
            dialog.show(getSupportFragmentManager(), "Password3");
            return;
        }
        if (view == grantButton) {
            // ownerName and ownerPhone go in as text tags, and onResult reads them back for
            // request 104 as the group name and description.
            dialog = PasswordDialogFragment.newInstance(104, getString(R.string.dialog_get_prize_title), 0, getString(R.string.CS_PRIZE_INPUT_FOR_GROUP), "", 0, 0, this.ownerName, ownerPhone);
            dialog.show(getSupportFragmentManager(), "Grant1");
        }

    }



    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The receiver delegates to onBroadcastReceived so that subclasses can override how
        // commands are handled.
        commandReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StopWarningBaseActivity.this.onBroadcastReceived(context, intent);
            }
        };
        appInitialized=false;
        initAppOnce();
        imageMode = MainApp.getInstance().getPictureType();
        // buttonsLocked is restored only on re-creation. A fresh start keeps the default of false.
        if (bundle != null) {
            buttonsLocked = bundle.getBoolean("com.lorleza.android.timeboss.StopWarningBaseActivity_2");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterCommandReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        imageMode = MainApp.getInstance().getPictureType();
        // Coming back to the foreground clears any earlier pending flag before the receiver is
        // registered again.
        resultPending = false;
        updateWarningVisibility();
        registerCommandReceiver();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("com.lorleza.android.timeboss.StopWarningBaseActivity_2", buttonsLocked);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
