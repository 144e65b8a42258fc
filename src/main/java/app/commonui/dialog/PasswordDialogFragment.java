/*
 * Shows a one-line text entry dialog: an info label, a text field, and a visibility button that
 * appears only when the text type is 1. The static factories store the title, info, default text
 * and type in the fragment arguments. onCreateDialog reads them back to fill the view, set the
 * input type and show or hide the button. onStart reapplies the masking from passwordVisible. Both
 * OK and Cancel go through sendResult, which adds the trimmed text only on OK and hands the intent
 * to listener.onResult with requestId; getReturnedText reads that text back out.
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

import androidx.appcompat.app.AlertDialog;

import com.lorleza.android.timeboss.R;

/**
 * One-line text entry dialog. Text type 0 is plain text with the toggle button hidden. Type 1 is a
 * masked password with a visibility toggle. The result goes to listener under the request
 * code.
 */
public class PasswordDialogFragment extends BaseDialog implements View.OnClickListener {

    private EditText passwordField;
    private TextView infoView;
    /**
     * Read from the arguments in onCreateDialog. Only 0 and 1 change the field or the button, so
     * any other value leaves the layout's own input type and button visibility.
     */
    private int textType;

    /**
     * Starts false, so a type 1 field opens masked; onClick flips it.
     */
    private boolean passwordVisible = false;

    // Creates the fragment with its arguments.

    public static PasswordDialogFragment newInstance(int requestCode, String title, int textType, String info, String defaultText, int paramValue, int paramValue2, String paramText, String paramText2) {

        // This factory passes two values and two texts to BaseDialog; newInstanceSimple passes one
        // of each through buildArgs.
        Bundle args = BaseDialog.buildArgsWithTags(requestCode, paramValue, paramValue2, paramText, paramText2);

        // onCreateDialog reads these keys back by the same strings, so a key changed on one side
        // only gives a null or 0 on the other.
        args.putInt("com.lorleza.timeboss.commonUI.text_type", textType);
        args.putString("com.lorleza.timeboss.commonUI.text_info", info);
        args.putString("com.lorleza.timeboss.commonUI.title", title);
        args.putString("com.lorleza.timeboss.commonUI.text_default_text", defaultText);

        PasswordDialogFragment fragment = new PasswordDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static PasswordDialogFragment newInstanceSimple(int requestCode, String title, int textType, String info, String defaultText, int paramValue, String paramText) {

        Bundle args = BaseDialog.buildArgs(requestCode, paramValue, paramText);

        args.putInt("com.lorleza.timeboss.commonUI.text_type", textType);
        args.putString("com.lorleza.timeboss.commonUI.text_info", info);
        args.putString("com.lorleza.timeboss.commonUI.title", title);
        args.putString("com.lorleza.timeboss.commonUI.text_default_text", defaultText);

        PasswordDialogFragment fragment = new PasswordDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // Static function to pull out the returned text from an intent.

    public static String getReturnedText(Intent data) {
        // Returns null when the extra is absent, which is the case for a cancelled dialog, because
        // sendResult adds the text only on RESULT_OK.
        return data.getStringExtra("com.lorleza.timeboss.commonUI.text_return");
    }

    // Send the result back.

    void sendResult(int resultCode) {

        Intent i = buildResultIntent();

        // Hide the keyboard.

        UiUtils.hideKeyboard(getActivity(), passwordField);

        // The text is trimmed before return, so a field holding "  secret " comes back as
        // "secret".
        if (resultCode == 	Activity.RESULT_OK) {
            i.putExtra("com.lorleza.timeboss.commonUI.text_return", passwordField.getText().toString().trim());
        }

        // Deliver the result.

        listener.onResult(requestId, resultCode, i);
    }

    // Handle turning password field visibility on/off.

    void updateInputType() {
        // For type 0 this does nothing, so the plain input type set in onCreateDialog stays.
        if (textType == 1) {
            if (passwordVisible) {
                passwordField.setInputType(InputType.TYPE_CLASS_TEXT);
            } else {
                passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        }
    }

    // Toggle password visibility.

    @Override
    public void onClick(View v) {
        // Only reachable for type 1, the only case where the button gets this listener.
        passwordVisible = passwordVisible ? false : true;
        updateInputType();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        super.onCreateDialog(savedInstanceState);

        // Get the root frame for the content view.

        LayoutInflater li = getActivity().getLayoutInflater();
        // Inflated with no parent because the AlertDialog takes the view through setView below.
        View view = li.inflate(R.layout.dialog_password, null);

        // Get the UI widget references.

        infoView = view.findViewById(R.id.dialogPassword_textView1);
        passwordField = view.findViewById(R.id.dialogPassword_editText1);

        // Set the initial content.

        Bundle b = getArguments();
        infoView.setText(b.getString("com.lorleza.timeboss.commonUI.text_info"));
        passwordField.setText(b.getString("com.lorleza.timeboss.commonUI.text_default_text"));

        // Set the text type. Can be simple or password.

        textType = b.getInt("com.lorleza.timeboss.commonUI.text_type");

        Button button = (Button ) view.findViewById(R.id.dialogPassword_button1);

        // The two checks are separate ifs. A type that is neither 0 nor 1 matches neither, so it
        // gets no hint and no button listener.
        if (textType == 0) {
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT);
            button.setVisibility(View.GONE);
        }

        if (textType == 1) {
            passwordField.setHint(getString(R.string.password_hint));
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(this);
        }

        // Create the dialog builder.

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // These buttons use the AlertDialog's default behaviour and dismiss after the click, so OK
        // closes the dialog with no check on the text.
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
        // DialogFragment shows its dialog during super.onStart, so updateInputType runs on the
        // live dialog each time the fragment starts.
        super.onStart();

        // Make sure the UI is up-to-date.

        updateInputType();
    }
}
