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

/**
 * Base warning screen. Request 101 checks a password and then opens MainActivity (request 100),
 * 102 checks a password and then opens today's control (103), and 104 handles the prize input.
 */
public class StopWarningBaseActivity extends AppCompatActivity implements View.OnClickListener, ResultListener {
    protected Button closeButton;
    protected Button passwordButtonTwo;
    protected Button passwordButtonThree;
    protected Button grantButton;
    protected ImageView warningImage;
    protected TextView statusText;
    protected String passcode = "";
    protected String ownerName = "";
    protected String ownerId = "";
    protected String ownerPhone = "";
    protected String lastPrizeMinutes = "0";
    protected boolean stopWarningShown = false;
    protected boolean resultPending = false;
    protected int imageMode = 0;
    BroadcastReceiver commandReceiver;

    /**
     * Registered in onResume and unregistered in onPause; the two calls must stay paired.
     * Unregistering a receiver that isn't registered throws IllegalArgumentException.
     */
    private void registerCommandReceiver() {
        IntentFilter intentFilter = new IntentFilter("com.lorleza.android.timeboss.broadcast");
        ContextCompat.registerReceiver(this, this.commandReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterCommandReceiver() {
        unregisterReceiver(this.commandReceiver);
    }

    private void updateWarningVisibility() {
        statusText.setVisibility(MainBase.getCommentsVisibility(this));
    }

    /**
     * Starts the image at 10% scale and fully opaque, so the animator grows it from there. The
     * flag is ignored here.
     */
    protected void prepareAnimation(boolean z) {
        warningImage.setScaleX(0.1f);
        warningImage.setScaleY(0.1f);
        warningImage.setAlpha(1.0f);
    }

    public void onWarningAnimationEnd(boolean z) {
    }

    protected void onStopCommand() {
    }

    private boolean controlsShown = false;


    protected boolean shouldUseLandscapeLayout() {
        return getResources().getBoolean(R.bool.is_landscape) && !UiUtils.isLargeScreen(this);
    }

    /**
     * The flag makes MainApp.isReady run once per activity instance. onCreate resets it.
     */
    protected void showWarningIfNeeded() {
        if (!controlsShown) {
            MainApp.isReady(this);
            controlsShown = true;
        }
    }

    public void onBroadcastReceived(Context context, Intent intent) {
        int callingCommand = intent.getIntExtra("COMMAND", 0);
        // Command 1116 closes the screen after the onStopCommand hook. Other commands are ignored.
        if (callingCommand == 1116) {
            onStopCommand();
            finish();
        }
    }

    protected void playWarningAnimation(final boolean z) {
        prepareAnimation(z);
        // The flag chooses the warning or the terminating animator, and the same flag reaches
        // onWarningAnimationEnd.
        AnimatorSet animatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(this, z ? R.animator.warnig : R.animator.terminating);
        animatorSet.setTarget(warningImage);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                onWarningAnimationEnd(z);
            }
        });
        animatorSet.start();
    }

    void showTodaysControlDialog() {
        String string = getString(R.string.dialog_todays_control_title);
        String str = StopWarningBaseActivity.this.ownerName;
        String str2 = StopWarningBaseActivity.this.ownerPhone;
        // Request id 103 routes the dialog's result back to onResult.
        TodaysControlDialog newInstance = TodaysControlDialog.newInstance(103, string, str, str2, 0, 0, str, str2);
        newInstance.show(getSupportFragmentManager(), "TodaysControl3");
    }

    @Override
    public void onResult(int i, int i2, Intent intent) {
        // -1 means confirmed. A password accepted by checkPassword continues. Anything else only
        // shows an error toast.
        if ((i == 101 || i == 102) && i2 == -1 && intent != null) {
            String returnedText = PasswordDialogFragment.getReturnedText(intent);
            if (MainApp.getInstance().checkPassword(returnedText)) {
                if (i == 101) {
                    resultPending = true;
                    startActivityForResult(MainActivity.createIntent(this), 100);
                } else {
                    showTodaysControlDialog();
                }
            } else {
                Toast.makeText(this, getString(R.string.CS_PASSWORD_ERROR), Toast.LENGTH_LONG).show();
            }
        }
        if (i == 104 && i2 == -1 && intent != null) {
            String textTag = BaseDialog.getTextTag(intent);
            String textTag2 = BaseDialog.getTextTag2(intent);
            String returnedText2 = PasswordDialogFragment.getReturnedText(intent);
            // A negative return means failure. Otherwise the value is shown through
            // formatHoursMinutes.
            int addedMinutes = MainApp.getInstance().applyPrizeCode(this, textTag, returnedText2);
            if (addedMinutes < 0) {
                Toast.makeText(this, getString(R.string.CS_PRIZE_ERROR), Toast.LENGTH_LONG).show();
            } else {
                String str = getString(R.string.CS_PRIZE_OK) + " " + getString(R.string.CS_PRIZE_ADDED_TIME) + " " + AppHelper.formatHoursMinutes(addedMinutes);
                MainApp.getInstance().sendEvent(EventType.Prize, str, AppHelper.groupLabel(textTag2));
                Toast.makeText(this, getString(R.string.CS_PRIZE_OK) + "\n\n" + getString(R.string.CS_PRIZE_ADDED_TIME) + " " + AppHelper.formatHoursMinutes(addedMinutes), Toast.LENGTH_LONG).show();
                resultPending = true;
                finish();
            }
        }
        if (i == 103 && i2 == -1 && intent != null) {
            // Only the second tag is used; the first is read and discarded.
            BaseDialog.getTextTag(intent);
            String textTag3 = BaseDialog.getTextTag2(intent);
            MainApp.getInstance().saveAndNotify(this);
            MainApp.getInstance().sendEvent(EventType.Service, getString(R.string.CS_LOG_INFO1_TODAYS_TIME_LIMIT_CHANGED), AppHelper.groupLabel(textTag3));
            resultPending = true;
            finish();
        }
    }

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // Returning from MainActivity closes this screen whatever the result code.
        if (i == 100) {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        DialogFragment newInstanceSimple;
        int id = view.getId();
        // Dispatch is by view identity; id is unused.
        if (view == closeButton) {
            finish();
            return;
        }
        if(view == passwordButtonTwo) {
            newInstanceSimple = PasswordDialogFragment.newInstanceSimple(101, MainApp.getInstance().getAppName(), 1, getString(R.string.password_info), "", 0, "");
            newInstanceSimple.show(this.getSupportFragmentManager(), "Password2");
            return;
        }
        if (view == passwordButtonThree) {
            newInstanceSimple = PasswordDialogFragment.newInstanceSimple(102, getString(R.string.dialog_todays_control_title), 1, getString(R.string.password_info), "", 0, "");
            newInstanceSimple.show(getSupportFragmentManager(), "Password3");
            return;
        }
        if (view == grantButton) {
            newInstanceSimple = PasswordDialogFragment.newInstance(104, getString(R.string.dialog_get_prize_title), 0, getString(R.string.CS_PRIZE_INPUT_FOR_GROUP), "", 0, 0, this.ownerName, ownerPhone);
            newInstanceSimple.show(getSupportFragmentManager(), "Grant1");
        }

    }



    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        commandReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StopWarningBaseActivity.this.onBroadcastReceived(context, intent);
            }
        };
        controlsShown=false;
        showWarningIfNeeded();
        // Refreshed again in onResume.
        imageMode = MainApp.getInstance().getPictureType();
        // Restores the flag written in onSaveInstanceState.
        if (bundle != null) {
            stopWarningShown = bundle.getBoolean("com.lorleza.android.timeboss.StopWarningBaseActivity_2");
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
        // Cleared on every resume. onResult sets it again before finishing.
        resultPending = false;
        updateWarningVisibility();
        registerCommandReceiver();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("com.lorleza.android.timeboss.StopWarningBaseActivity_2", stopWarningShown);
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
