/*
 * Collects what the internet-access settings need: the package names of installed apps that
 * ProcessBase does not treat as user apps, and, for the current user, the HTTP filter section, the
 * boss flag, the protect level, the blocked program names and an app list from the profile. load
 * runs the two steps in order and sets loaded only if neither throws; on an exception the message
 * is logged and loaded stays as it was. Both loaders are synchronized on the instance, so two
 * loads cannot fill the shared lists at the same time.
 */
package app.ui;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import app.core.MainApp;
import app.core.MainBase;
import app.process.ProcessBase;
import app.rules.AppHelper;
import app.rules.ContentFilter;
import app.rules.IniFile;
import app.rules.UserProfile;

// Данные по настройке доступа в Интернет
public class InternetAccessData {

	/**
	 * Volatile so that isLoaded gives the current value to a thread other than the one that ran
	 * load.
	 */
	private volatile boolean loaded = false;

	final public List<String> forbiddenPackages = new ArrayList<>();
	final public ArrayList<String> systemAppPackages = new ArrayList<>();
	final public List<String> internetForbiddenList = new ArrayList<>();
	final public ContentFilter internetAccessSettings = new ContentFilter();
	public boolean isAllowed = true;
	public int protectLevel = 1;

	public InternetAccessData() {
		loaded = false;
	}

	public boolean isLoaded() {
		return loaded;
	}
	public void load() {
		try {
			loadSystemAppsList();
			loadPrincipalInternet();
			loaded = true;
		} catch (Exception ex){
			log("InternetAccessData.load() Error:"+ex.getMessage(), MainBase.errorLevel);
		}
	}

	private synchronized void loadSystemAppsList() {
		// The list is cleared first, so reloading replaces the entries instead of adding
		// duplicates.
		systemAppPackages.clear();
		final PackageManager pm = MainApp.getInstance().getContext().getPackageManager();
		List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo packageInfo : packages) {
			if (!ProcessBase.isUserApp(packageInfo)) {
				systemAppPackages.add(packageInfo.packageName);
			}
		}
		log("InternetAccessData.loadSystemsAppsList().Count: "+systemAppPackages.size(), MainBase.userLevel);
	}

	public synchronized void loadPrincipalInternet() {
		IniFile cfg = AppHelper.configStore;
		// проверяем наличие файла настроек
		if (!MainApp.getInstance().getStateManager().fileExists("tb1.dat", cfg)) return;
		// инициализируем имя устройства
		MainApp.getInstance().initDeviceName();
		// получаем текущего позьзователя
		String curUser = MainApp.getInstance().readCurrentUser(cfg);
		// настройки фильтра HTTP
		internetAccessSettings.sectionName = curUser;
		internetAccessSettings.loadFrom(cfg, true);
		isAllowed = UserProfile.isBoss(cfg, curUser);
		// The current protectLevel, 1 by default, is the fallback when the config has no
		// ProtectLevel entry.
		protectLevel = AppHelper.configStore.getInt("AndroidProcessKiller", "ProtectLevel", protectLevel);
		// черный список для активности в интернете
		MainApp.getInstance().fillBadProgramNames(forbiddenPackages);
		boolean excludeSystemApps = !UserProfile.isProgramBlackListActive(cfg, curUser, true);
		// When the user's program blacklist is not active, the list named "*Forbidden system
		// apps*" is read; otherwise the list named "*Forbidden*" is read.
		String forbiddenListName = excludeSystemApps ? "*Forbidden system apps*" : "*Forbidden*";
		internetForbiddenList.clear();
		UserProfile.collectAppNames(internetForbiddenList, cfg, curUser, forbiddenListName, false);
		String info = "InternetAccessData.loadTloPrincipalInternet() for user: " + curUser;
		log(info, MainBase.userLevel);
	}

    public void log(String message, String level) {
	}
}
