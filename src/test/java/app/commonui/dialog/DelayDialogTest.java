/*
 * Shows a delay dialog in a bare host activity and polls it in real time until a result arrives.
 * The test checks three things: the countdown text shows 2 and then 1, the host receives request
 * id 7 with result code -1 (Activity.RESULT_OK), and the dialog fragment has removed itself.
 */
package app.commonui.dialog;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lorleza.android.timeboss.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import app.AppTest;

/** DelayDialog counts its seconds down on its own, then reports OK and closes. */
public class DelayDialogTest extends AppTest {

    /** A screen that opens the dialog and keeps what it reports. */
    public static class Host extends FragmentActivity implements ResultListener {
        /**
         * Each entry is "requestId:resultCode", so the list prints as "[7:-1]" after one OK
         * result.
         */
        final List<String> results = new ArrayList<>();

        @Override public void onResult(int requestId, int resultCode, Intent data) {
            results.add(requestId + ":" + resultCode);
        }
    }

    @Test public void countsDownThenReportsOk() throws InterruptedException {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        DelayDialog dialog = DelayDialog.newInstance(7, 2, "Wait", "Please wait", 0, "");
        dialog.show(host.getSupportFragmentManager(), "Delay");
        idle();
        List<String> shown = new ArrayList<>();
        // Polls at most 200 times with a 50 ms sleep, which is roughly ten seconds. It stops as
        // soon as the host holds a result.
        for (int i = 0; i < 200 && host.results.isEmpty(); i++) {
            Thread.sleep(50);
            idle();
            // The dialog can be null before it is created or after it has closed, so those rounds
            // read nothing.
            if (dialog.getDialog() == null) continue;
            String seconds = ((TextView) dialog.getDialog().findViewById(R.id.dialogDelay_textViewProgressBar)).getText().toString();
            // Each distinct non-empty text is kept once, in the order it was first seen. "[2, 1]"
            // therefore proves both the order and that no other value was shown.
            if (!seconds.isEmpty() && !shown.contains(seconds)) shown.add(seconds);
        }
        assertEquals("[2, 1]", shown.toString());
        assertEquals("[7:-1]", host.results.toString());
        assertNull(host.getSupportFragmentManager().findFragmentByTag("Delay"));
    }
}
