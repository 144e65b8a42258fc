package app.process;

import java.util.List;

import app.core.MainBase;

/**
 * Finds the app in front. MainBase chooses the kind once, by Android version.
 */
public abstract class ProcessDetector {
	protected MainBase host;

	public void setHost(MainBase host) {
		this.host = host;
	}

	/**
	 * The package names of the apps in front (at most one on current Android versions); empty
	 * when none is known.
	 */
	public abstract List<String> getRunningProcesses();
}
