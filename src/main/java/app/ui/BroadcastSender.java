/*
 * Sends the in-app broadcast that StopWarningBaseActivity listens for. The broadcast carries an
 * integer command under COMMAND, and optionally a STRING text and a LIST of strings. A null
 * context makes the call do nothing.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class BroadcastSender {


    public static void sendBroadcastCommand(Context context, int callingCommand) {
        sendBroadcastWithExtras(context, callingCommand, null, null);
    }

    public static void sendBroadcastWithExtras(Context context, int callingCommand, String text, List<String> list) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent("com.lorleza.android.timeboss.broadcast");
        // The receiver in StopWarningBaseActivity is registered as not exported, so the package
        // has to match this app for the broadcast to arrive.
        intent.setPackage(context.getPackageName());
        intent.putExtra("COMMAND", callingCommand);
        if (text != null) {
            intent.putExtra("STRING", text);
        }
        if (list != null) {
                // The cast means a List that is not an ArrayList fails here with
                // ClassCastException.
                intent.putStringArrayListExtra("LIST", (ArrayList<String>) list);

        }
        context.sendBroadcast(intent);
    }


}
