/*
 * Shows a title and message with a countdown, and when the count ends it reports a positive result
 * and closes itself. The remaining seconds live in delayProgress: onProgressUpdate writes it on
 * the UI thread, onSaveInstanceState saves it, and onCreateDialog restores it, so a recreated
 * dialog continues instead of restarting. Each onResume starts a new CountdownTask and onPause
 * cancels it, so the countdown only runs while the fragment is resumed.
 */
package app.commonui.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorleza.android.timeboss.R;

public class DelayDialog extends BaseDialog {


    TextView messageView;
    TextView progressText;
    ProgressBar progressBar;

    int delay = 0;
    int delayProgress = 0;

    CountdownTask task;
    String infoText = "";

    public static DelayDialog newInstance(int requestId, int delay, String title, String text, int tagInt, String tagText) {
        Bundle args = buildArgs(requestId, tagInt, tagText);
        args.putInt("com.lorleza.timeboss.commonUI.delay", delay);
        args.putString("com.lorleza.timeboss.commonUI.text_info", text);
        args.putString("com.lorleza.timeboss.commonUI.title", title);
        DelayDialog dialog = new DelayDialog();
        dialog.setArguments(args);
        return dialog;
    }


    /**
     * Unlike the other dialogs, this one dismisses itself after reporting, because it has no
     * button to close it.
     */
    void sendResult(int resultCode) {
        Intent data = buildResultIntent();
        listener.onResult(requestId, resultCode, data);
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_delay, null);
        messageView = view.findViewById(R.id.dialogDelay_textView1);
        progressText = view.findViewById(R.id.dialogDelay_textViewProgressBar);
        progressBar = view.findViewById(R.id.dialogDelay_progressBar1);
        Bundle args = getArguments();
        delay = args.getInt("com.lorleza.timeboss.commonUI.delay");
        // Starts at the full delay and is replaced below by the saved remaining count. For
        // example, delay 10 restored with 6 restarts from 6.
        delayProgress = delay;

        if (savedInstanceState != null && savedInstanceState.containsKey("com.lorleza.timeboss.commonUI.delayProgress")) {
            delayProgress = savedInstanceState.getInt("com.lorleza.timeboss.commonUI.delayProgress");
        }

        infoText = args.getString("com.lorleza.timeboss.commonUI.text_info");
        // Stays blank until the first progress update fills it.
        progressText.setText("");
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setView(view)
                .setTitle(args.getString("com.lorleza.timeboss.commonUI.title"));
        return b.create();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("com.lorleza.timeboss.commonUI.delayProgress", delayProgress);
    }


    @Override
    public void onResume() {
        super.onResume();
        task = new CountdownTask();
        task.execute(delayProgress);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (task != null)
            task.cancel(true);
    }

    /**
     * Counts the remaining seconds down and reports the result when finished.
     */
    private class CountdownTask extends AsyncTask<Integer, Integer, Integer> {


        @Override
        protected Integer doInBackground(Integer... arg0) {
            // Counts timer seconds, publishing the remaining count before each one-second sleep.
            // For example, timer 3 shows 3, 2, 1 and finishes after about three seconds. A timer
            // of 0 publishes nothing and finishes at once.
            int timer = arg0[0];
            for (int i = 0; i < timer; i++) {
                try {
                    publishProgress(timer - i);
                    Thread.sleep(1000);
                    if (isCancelled())
                        break;
                } catch (Exception e) {
                    break;
                }
            }
            return arg0[0];
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Reports 0 when the task is flagged as cancelled, otherwise the positive result.
            // Either way, sendResult dismisses the dialog.
            sendResult(isCancelled() ? 0 : Dialog.BUTTON_POSITIVE);

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Stored so a pause or recreation resumes from the last value shown, which repeats
            // that second.
            delayProgress = values[0];
            progressBar.setProgress(values[0]);
            messageView.setText(infoText);
            progressText.setText(values[0].toString());
        }
    }
}
