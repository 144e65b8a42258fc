package app.process;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.core.MainBase;

/**
 * Android 5 and later: the app in front is the one of the last move-to-foreground event
 * (ACTIVITY_RESUMED from Android 10 on, the same value) in the usage events of the last
 * seconds. Without new events the app found before stays in front; its move-to-background
 * event without a new foreground app leaves none.
 */
public class ProcessDetectorLollipop extends ProcessDetector {
	private static final long windowMs = 10000;
	private static final long firstWindowMs = 10 * 60000;

	private String foreground = null;
	private boolean firstQuery = true;

	@Override
	public synchronized List<String> getRunningProcesses() {
		List<String> result = new ArrayList<>(1);
		try {
			UsageStatsManager manager = (UsageStatsManager) host.getContext().getSystemService(Context.USAGE_STATS_SERVICE);
			if (manager != null) {
				long now = System.currentTimeMillis();
				long begin = now - (firstQuery ? firstWindowMs : windowMs);
				firstQuery = false;
				UsageEvents events = manager.queryEvents(begin, now + 1);
				if (events != null) {
					UsageEvents.Event event = new UsageEvents.Event();
					while (events.hasNextEvent()) {
						events.getNextEvent(event);
						int type = event.getEventType();
						if (type == UsageEvents.Event.MOVE_TO_FOREGROUND) {
							foreground = event.getPackageName();
						} else if (type == UsageEvents.Event.MOVE_TO_BACKGROUND) {
							if (event.getPackageName() != null && event.getPackageName().equals(foreground)) {
								foreground = null;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			host.logMessage("ProcessDetectorLollipop.getRunningProcesses() Error: " + e.getMessage(), MainBase.errorLevel);
		}
		if (foreground != null) result.add(foreground);
		return result;
	}
}
