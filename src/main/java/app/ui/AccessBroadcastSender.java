/*
 * Sends an in-app broadcast for the access action that carries an integer command and, optionally,
 * a string and a string list. Callers outside the package can only send a bare command through
 * sendCommand.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class AccessBroadcastSender {


    public static void sendCommand(Context context, int callingCommand) {
        sendCommandWithExtras(context, callingCommand, null, null);
    }

    static void sendCommandWithExtras(Context context, int callingCommand, String text, List<String> list) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent("com.lorleza.android.timeboss.access");
        // Limiting the intent to this app's own package means only receivers inside the app get
        // the command.
        intent.setPackage(context.getPackageName());
        intent.putExtra("COMMAND", callingCommand);
        if (text != null) {
            intent.putExtra("STRING", text);
        }
        if (list != null) {
                // The cast means a List that is not an ArrayList fails with ClassCastException at
                // this point.
                intent.putStringArrayListExtra("LIST", (ArrayList<String>) list);

        }
        context.sendBroadcast(intent);
    }


}
