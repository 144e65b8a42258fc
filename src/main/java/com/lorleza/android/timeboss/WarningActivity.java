/*
 * Shows a full-screen warning for a blocked application or website. createIntent packs the package
 * or address, group, message, titles, warning type and a lock flag into extras whose keys are
 * built from the class name, and onCreate reads them back with the same keys. onCreate then fills
 * three text views, attaches every button to onClick and sets the warning image. On each resume
 * the buttons are enabled or disabled by the lock flag and the image is hidden in landscape
 * layout. onSaveInstanceState keeps four strings, and onCreate restores comments, extra info and
 * group name from that bundle when the activity is re-created.
 */
package com.lorleza.android.timeboss;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import app.commonui.dialog.MessageDialog;
import app.commonui.dialog.UiUtils;
import app.core.MainApp;
import app.rules.AppHelper;
import app.rules.Utils;
import app.ui.StopWarningBaseActivity;

public class WarningActivity extends StopWarningBaseActivity {

    /**
     * Each key is the fully qualified class name plus a numeric suffix, so these extras are
     * unlikely to clash with keys used elsewhere; createIntent writes and onCreate reads the very
     * same constants.
     */
    private final static String PARAM_APPPACKAGE = WarningActivity.class.getName() + "_1";
    private final static String PARAM_BUTTONSLOCKED = WarningActivity.class.getName() + "_2";
    private final static String PARAM_GROUP = WarningActivity.class.getName() + "_3";
    private final static String PARAM_MESSAGE = WarningActivity.class.getName() + "_4";
    private final static String PARAM_APPTITLE = WarningActivity.class.getName() + "_6";
    private final static String PARAM_COMMENTS = WarningActivity.class.getName() + "_10";
    private final static String PARAM_EXTRA_INFO = WarningActivity.class.getName() + "_11";
    private final static String PARAM_EXTRA_GROUP_NAME = WarningActivity.class.getName() + "_12";
    private final static String PARAM_WARNINGTYPE = WarningActivity.class.getName() + "_13";

    TextView titleView;
    TextView messageView;
    TextView detailView;

    String comments;
    String extraInfo;
    String groupName;
    String warningType;

    /**
     * Only the today's control, grant and main buttons follow the lock flag; the close button is
     * not touched here. With buttonsLocked true all three are disabled.
     */
    private void updateButtonStates() {
        boolean enable = !buttonsLocked;

        UiUtils.setButtonEnabled(todaysControlButton, enable);
        UiUtils.setButtonEnabled(grantButton, enable);
        UiUtils.setButtonEnabled(mainButton, !buttonsLocked);
    }

    /**
     * imageMode 0 shows the bundled running drawable; any other value shows the bitmap held by
     * MainApp. The animation is started in both cases.
     */
    private void updateWarningImage() {
        if (imageMode == 0)
            warningImage.setImageResource(R.drawable.running);
        else {
            Bitmap bitmap = MainApp.getInstance().getWarningPicture();
            warningImage.setImageBitmap(bitmap);
        }

        playWarningAnimation(true);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the intent be started from a context that is not an Activity.
     */
    public static Intent createIntent(Context context, String appPackage, String Comments, String ExtraInfo,
                                      String ExtraGroupName, String appTitle, String message, String group,
                                      String warningType, boolean buttonsLocked) {
        Intent intent = new Intent(context, WarningActivity.class);

        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Only unlocked warnings clear the existing task and anything above the warning; a locked
        // warning is started without clearing.
        if (!buttonsLocked) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK); // 0x00008000
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // 0x04000000
        }

        intent.putExtra(PARAM_APPPACKAGE, appPackage);
        intent.putExtra(PARAM_COMMENTS, Comments);
        intent.putExtra(PARAM_EXTRA_INFO, ExtraInfo);
        intent.putExtra(PARAM_EXTRA_GROUP_NAME, ExtraGroupName);
        intent.putExtra(PARAM_APPTITLE, appTitle);
        intent.putExtra(PARAM_BUTTONSLOCKED, buttonsLocked);
        intent.putExtra(PARAM_GROUP, group);
        intent.putExtra(PARAM_MESSAGE, message);
        intent.putExtra(PARAM_WARNINGTYPE, warningType);

