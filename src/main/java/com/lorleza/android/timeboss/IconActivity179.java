/*
 * On each start, calls DeviceAdminHelper.setIconEnabled(this, false) and then routes once. It goes
 * to MainActivity when MainApp.isReady. Otherwise it goes to KidActivity, or to a password dialog
 * when the profile's boss flag is set. A password accepted by checkPassword in the dialog result
 * (id 101) opens MainActivity. Activities are started with request code 100, and their return
 * finishes this one. The launched flag, saved across recreation, keeps onStart from routing twice.
 */
package com.lorleza.android.timeboss;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.commonui.dialog.PasswordDialogFragment;
import app.commonui.dialog.ResultListener;
import app.core.DeviceAdminHelper;
import app.core.MainApp;

public class IconActivity179 extends AppCompatActivity implements ResultListener {

    // Set once the password dialog is shown or an activity is started, so a later onStart (the
    // return from that activity, or a recreation) does not open them a second time.
    private boolean launched = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Restored so that a recreated activity does not show the dialog or start an activity
        // again.
        launched = savedInstanceState != null && savedInstanceState.getBoolean(IconActivity179.class.getName() + "_1");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean(IconActivity179.class.getName() + "_1", launched);
    }

    @Override
    public void onResult(int requestId, int resultCode, Intent data)
    {
        switch (requestId)
        {

            // A password accepted by checkPassword opens MainActivity and keeps this activity
            // until it returns. A rejected password shows an error, and every other outcome
            // finishes.
            case 101:
                if(resultCode == RESULT_OK && data != null) {
                    String password = PasswordDialogFragment.getReturnedText(data);
                    if (MainApp.getInstance().checkPassword(password)) {
                        // Request code 100 makes onActivityResult finish this activity when
                        // MainActivity returns.
                        startActivityForResult(MainActivity.createIntentWithFlags(this, true), 100);
                        return;
                    }
                    Toast.makeText(this, getString(R.string.CS_PASSWORD_ERROR), Toast.LENGTH_LONG).show();
                }
                break;

        }
        closeActivity();
    }

    void closeActivity()
    {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case 100:
                // Whichever activity was started with code 100 has returned, so this one closes
                // too.
                finish();
                break;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Set on every start, including starts that return early below.
        setContentView(R.layout.ativity_icon);

        DeviceAdminHelper.setIconEnabled(this, false);

        if (launched) {
            return;
        }
        launched = true;

        Intent intent;

        if (MainApp.isReady(this)) {
            intent = MainActivity.createIntent(getApplicationContext());
        }
        else {
            // Only when the profile's boss flag is set is a password asked for; otherwise
            // KidActivity is opened directly.
            boolean passwordRequired = MainApp.getInstance().profile.boss;
            if (passwordRequired) {

                PasswordDialogFragment.newInstanceSimple(101, MainApp.getInstance().getAppName(), 1,
                        getString(R.string.password_info), "", 0, "")
                        .show(getSupportFragmentManager(), "Password0");

                // The activity stays open, waiting for the dialog's result in onResult.
                return;
            } else {
                intent = KidActivity.newIntent(this, false);
            }
        }

        startActivityForResult(intent, 100);

    }
}
