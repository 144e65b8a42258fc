package app.core;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import app.rules.Utils;

/**
 * The permissions the app asks the user for: usage access (to see the app in front), the
 * overlay permission, and the runtime permissions of the manifest.
 */
public class PermissionHelper {
	private MainBase host;
	/**
	 * Set once the user was sent to the usage-access settings screen; while set, a missing usage
	 * access counts as refused (isUsageAccessAsked). The control panel clears it when it is created.
	 */
	private boolean usageAccessAsked = false;

	public void setHost(MainBase host) {
		this.host = host;
	}

	public void setUsageAccessAsked(boolean value) {
		usageAccessAsked = value;
	}

	public boolean isUsageAccessAsked() {
		return usageAccessAsked;
	}

	public boolean hasUsageAccess(Context context) {
		AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		if (appOps == null) return false;
		int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
		return mode == AppOpsManager.MODE_ALLOWED;
	}

	/**
	 * 1003: the user agreed to give usage access, so its settings screen opens.
	 */
	public void onPermissionGranted(int requestCode) {
		if (requestCode == 1003) {
			usageAccessAsked = true;
			startSettings(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
		}
	}

	/**
	 * 1007: the overlay permission's settings screen opens, if the permission is missing.
	 */
	public void requestOverlayPermission(int requestCode) {
		if (requestCode == 1007) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
			Context context = host.getContext();
			if (Settings.canDrawOverlays(context)) return;
			startSettings(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName())));
		}
	}

	private void startSettings(Intent intent) {
		try {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			host.getContext().startActivity(intent);
		} catch (Exception e) {
			host.logMessage("PermissionHelper.startSettings() Error: " + e.getMessage(), MainBase.errorLevel);
		}
	}

	/**
	 * Asks for the dangerous permissions the manifest declares and the user has not granted yet;
	 * the answer comes to the activity's onRequestPermissionsResult under requestCode.
	 */
	public void requestRuntimePermissions(Activity activity, int requestCode) {
		List<String> missing = new ArrayList<>();
		try {
			PackageManager pm = activity.getPackageManager();
			PackageInfo info = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions != null) {
				for (String permission : info.requestedPermissions) {
					if (!isDangerous(pm, permission)) continue;
					if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
						missing.add(permission);
					}
				}
			}
		} catch (Exception e) {
			host.logMessage("PermissionHelper.requestRuntimePermissions() Error: " + e.getMessage(), MainBase.errorLevel);
		}
		if (missing.isEmpty()) return;
		ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
	}

	private boolean isDangerous(PackageManager pm, String permission) {
		try {
			PermissionInfo info = pm.getPermissionInfo(permission, 0);
			return (info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * True when the answer holds a result for every permission asked (an interrupted request
	 * gives empty arrays); the denied ones are then taken from it by getDeniedPermissions.
	 */
	public boolean hasAllResults(String[] permissions, int[] grantResults) {
		if (permissions == null || grantResults == null || grantResults.length != permissions.length) return false;
		return permissions.length > 0;
	}

	/**
	 * An ArrayList, because the list goes to the service as an Intent extra.
	 */
	public ArrayList<String> getDeniedPermissions(String[] permissions, int[] grantResults) {
		ArrayList<String> denied = new ArrayList<>();
		if (permissions == null || grantResults == null) return denied;
		for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) denied.add(permissions[i]);
		}
		return denied;
	}

	/**
	 * Remembers the denied permissions, comma-separated, in the default preferences.
	 */
	public void savePermissions(List<String> deniedPermissions) {
		List<String> list = deniedPermissions == null ? new ArrayList<String>() : deniedPermissions;
		PreferenceHelper.putStringPref(host.getContext(), "DeniedPermissions", Utils.joinCsv(list));
	}
}
