/*
 * Callback type that receives a result Intent through handle.
 */
package app.commonui.dialog;

import android.content.Intent;

public interface ResultHandler {
	void handle(Intent intent);
}
