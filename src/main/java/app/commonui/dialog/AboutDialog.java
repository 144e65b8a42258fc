/*
 * Builds an information dialog from a title, two text lines and a link string, and reports a
 * positive result to the host ResultListener. newInstance adds these strings to BaseDialog's
 * request id and tag arguments. onCreateDialog first lets BaseDialog restore those fields, then
 * inflates the layout and fills the three text views. onStart runs once the dialog exists and
 * takes over the OK button, so closing goes through isConfirmEnabled.
 */
package app.commonui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorleza.android.timeboss.R;

public class AboutDialog extends BaseDialog {


    /**
     * The link string is stored under the default-text key and is shown as plain text in the third
     * view. tagInt and tagText come back unchanged in the result intent.
     */
    public static AboutDialog newInstance(int requestId, String title, String text, String text2, String link, int tagInt, String tagText) {
        Bundle args = buildArgs(requestId, tagInt, tagText);
        args.putString("com.lorleza.timeboss.commonUI.text_info", text);
        args.putString("com.lorleza.timeboss.commonUI.text_info2", text2);
        args.putString("com.lorleza.timeboss.commonUI.title", title);
        args.putString("com.lorleza.timeboss.commonUI.text_default_text", link);
        AboutDialog dialog = new AboutDialog();
        dialog.setArguments(args);
        return dialog;
    }

    void sendResult(int resultCode) {
        Intent data = buildResultIntent();
        listener.onResult(requestId, resultCode, data);
    }

    /**
     * This is the hook that gates closing in onStart. It always returns true here, so every OK
     * click reports a result and dismisses the dialog.
     */
    boolean isConfirmEnabled() {
        return true;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Called only so BaseDialog loads requestId and the tags; the dialog it returns is
        // ignored.
        super.onCreateDialog(savedInstanceState);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_about, null);
        Bundle args = getArguments();
        ((TextView) view.findViewById(R.id.dialogAbout_textView1)).setText(args.getString("com.lorleza.timeboss.commonUI.text_info"));
        ((TextView) view.findViewById(R.id.dialogAbout_textView2)).setText(args.getString("com.lorleza.timeboss.commonUI.text_info2"));
        ((TextView) view.findViewById(R.id.dialogAbout_textView3)).setText(args.getString("com.lorleza.timeboss.commonUI.text_default_text"));
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(args.getString("com.lorleza.timeboss.commonUI.title"))
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sendResult(Dialog.BUTTON_POSITIVE);
                    }
                });
        return b.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment has no dialog, and then the button wiring is
        // skipped.
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            // the dialog is closed only when the confirmation is allowed
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            // Setting a listener directly on the button replaces the handler installed by
            // setPositiveButton. The builder's listener then no longer runs, and AlertDialog stops
            // closing itself on this click.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isConfirmEnabled()) {
                        sendResult(Dialog.BUTTON_POSITIVE);
                        dismiss();
                    }
                }
            });
        }
    }
}
