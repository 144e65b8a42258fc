/*
 * Asks for a name and a code in two fields that start empty. Two labels sit beside them, and a
 * third text view shows the default text argument as HTML with tappable links. onStart replaces
 * the OK handler so the dialog closes only when validateFields accepts both entries. sendResult
 * then returns the trimmed, upper-cased name under one key and the trimmed code under a second
 * key. getReturnedText and getReturnedSecondText read these back and give null after a cancel.
 */
package app.commonui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lorleza.android.timeboss.R;

public class RegistrationDialogFragment extends BaseDialog {

    private EditText nameField;
    private EditText codeField;
    private TextView infoView;
    private TextView label2View;
    /**
     * Holds the default text argument rendered as HTML, not an editable value.
     */
    private TextView htmlView;

    // Static function to pull out the returned text from an intent.

    public static String getReturnedText(Intent data) {
        return data.getStringExtra("com.lorleza.timeboss.commonUI.text_return");
    }

    // Creates the fragment with its arguments.

    public static RegistrationDialogFragment newInstance(int requestCode, String title, String info, String info2, String defaultText, int paramValue, String paramText) {

        Bundle args = BaseDialog.buildArgs(requestCode, paramValue, paramText);

        args.putString("com.lorleza.timeboss.commonUI.text_info", info);
        args.putString("com.lorleza.timeboss.commonUI.text_info2", info2);
        args.putString("com.lorleza.timeboss.commonUI.title", title);
        args.putString("com.lorleza.timeboss.commonUI.text_default_text", defaultText);

        RegistrationDialogFragment fragment = new RegistrationDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // Static function to pull out the second returned text from an intent.

    public static String getReturnedSecondText(Intent data) {
        // Null after a cancel, as sendResult adds this extra only on RESULT_OK.
        return data.getStringExtra("com.lorleza.timeboss.commonUI.text_return_2");
    }

    // Send the result back.

    void sendResult(int resultCode) {

        Intent i = buildResultIntent();

        if (resultCode == 	Activity.RESULT_OK) {
            // toUpperCase with no locale uses the device's default locale, so "ann lee" comes back
            // as "ANN LEE".
            String name = nameField.getText().toString().trim().toUpperCase();
            i.putExtra("com.lorleza.timeboss.commonUI.text_return", name);
            // The code is only trimmed, keeping its case as typed.
            String code = codeField.getText().toString().trim();
            i.putExtra("com.lorleza.timeboss.commonUI.text_return_2", code);
        }

        // Deliver the result.

        listener.onResult(requestId, resultCode, i);
    }

    boolean validateFields() {

        String name = nameField.getText().toString().trim();
        String code = codeField.getText().toString().trim();

        // The name needs more than two characters, the code more than ten and a hyphen.

        boolean result = true;
        // Checked on the trimmed text. For example, name "Ann" (3) passes and "Al" (2) fails. The
        // code "ABCDE-12345" (11, with hyphen) passes, "ABCDE123456" (11, no hyphen) fails, and
        // "ABC-1234" (8) fails on length.
        if (name.length() <= 2 || code.length() <= 10 || !code.contains("-")) {
            result = false;
            // Returning false keeps the dialog open; onStart's handler sends no result.
            Toast.makeText(getActivity(), getString(R.string.registration_edit_error), Toast.LENGTH_LONG).show();
        }
        return result;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        super.onCreateDialog(savedInstanceState);

        // Get the root frame for the content view.

        LayoutInflater li = getActivity().getLayoutInflater();
        View view = li.inflate(R.layout.dialog_registration_edit, null);

        // Get the UI widget references.

        infoView = (TextView) view.findViewById(R.id.dialogRegistrationEdit_textView1);
        nameField = (EditText) view.findViewById(R.id.dialogRegistrationEdit_editText1);
        label2View = (TextView) view.findViewById(R.id.dialogRegistrationEdit_textView2);
        htmlView = (TextView) view.findViewById(R.id.dialogRegistrationEdit_textView3);
        codeField = (EditText) view.findViewById(R.id.dialogRegistrationEdit_editText2);

        // Set the initial content.

        Bundle b = getArguments();
        infoView.setText(b.getString("com.lorleza.timeboss.commonUI.text_info"));
        // The default text goes into this HTML view instead of an input field. LinkMovementMethod
        // makes the links in it respond to taps.
        htmlView.setText(Html.fromHtml(b.getString("com.lorleza.timeboss.commonUI.text_default_text")));
        htmlView.setMovementMethod(LinkMovementMethod.getInstance());
        // Both inputs start blank whatever arguments were given.
        nameField.setText("");
        label2View.setText(b.getString("com.lorleza.timeboss.commonUI.text_info2"));
        codeField.setText("");

        // Create the dialog builder.

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // onStart replaces the OK listener set here; setting it still makes the dialog create the
        // positive button fetched there.
        builder
                .setTitle(b.getString("com.lorleza.timeboss.commonUI.title"))
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendResult(Activity.RESULT_OK);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendResult(Activity.RESULT_CANCELED);
                    }
                });

        return builder.create();
    }

    @Override
    public void onStart(){
        // The dialog is shown inside super.onStart, so its positive button exists when fetched
        // below.
        super.onStart();

        // We will override the button here to avoid auto-dismiss.

        AlertDialog dialog = (AlertDialog)getDialog();
        if (dialog != null)
        {
            Button b = dialog.getButton(Dialog.BUTTON_POSITIVE);
            // Setting the click listener on the button view skips the AlertDialog's auto-dismiss,
            // so the dialog closes only through dismiss after a successful check.
            b.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (validateFields()) {
                        sendResult(Activity.RESULT_OK);
                        dismiss();
                    }
                }
            });
        }

    }
}
