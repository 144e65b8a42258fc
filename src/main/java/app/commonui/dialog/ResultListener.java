package app.commonui.dialog;

import android.content.Intent;

public interface ResultListener {

    /**
     * id is the result code: Dialog.BUTTON_POSITIVE, or 0 for cancel.
     */
    void onResult(int requestId, int id, Intent data);
}
