/*
 * Asks the ActivityManager for the package of the top task's activity and, when that gives
 * nothing, collects the packages of every process marked as running in the foreground, each added
 * once. The host must be set through setHost before the first call. Any exception is logged at
 * error level through the host, and whatever was collected up to then is returned.
 */
package app.process;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.core.MainBase;

/**
 * Before Android 5: the app in front from the ActivityManager (the top task, else the
 * processes running in the foreground).
 */
public class ProcessDetectorOld extends ProcessDetector {

	@Override
	@SuppressWarnings("deprecation")
	public List<String> getRunningProcesses() {
		List<String> result = new ArrayList<>();
		try {
			ActivityManager manager = (ActivityManager) host.getContext().getSystemService(Context.ACTIVITY_SERVICE);
			if (manager == null) return result;
			// Only one task is asked for, and the list comes most recent first, so its first
			// element is the task in front.
			List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
			if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null) {
				result.add(tasks.get(0).topActivity.getPackageName());
				return result;
			}
			List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
			if (processes != null) {
				for (ActivityManager.RunningAppProcessInfo process : processes) {
					if (process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) continue;
					if (process.pkgList == null) continue;
					// A process can carry several packages; the contains check keeps a package
					// that appears in two processes to one entry.
					for (String name : process.pkgList) {
						if (!result.contains(name)) result.add(name);
					}
				}
			}
		} catch (Exception e) {
			host.logMessage("ProcessDetectorOld.getRunningProcesses() Error: " + e.getMessage(), MainBase.errorLevel);
		}
		return result;
	}
}
