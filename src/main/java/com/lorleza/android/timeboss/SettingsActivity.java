/*
 * Builds the settings screen once in onCreate: the comments box and the warning and stop texts are
 * written to the default SharedPreferences on every change, with no separate save step. The four
 * buttons open the password, registration and about dialogs or the debug log screen. Dialog
 * answers come back through onResult, keyed by request id, and only confirmed answers that carry
 * data are acted on.
 */
package com.lorleza.android.timeboss;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.commonui.dialog.AboutDialog;
import app.commonui.dialog.PasswordEditDialogFragment;
import app.commonui.dialog.RegistrationDialogFragment;
import app.commonui.dialog.ResultListener;
import app.core.MainApp;
import app.core.MainBase;
import app.rules.LicenseKey;

/**
 * Settings of the control panel: the default preferences that the screens read (comments shown,
 * the warning and stop texts), the parent password, registration, about and the debug log.
 * Request id 101 is the password dialog, 102 registration, 103 about.
 */
public class SettingsActivity extends AppCompatActivity implements ResultListener, View.OnClickListener {

    private SharedPreferences preferences;
    private CheckBox commentsCheckBox;
    private EditText warningText;
    private EditText stopText;

    public static Intent createIntent(Context context) {
        return new Intent(context, SettingsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApp.isReady(this);
        setTitle(R.string.activity_settings_title);
        setContentView(R.layout.activity_settings);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        commentsCheckBox = findViewById(R.id.activitySettings_checkBoxComments);
        // The box starts from the visibility MainBase reports, and each toggle writes
        // Common_Comments.
        commentsCheckBox.setChecked(MainBase.getCommentsVisibility(this) == View.VISIBLE);
        commentsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply writes in the background, so toggling never waits on storage.
                preferences.edit().putBoolean("Common_Comments", isChecked).apply();
            }
        });

        warningText = findViewById(R.id.activitySettings_editTextWarning);
        // With no stored text, the default resource text fills the field.
        warningText.setText(preferences.getString("Common_WarningComments", getString(R.string.CS_DEFAULT_WARNING_TEXT)));
        // The watcher is attached only after setText, so filling in the stored or default text is
        // not written back; in the other order the default text would be saved as if typed.
        warningText.addTextChangedListener(new TextSaver("Common_WarningComments"));

        stopText = findViewById(R.id.activitySettings_editTextStop);
        stopText.setText(preferences.getString("Common_StopComments", getString(R.string.CS_DEFAULT_STOP_TEXT)));
        stopText.addTextChangedListener(new TextSaver("Common_StopComments"));

        findViewById(R.id.activitySettings_buttonPassword).setOnClickListener(this);
        findViewById(R.id.activitySettings_buttonRegistration).setOnClickListener(this);
        findViewById(R.id.activitySettings_buttonAbout).setOnClickListener(this);
        findViewById(R.id.activitySettings_buttonDebugLog).setOnClickListener(this);
    }

    /**
     * Saves a text preference as it is typed; an empty text removes it, so the screen's default
     * text comes back.
     */
    private class TextSaver implements TextWatcher {
        private final String key;

        TextSaver(String key) {
            this.key = key;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Trimming makes a text of only spaces count as empty, and "  Stop now " is stored as
            // "Stop now".
            String text = s.toString().trim();
            if (text.isEmpty()) {
                // With the key removed, the next onCreate falls back to the default text again.
                preferences.edit().remove(key).apply();
            } else {
                preferences.edit().putString(key, text).apply();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // One listener serves all four buttons, told apart by view id.
        int id = v.getId();
        if (id == R.id.activitySettings_buttonPassword) {
            PasswordEditDialogFragment.newInstance(101, getString(R.string.activity_settings_password),
                    getString(R.string.activity_settings_password_new), getString(R.string.activity_settings_password_repeat),
                    "", 0, "").show(getSupportFragmentManager(), "PasswordEdit");
        } else if (id == R.id.activitySettings_buttonRegistration) {
            RegistrationDialogFragment.newInstance(102, getString(R.string.activity_settings_registration),
                    getString(R.string.activity_settings_registration_name), getString(R.string.activity_settings_registration_code),
                    getString(R.string.activity_settings_registration_info), 0, "").show(getSupportFragmentManager(), "Registration");
        } else if (id == R.id.activitySettings_buttonAbout) {
            // Request 103 has no case in onResult, so the about dialog's answer falls to the
            // default branch.
            AboutDialog.newInstance(103, getString(R.string.app_name), getString(R.string.app_name_parental_control),
                    "", "", 0, "").show(getSupportFragmentManager(), "About");
        } else if (id == R.id.activitySettings_buttonDebugLog) {
            startActivity(DebugLogActivity.createIntent(this, false));
        }
    }

    @Override
    public void onResult(int requestId, int resultCode, Intent data) {
        // A cancelled dialog or one returning no data ends here, before any state changes.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        MainApp app = MainApp.getInstance();
        switch (requestId) {
            case 101:
                // The new parent password is the one the password dialogs check from now on.
                app.setStoredKey(PasswordEditDialogFragment.getReturnedText(data));
                // Sent after setStoredKey, so the configuration the service receives follows the
                // new key.
                app.sendConfigToService(this);
                Toast.makeText(this, R.string.activity_settings_password_saved, Toast.LENGTH_LONG).show();
                break;
            case 102:
                // The dialog returns the name in its first field and the key in its second.
                String name = RegistrationDialogFragment.getReturnedText(data);
                String code = RegistrationDialogFragment.getReturnedSecondText(data);
                // The key is only checked and the answer shown: nothing in the app stores or
                // reads a registration.
                if (LicenseKey.isValid(code) && LicenseKey.matchesCodeHash(name, code)) {
                    Toast.makeText(this, R.string.activity_settings_registration_ok, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.activity_settings_registration_error, Toast.LENGTH_LONG).show();
                }
                break;
            // Any other request id, the about dialog's 103 included, is ignored.
            default:
                break;
        }
    }
}
