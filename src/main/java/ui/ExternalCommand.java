package ui;

import android.content.Context;

import app.core.DeviceAdminHelper;
import app.core.MainApp;
import app.core.MainBase;

/**
 * Commands that come from outside the app (MyReceiverExternal) and are carried out in the
 * process that receives them; the service carries out the same command in its process.
 */
public class ExternalCommand {

	/**
	 * 1115, the external broadcast with the magic word: the launcher icon is shown again and the
	 * config no longer hides it.
	 */
	public static void apply(Context context, int command) {
		if (command != 1115) return;
		Context appContext = context.getApplicationContext();
		MainApp.isReady(appContext);
		MainBase.setIconHiddenOnDesktop(false);
		MainApp.getInstance().getStateManager().saveTb1();
		DeviceAdminHelper.setIconEnabled(appContext, true);
	}
}
