/*
 * Handles one external broadcast action. A matching extra string makes it apply external command
 * 1115 locally and forward 1115 to a running service. Any other value opens IconActivity179 when
 * the service is stopped, or else sends command 1110 to the service.
 */
package com.lorleza.android.timeboss;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ui.ExternalCommand;
import app.ui.ServiceController;

public class MyReceiverExternal extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) return;
        if (intent == null) return;

        if ("com.lorleza.android.timeboss.broadcast.action".equals(intent.getAction())) {
            // check the magic word
            String magic = intent.getStringExtra("com.lorleza.android.timeboss.broadcast.extra1");
            // A missing extra is null, so it fails this match and takes the other branch.
            if ("00FFFFFF".equals(magic)) {
                ExternalCommand.apply(context, 1115);
                if (ServiceController.isServiceRunning(context)) {
                    ServiceController.sendServiceCommand(context, 1115);
                }
            } else {
                if (!ServiceController.isServiceRunning(context)) {
                    // If the activity cannot be started, the exception ends handling silently.
                    try { context.startActivity(new Intent(context, IconActivity179.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (Exception e) { return; }
                } else {
                    ServiceController.sendServiceCommand(context, 1110);
                }
            }
        }
    }
}
