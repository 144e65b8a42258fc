/*
 * On any broadcast it receives, sends service command 1002 if the preference helper says the
 * service should start after boot.
 */
package com.lorleza.android.timeboss;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.ui.ServiceController;

import app.core.PreferenceHelper;

public class MyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (PreferenceHelper.shouldServiceStartAfterBoot(context)) {
            ServiceController.sendServiceCommand(context, 1002);
        }
    }
}
