package app.core;

import android.content.Intent;
import android.os.Build;

import app.rules.AppHelper;
import com.lorleza.android.timeboss.StopPipActivity;
import com.lorleza.android.timeboss.TimeBossService;
import suggest.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues stop requests and opens the stop screen for them one at a time. Each queued entry holds
 * seven strings: name, display name, description, reason, block message, blocked flag and
 * comments.
 */
public class ProcessKiller {
	private final List<List<String>> pendingKills = new ArrayList<>();

	private int loopCount = 1;
	private int protectLevel = 1;

	public boolean activityShowing = false;

    private MainBase logger;

	// time in milliseconds during which a stopped app is checked again
	private int getRecheckMillis() {
		// Level 3 reads the window from the config, level 0 turns rechecking off, level 2 gives 10
		// s, and any other level gives 5 s.
		switch (protectLevel) {
			case 3:
				return getMinLifetimeForCustom();
			case 0:
				return 0;
			case 2:
				return 10000;
			default:
				return 5000;
		}
	}

	private long lastStopTime = 0;

	/**
	 * Opens the stop screen for the head entry only and then drops it, so later entries wait for
	 * later calls. An empty queue does nothing.
	 */
	public synchronized void killNextProcess(TimeBossService service) {
		if (pendingKills.size() == 0) return;
		startStopActivity(service, pendingKills.get(0).get(0),
				pendingKills.get(0).get(1), pendingKills.get(0).get(2),pendingKills.get(0).get(3),
				pendingKills.get(0).get(4), pendingKills.get(0).get(5),
				pendingKills.get(0).get(6), getRecheckMillis());
		pendingKills.remove(0);
	}

	public int getLoopCount() {
		return loopCount;
	}

	public int getMinLifetimeForCustom() {
		return AppHelper.configStore.getInt("AndroidProcessKiller", "MinimunLifetimeForCustom", 10000);
	}

	/**
	 * These are bit flags, and 12 is 8 | 4. Levels 2 and 3 give the strongest mode, level 0 the
	 * task-closing mode, and other levels the default mode for the Android version.
	 */
	public int getStopMode() {
		int statsUnlimited = 1;
		int closeRecentAndStop = 2;
		int softStop = 4;
		int closeTaskAnsStop = 8;
		int closeRecent = 12;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			switch (protectLevel) {
				case 2:
				case 3:
					return statsUnlimited;
				case 0:
					return closeTaskAnsStop;
				default:
					return closeRecentAndStop;
			}
		} else {
			switch (protectLevel) {
				case 2:
				case 3:
					return closeRecentAndStop;
				case 0:
					return closeRecent;
				default:
					return softStop;
			}
		}
	}

    /**
     * The current values act as defaults, so a missing key keeps what was loaded before.
     */
    public void loadSettings() {
		loopCount = AppHelper.configStore.getInt("AndroidProcessKiller", "GifImageLoopCount", loopCount);
		protectLevel = AppHelper.configStore.getInt("AndroidProcessKiller", "ProtectLevel", protectLevel);
		activityShowing = false;
	}

	/**
	 * Names are matched case-insensitively. Any failure is logged and counts as "not running".
	 */
	boolean isProcessActive(String name) {
        try {
            for (String p : MainS.getInstance().getProcessDetector().getRunningProcesses()) {
                if (p.equalsIgnoreCase(name))
                    return true;
            }
        } catch (Exception ex) {
            logger.logMessage("ProcessKiller.isProcessActiveNow() Error:" + ex.getMessage(), MainBase.terminateTag);
        }
		return false;
	}

	void startStopActivity(TimeBossService service, String name, String displayName, String description, String reason,
						   String blockMessage, String blocked, String comments, int timeMillis) {
		// Avoids opening a second stop screen over the settings app while one is already showing.
		if (AppHelper.settingsAppPackage.equals(name) && activityShowing) return;
        AppInfo info = logger.getProcessBase().getAppInfo(name, false);
		String appLabel = name;
		if (info != null)
			appLabel = info.getDisplayName();
		// Recorded so that killStoppedProcess can measure how soon the app came back.
		lastStopTime = System.currentTimeMillis();
        logger.logMessage("ProcessKiller.killProcess() before StopActivity open Lifetime:" + String.valueOf(timeMillis), MainBase.terminateTag);
		Intent intent = StopPipActivity.newIntent2(service, name, displayName, description, reason, appLabel,
				blockMessage, blocked, comments, timeMillis, false);
		service.startActivity(intent);
	}

	/**
	 * Uses a different layout from the queue: index 0 is the name, index 1 a flag, and 2..7 the
	 * stop-screen fields. At level 1, an app still running 3000 ms after the last stop (under
	 * 5000) gets the stop screen again and true is returned.
	 */
	public boolean killStoppedProcess(TimeBossService service, List<String> data) {
        logger.logMessage("ProcessKiller.killProcessStopped() after StopActivity closed", MainBase.terminateTag);
		if (getRecheckMillis() > 0) {
			long elapsed = System.currentTimeMillis() - lastStopTime;
			if (elapsed < getRecheckMillis() && isProcessActive(data.get(0))) {
                logger.logMessage("ProcessKiller.killProcessStopped() after StopActivity closed lo:" + String.valueOf(elapsed), MainBase.terminateTag);
				startStopActivity(service, data.get(0), data.get(2), data.get(3), data.get(4), data.get(5), data.get(6), data.get(7), getRecheckMillis());
				return true;
			}
		}

		// Unless the flag is "1", the desktop is shown once the stop screen is done with.
		if (!data.get(1).equals("1")) {
            logger.showDesktop();
		}
		return false;
	}

    /**
     * Replaces the whole queue. A null or empty list only clears it.
     */
    public synchronized void setPendingKills(List<List<String>> list) {
	    if (!pendingKills.isEmpty())
	        pendingKills.clear();
	    if (list != null && !list.isEmpty())
            pendingKills.addAll(list);
    }
	
	public void setLogger(MainBase l) {
	    logger = l;	    
	}
}