        return intent;
    }

    /**
     * GONE removes the image from layout entirely, so in landscape the text and buttons take its
     * space.
     */
    void updateImageVisibility() {
        warningImage.setVisibility(shouldUseLandscapeLayout() ? View.GONE : View.VISIBLE);
    }

    /**
     * The base class handles the shared buttons first; here only the help button is handled, with
     * a single OK dialog whose title is the help name and whose body is the warning comments text.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.warningActivity_buttonHelp) {
            MessageDialog dlg = MessageDialog.newInstanceWithButtons(1, MessageDialog.ButtonsType.Ok,
                    getString(R.string.app_name_parental_control_help), getString(R.string.activity_warning_comments), 0, "");
            dlg.show(getSupportFragmentManager(), "Help1");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warning);
        Intent intent = getIntent();

        MainApp.isReady(this);

        address = intent.getStringExtra(PARAM_APPPACKAGE);

        comments = intent.getStringExtra(PARAM_COMMENTS);
        extraInfo = intent.getStringExtra(PARAM_EXTRA_INFO);
        groupName = intent.getStringExtra(PARAM_EXTRA_GROUP_NAME);
        warningType = intent.getStringExtra(PARAM_WARNINGTYPE);

        // A missing lock extra counts as false, so the buttons start enabled.
        buttonsLocked = intent.getBooleanExtra(PARAM_BUTTONSLOCKED, false);

        // A non-null bundle means the activity is being re-created, and the saved comments, extra
        // info and group name replace the values just read from the intent.
        if (savedInstanceState != null) {
            comments = savedInstanceState.getString(PARAM_COMMENTS);
            extraInfo = savedInstanceState.getString(PARAM_EXTRA_INFO);
            groupName = savedInstanceState.getString(PARAM_EXTRA_GROUP_NAME);
            warningType = intent.getStringExtra(PARAM_WARNINGTYPE);
        }

        // The group's section name and label are what grant and today's control act on.
        ownerName = intent.getStringExtra(PARAM_GROUP);
        ownerPhone = groupName;

        titleView = findViewById(R.id.warningActivity_textView1);
        messageView = findViewById(R.id.warningActivity_textView2);
        detailView = findViewById(R.id.warningActivity_textView3);
        statusText = findViewById(R.id.warningActivity_textViewComments);

        mainButton = findViewById(R.id.warningActivity_buttonMain);
        mainButton.setOnClickListener(this);

        grantButton = findViewById(R.id.warningActivity_buttonGrant);
        grantButton.setOnClickListener(this);

        closeButton = findViewById(R.id.warningActivity_buttonClose);
        closeButton.setOnClickListener(this);

        todaysControlButton = findViewById(R.id.warningActivity_buttonTodaysControl);
        todaysControlButton.setOnClickListener(this);

        findViewById(R.id.warningActivity_buttonHelp).setOnClickListener(this);

        warningImage = findViewById(R.id.warningActivity_imageWarning);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The title comes from the stored "Common_WarningComments" preference and falls back to
        // the default warning text when that key is unset.
        titleView.setText(prefs.getString("Common_WarningComments", getString(R.string.CS_DEFAULT_WARNING_TEXT)));

        String message1 = intent.getStringExtra(PARAM_MESSAGE);
        // Only warningType "1" gets the web layout; any other value, null included, gets the
        // application layout. Calling equals on the literal keeps a null type from throwing.
        if ("1".equals(warningType)) {
            //web
            messageView.setText(message1 + "\n" + getString(R.string.CS_Group) + " "
                    + groupName + "\n" +
                    getString(R.string.activity_warning_url));
            // For web warnings, the address goes through AppHelper.getHost. Null or empty shows a
            // blank line.
            detailView.setText(Utils.isEmpty(address) ? "" : AppHelper.getHost(address));
        } else {
            // For applications the detail line shows the app title extra instead of the address.
            messageView.setText(message1 + "\n" + getString(R.string.CS_Group) + " "
                    + groupName + "\n" +
                    getString(R.string.activity_warning_application));
            detailView.setText(intent.getStringExtra(PARAM_APPTITLE));
        }

        // Runs last, after warningImage has been looked up.
        updateWarningImage();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both refreshes depend on state that can change while paused, the lock flag and the
        // current layout orientation, so they repeat on every resume.
        updateButtonStates();
        updateImageVisibility();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These four strings are what onCreate looks for in the bundle on re-creation.
        super.onSaveInstanceState(outState);
        outState.putString(PARAM_COMMENTS, comments);
        outState.putString(PARAM_EXTRA_INFO, extraInfo);
        outState.putString(PARAM_EXTRA_GROUP_NAME, groupName);
        outState.putString(PARAM_WARNINGTYPE, warningType);
    }

}
