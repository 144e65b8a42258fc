/*
 * Shows a dialog for choosing a password, with two labelled, hinted fields and one button that
 * masks or unmasks both together. onCreateDialog fills both fields with the same default text.
 * onStart applies the masking and replaces the OK click handler, so the dialog stays open until
 * validatePasswords accepts the pair. On success sendResult returns only the first field, trimmed,
 * through listener.onResult with requestId. Cancel returns RESULT_CANCELED with no text, so
 * getReturnedText gives null.
 */
package app.commonui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lorleza.android.timeboss.R;

public class PasswordEditDialogFragment extends BaseDialog implements View.OnClickListener {

    private EditText passwordField;
    private EditText confirmField;
    private TextView infoView;
    private TextView info2View;

    /**
     * Starts false, so onStart masks both fields the first time the dialog appears.
     */
    private boolean passwordVisible = false;

    // Creates the fragment with its arguments.

    public static PasswordEditDialogFragment newInstance(int requestCode, String title, String info, String info2, String defaultText, int paramValue, String paramText) {

        Bundle args = BaseDialog.buildArgs(requestCode, paramValue, paramText);

        args.putString("com.lorleza.timeboss.commonUI.text_info", info);
        args.putString("com.lorleza.timeboss.commonUI.text_info2", info2);
        args.putString("com.lorleza.timeboss.commonUI.title", title);
        args.putString("com.lorleza.timeboss.commonUI.text_default_text", defaultText);

        PasswordEditDialogFragment fragment = new PasswordEditDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // Static function to pull out the returned text from an intent.

    public static String getReturnedText(Intent data) {
        // Null after a cancel, since the text extra is only added on RESULT_OK.
        return data.getStringExtra("com.lorleza.timeboss.commonUI.text_return");
    }

    // Send the result back.

    void sendResult(int resultCode) {

        Intent i = buildResultIntent();

        if (resultCode == 	Activity.RESULT_OK) {
            // Only passwordField is returned; confirmField serves solely for the match check in
            // validatePasswords.
            i.putExtra("com.lorleza.timeboss.commonUI.text_return", passwordField.getText().toString().trim());
        }

        // Deliver the result.

        listener.onResult(requestId, resultCode, i);
    }

    // Handle turning password field visibility on/off.

    void updateInputType() {

        // Both fields get the same type on every call so the password and its confirmation never
        // differ in masking.
        if (passwordVisible) {
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT);
            confirmField.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            confirmField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    boolean validatePasswords() {

        String pass1 = passwordField.getText().toString().trim();
        String pass2 = confirmField.getText().toString().trim();

        // We need passwords of at least length > 1, and both to match ignoring case.

        boolean result = true;
        // For example, "ab" and "AB" pass: the length is 2 and they match ignoring case. "a" fails
        // on length, and "abc" against "abd" fails on the match. The returned text keeps the case
        // typed in the first field.
        if (pass1.length() <= 1 || !pass1.equalsIgnoreCase(pass2)) {
            result = false;
            // On failure the toast is the only feedback; the caller in onStart leaves the dialog
            // open.
            Toast.makeText(getActivity(), getString(R.string.password_edit_error), Toast.LENGTH_LONG).show();
        }
        return result;
    }

    // Toggle password visibility.

    @Override
    public void onClick(View v) {
        passwordVisible = passwordVisible ? false : true;
        updateInputType();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        super.onCreateDialog(savedInstanceState);

        // Get the root frame for the content view.

        LayoutInflater li = getActivity().getLayoutInflater();
        View view = li.inflate(R.layout.dialog_password_edit, null);

        // Get the UI widget references.

        infoView = view.findViewById(R.id.dialogPasswordEdit_textView1);
        passwordField = view.findViewById(R.id.dialogPasswordEdit_editText1);
        info2View = view.findViewById(R.id.dialogPasswordEdit_textView2);
        confirmField = view.findViewById(R.id.dialogPasswordEdit_editText2);

        // Set the initial content.

        Bundle b = getArguments();
        infoView.setText(b.getString("com.lorleza.timeboss.commonUI.text_info"));
        passwordField.setText(b.getString("com.lorleza.timeboss.commonUI.text_default_text"));
        info2View.setText(b.getString("com.lorleza.timeboss.commonUI.text_info2"));
        // The confirmation is prefilled with the same default, so an untouched default of two or
        // more characters validates.
        confirmField.setText(b.getString("com.lorleza.timeboss.commonUI.text_default_text"));

        Button button = (Button ) view.findViewById(R.id.dialogPasswordEdit_button1);

        // Unlike the single-field dialog, the toggle button always has a listener here.
        button.setOnClickListener(this);
        passwordField.setHint(getString(R.string.password_hint));
        confirmField.setHint(getString(R.string.password_hint));

        // Create the dialog builder.

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // onStart replaces this OK listener. Setting it here still makes the AlertDialog create
        // the positive button that onStart fetches with getButton.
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
        // super.onStart shows the dialog, so the buttons exist by the time getButton is called
        // below.
        super.onStart();

        // Make sure the UI is up-to-date.

        updateInputType();

        // We will override the button here to avoid auto-dismiss.

        AlertDialog dialog = (AlertDialog)getDialog();
        // getDialog is null when the fragment is not shown as a dialog; the override is then
        // skipped.
        if (dialog != null)
        {
            Button b = dialog.getButton(Dialog.BUTTON_POSITIVE);
            // A View listener set directly on the button bypasses the AlertDialog's automatic
            // dismiss, so closing happens only through the explicit dismiss below.
            b.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Result first, then dismiss. A failed check sends nothing and keeps the
                    // dialog open for correction.
                    if (validatePasswords()) {
                        sendResult(Activity.RESULT_OK);
                        dismiss();
                    }
                }
            });
        }

    }
}
