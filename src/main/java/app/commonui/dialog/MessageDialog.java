/*
 * Shows a title and message with either an OK button or OK and Cancel, and reports the choice to
 * the host ResultListener with the request id and tags from BaseDialog. The button set is stored
 * in the arguments as the enum ordinal and mapped back in onCreateDialog.
 */
package app.commonui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.lorleza.android.timeboss.R;

public class MessageDialog extends BaseDialog {


    /**
     * Carries one tag pair; newInstanceWithTags below also sets the second pair.
     */
    public static MessageDialog newInstanceWithButtons(int requestId, ButtonsType type, String title, String text, int tagInt, String tagText) {
        Bundle args = buildArgs(requestId, tagInt, tagText);
        args.putInt("com.lorleza.timeboss.commonUI.buttons_type", type.ordinal());
        args.putString("com.lorleza.timeboss.commonUI.text_info", text);
        args.putString("com.lorleza.timeboss.commonUI.title", title);
        MessageDialog dialog = new MessageDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public static MessageDialog newInstanceWithTags(int requestId, ButtonsType type, String title, String text,
                                                    int tagInt, int tagInt2, String tagText, String tagText2) {
        Bundle args = buildArgsWithTags(requestId, tagInt, tagInt2, tagText, tagText2);
        args.putInt("com.lorleza.timeboss.commonUI.buttons_type", type.ordinal());
        args.putString("com.lorleza.timeboss.commonUI.text_info", text);
        args.putString("com.lorleza.timeboss.commonUI.title", title);
        MessageDialog dialog = new MessageDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * There is no dismiss call here, because buttons added through the AlertDialog builder close
     * the dialog themselves after their listener runs.
     */
    void sendResult(int resultCode) {
        Intent data = buildResultIntent();
        listener.onResult(requestId, resultCode, data);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        Bundle args = getArguments();
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(args.getString("com.lorleza.timeboss.commonUI.title"))
                .setMessage(args.getString("com.lorleza.timeboss.commonUI.text_info"));
        // The stored ordinal indexes values(), so it depends on the declaration order of
        // ButtonsType.
        ButtonsType buttonsType = ButtonsType.values()[args.getInt("com.lorleza.timeboss.commonUI.buttons_type")];
        if (buttonsType == ButtonsType.Ok || buttonsType == ButtonsType.OkCancel) {
            b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    sendResult(Dialog.BUTTON_POSITIVE);
                }
            });
        }
        // Cancel reports 0, the code that ResultListener documents for cancel.
        if (buttonsType == ButtonsType.OkCancel) {
            b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    sendResult(0);
                }
            });
        }
        return b.create();
    }

    /**
     * Ok gives one positive button; OkCancel adds a negative one.
     */
    public enum ButtonsType {
        Ok,
        OkCancel
    }
}
