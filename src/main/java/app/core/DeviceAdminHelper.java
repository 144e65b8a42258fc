package app.core;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.lorleza.android.timeboss.DeviceAdminReceiverTb;
import com.lorleza.android.timeboss.IconActivity179;

/**
 * Device administration (which makes the app harder to uninstall) and the launcher icon.
 */
public class DeviceAdminHelper {

	public static boolean isDeviceAdminActive(Context context) {
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if (dpm == null) return false;
		return dpm.isAdminActive(DeviceAdminReceiverTb.getComponentName(context));
	}

	/**
	 * TRUE asks the user to make the app a device administrator (the result comes back to the
	 * activity under requestCode); FALSE gives the rights up. Nothing happens when the state is
	 * already the one asked for.
	 */
	public static void setDeviceAdmin(Activity activity, Boolean enable, int requestCode) {
		boolean active = isDeviceAdminActive(activity);
		ComponentName admin = DeviceAdminReceiverTb.getComponentName(activity);
		if (Boolean.TRUE.equals(enable)) {
			if (active) return;
			Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin);
			try {
				activity.startActivityForResult(intent, requestCode);
			} catch (Exception e) {
				MainApp.getInstance().logMessage("DeviceAdminHelper.setDeviceAdmin() Error: " + e.getMessage(), MainBase.errorLevel);
			}
		} else {
			if (!active) return;
			DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
			dpm.removeActiveAdmin(admin);
		}
	}

	/**
	 * Shows or hides the launcher icon. The icon is hidden only when it is not enabled and the
	 * config asks for it (MainBase.isIconHiddenOnDesktop); otherwise the launcher entry keeps its
	 * manifest state.
	 */
	public static void setIconEnabled(Context context, boolean enabled) {
		boolean hide = !enabled && MainBase.isIconHiddenOnDesktop();
		int state = hide ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
		try {
			ComponentName icon = new ComponentName(context.getApplicationContext(), IconActivity179.class);
			PackageManager pm = context.getPackageManager();
			if (pm.getComponentEnabledSetting(icon) != state) {
				pm.setComponentEnabledSetting(icon, state, PackageManager.DONT_KILL_APP);
			}
		} catch (Exception e) {
			MainApp.getInstance().logMessage("DeviceAdminHelper.setIconEnabled() Error: " + e.getMessage(), MainBase.errorLevel);
		}
	}
}
