package app.commonui.dialog;

import android.content.Intent;

public interface ResultListener {

    /**
     * resultCode is Dialog.BUTTON_POSITIVE, or 0 for cancel.
     */
    void onResult(int requestId, int resultCode, Intent data);
}
