package app.core;

import android.content.Context;
import android.content.Intent;

import com.lorleza.android.timeboss.TimeBossService;

import java.io.File;

import app.rules.AppHelper;
import app.rules.IniFile;
import app.ui.ServiceController;

/**
 * App side of the config store (tb1.dat) and of the service's life.
 */
public class StateManager {
	private MainApp host;

	public void setHost(MainApp host) {
		this.host = host;
	}

	/**
	 * Loads tb1.dat into AppHelper.configStore, or creates the first config. While the service
	 * runs in this process the store in memory is the live one and is kept. Returns true while
	 * protection is off (the parent stopped it, or it was never started).
	 */
	public boolean initialize() {
		boolean serviceHere = MainS.getInstance().profileMonitor != null;
		if (serviceHere) {
			PeriodicDbBase.fillPrizes(host);
		} else {
			PeriodicDbBase.loadOrCreate(host, true);
		}
		host.getAppManager().loadSettings();
		return host.isServiceStoppedManually();
	}

	public void saveTb1() {
		PeriodicDbBase.writeTb1(host);
	}

	/**
	 * Saves the config, then starts the service with it (command 2), unless protection is off.
	 */
	public void startService() {
		saveTb1();
		if (host.isServiceStoppedManually()) return;
		ServiceController.sendServiceCommandWithList(host.getContext(), 2, AppHelper.configStore.toLines());
	}

	/**
	 * Saves the config, then stops the service.
	 */
	public void stopService() {
		saveTb1();
		Context context = host.getContext();
		context.stopService(new Intent(context, TimeBossService.class));
	}

	/**
	 * True when the file is in the files dir. An empty cfg is filled from it.
	 */
	public boolean fileExists(String name, IniFile cfg) {
		File file = new File(host.getContext().getFilesDir(), name);
		if (!file.exists()) return false;
		if (cfg != null && cfg.sections.isEmpty()) PeriodicDbBase.readFile(file, cfg);
		return true;
	}
}
