/*
 * Forwards intents to the host activity when that activity implements ResultHandler. The handler
 * is captured in onAttach and cleared in onDetach, so sendToActivity and sendCommand do nothing
 * while detached or under any other host.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.commonui.dialog.ResultHandler;

public class BaseFragment extends Fragment {

	private ResultHandler activityCallback;

	/**
	 * Subclasses set this while they change their own views, so their listeners can ignore those
	 * changes.
	 */
	protected boolean updating = false;

	public BaseFragment() {
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		activityCallback = (context instanceof ResultHandler) ? (ResultHandler)context : null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		activityCallback = null;
	}

	public void sendToActivity(Intent intent) {
		if (activityCallback != null)
			activityCallback.handle(intent);
	}

	// Sends command 1103 (start) or 1104 (end) to the host activity
	public void sendCommand(boolean startWork) {
		Intent intent = new Intent();
		intent.putExtra("COMMAND", startWork ? 1103 : 1104);
		sendToActivity(intent);
	}
}
