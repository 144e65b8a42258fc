/*
 * Provides the shared plumbing for the dialog fragments. A request id plus two integer and two
 * text tags go from the factory arguments into fields, survive recreation through the saved state,
 * and are echoed back in the result intent so the caller can match a result to its request.
 * onAttach takes the host context as the ResultListener, and onDetach clears it. Subclasses call
 * super.onCreateDialog first to load the fields, then build their own dialog and send results
 * through buildResultIntent.
 */
package app.commonui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class BaseDialog extends DialogFragment {


    /**
     * Set only in onAttach. It is null when the host context does not implement ResultListener,
     * and null again after detach.
     */
    protected ResultListener listener = null;
    protected int requestId = -1;

    protected int intTag = 0;
    protected int intTag2 = 0;
    protected String textTag = "";
    protected String textTag2 = "";

    /**
     * Adds the second tag pair. Without it, onCreateDialog leaves intTag2 at 0 and textTag2 empty.
     */
    protected static Bundle buildArgsWithTags(int requestId, int tagInt, int tagInt2,
                                              String tagText, String tagText2) {
        Bundle args = buildArgs(requestId, tagInt, tagText);
        args.putInt("com.lorleza.timeboss.commonUI.int_transparent_tag2", tagInt2);
        args.putString("com.lorleza.timeboss.commonUI.text_transparent_tag2", tagText2);
        return args;
    }

    protected static Bundle buildArgs(int requestId, int intTag, String textTag) {
        Bundle args = new Bundle();
        args.putInt("com.lorleza.timeboss.commonUI.requestId", requestId);
        args.putInt("com.lorleza.timeboss.commonUI.int_transparent_tag", intTag);
        args.putString("com.lorleza.timeboss.commonUI.text_transparent_tag", textTag);
        return args;
    }

    /**
     * Reads a result intent built by buildResultIntent; gives null if the extra is absent.
     */
    public static String getTextTag(Intent data) {
        return data.getStringExtra("com.lorleza.timeboss.commonUI.text_transparent_tag");
    }

    public static String getTextTag2(Intent data) {
        return data.getStringExtra("com.lorleza.timeboss.commonUI.text_transparent_tag2");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (ResultListener) context;
        } catch (ClassCastException e) {
            listener = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        Bundle args = getArguments();
        // The arguments are read first. The second tag pair is read only when present, so the
        // field defaults survive for dialogs built without buildArgsWithTags.
        requestId = args.getInt("com.lorleza.timeboss.commonUI.requestId");
        intTag = args.getInt("com.lorleza.timeboss.commonUI.int_transparent_tag");
        textTag = args.getString("com.lorleza.timeboss.commonUI.text_transparent_tag");
        if (args.containsKey("com.lorleza.timeboss.commonUI.int_transparent_tag2"))
            intTag2 = args.getInt("com.lorleza.timeboss.commonUI.int_transparent_tag2");
        if (args.containsKey("com.lorleza.timeboss.commonUI.text_transparent_tag2"))
            textTag2 = args.getString("com.lorleza.timeboss.commonUI.text_transparent_tag2");
        // After recreation, the saved values replace the argument values. onSaveInstanceState
        // writes all five keys, so every field is restored.
        if (savedInstanceState != null) {
            requestId = savedInstanceState.getInt("com.lorleza.timeboss.commonUI.requestId");
            textTag = savedInstanceState.getString("com.lorleza.timeboss.commonUI.text_transparent_tag");
            intTag = savedInstanceState.getInt("com.lorleza.timeboss.commonUI.int_transparent_tag");
            textTag2 = savedInstanceState.getString("com.lorleza.timeboss.commonUI.text_transparent_tag2");
            intTag2 = savedInstanceState.getInt("com.lorleza.timeboss.commonUI.int_transparent_tag2");
        }
        // No dialog is built here; subclasses ignore this null and return their own dialog.
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("com.lorleza.timeboss.commonUI.requestId", requestId);
        outState.putString("com.lorleza.timeboss.commonUI.text_transparent_tag", textTag);
        outState.putInt("com.lorleza.timeboss.commonUI.int_transparent_tag", intTag);
        outState.putString("com.lorleza.timeboss.commonUI.text_transparent_tag2", textTag2);
        outState.putInt("com.lorleza.timeboss.commonUI.int_transparent_tag2", intTag2);
    }


    /**
     * All four tags are copied, so a receiver can read them with getTextTag, getTextTag2 or the
     * matching int keys.
     */
    protected Intent buildResultIntent() {
        Intent data = new Intent();
        data.putExtra("com.lorleza.timeboss.commonUI.text_transparent_tag", textTag);
        data.putExtra("com.lorleza.timeboss.commonUI.int_transparent_tag", intTag);
        data.putExtra("com.lorleza.timeboss.commonUI.text_transparent_tag2", textTag2);
        data.putExtra("com.lorleza.timeboss.commonUI.int_transparent_tag2", intTag2);
        return data;
    }
}
