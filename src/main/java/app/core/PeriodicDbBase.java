package app.core;

import android.content.Context;

import java.io.File;
import java.util.List;

import app.rules.AppHelper;
import app.rules.IniFile;
import app.rules.Section;
import app.rules.SectionType;
import app.rules.UsageSection;
import app.rules.UserProfile;
import app.rules.XorCipher;

/**
 * The config store on disk: tb1.dat in the app's files dir, in XorCipher's encrypted-lines
 * format. The service side (MainS) loads and saves it through an instance; the app side
 * (StateManager) and the receivers share the static load, create and save code.
 */
public class PeriodicDbBase {
	public static final String configFileName = "tb1.dat";

	/**
	 * lastModified of tb1.dat when this process last read or wrote it; the app and the service
	 * share AppHelper.configStore when they run in one process, so this is shared as well.
	 */
	private static long syncedStamp = 0;

	private MainBase host;

	public void setHost(MainBase host) {
		this.host = host;
	}

	/**
	 * Service side: loads tb1.dat into AppHelper.configStore, or creates the first config when
	 * there is none. Returns false only when the file could not be read.
	 */
	public boolean initAndLoad() {
		return loadOrCreate(host, false);
	}

	public void saveTb1() {
		writeTb1(host);
	}

	/**
	 * After the config changed as a whole (command 2, remote config): saves it and makes the
	 * service's parts read it again.
	 */
	public void reload() {
		host.logInfo("PeriodicDbBase.reload()");
		saveTb1();
		fillPrizes(host);
		MainS main = MainS.getInstance();
		if (main.profileMonitor != null) main.profileMonitor.reload();
		main.getAppManager().loadSettings();
		CloudSync.getInstance().refreshEnabled();
	}

	/**
	 * After the prize sections were replaced.
	 */
	public void refresh() {
		fillPrizes(host);
	}

	static File getTb1File(Context context) {
		return new File(context.getFilesDir(), configFileName);
	}

	/**
	 * Reads tb1.dat into config (replacing its content). False when there is no file or it
	 * cannot be read; config is then left as it was.
	 */
	public static boolean readTb1(Context context, IniFile config) {
		return readFile(getTb1File(context), config);
	}

	static boolean readFile(File file, IniFile config) {
		if (!file.exists()) return false;
		try {
			List<String> lines = XorCipher.readEncryptedLines(file, XorCipher.blockSize);
			config.parseLines(lines);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static synchronized boolean loadTb1(MainBase host) {
		File file = getTb1File(host.getContext());
		long stamp = file.lastModified();
		if (!readFile(file, AppHelper.configStore)) {
			host.logMessage("PeriodicDbBase.loadTb1() cannot read " + file, MainBase.errorLevel);
			return false;
		}
		syncedStamp = stamp;
		host.logInfo("PeriodicDbBase.loadTb1() Ok");
		return true;
	}

	static synchronized boolean writeTb1(MainBase host) {
		File file = getTb1File(host.getContext());
		try {
			XorCipher.writeEncryptedLines(file, AppHelper.configStore.toLines(), XorCipher.blockSize);
			syncedStamp = file.lastModified();
			return true;
		} catch (Exception e) {
			host.logMessage("PeriodicDbBase.writeTb1() Error: " + e.getMessage(), MainBase.errorLevel);
			return false;
		}
	}

	/**
	 * First start: the [AndroidConfig] section (protection off) and one child user (not a parent)
	 * named AppHelper.kidLabel with ProcessBase's default app lists, made current and saved.
	 */
	static void createFirstConfig(MainBase host) {
		host.logInfo("PeriodicDbBase.createFirstConfig()");
		IniFile config = AppHelper.configStore;
		config.clear();
		host.setServiceStoppedManually(true);
		String section = AppHelper.newUuid();
		UserProfile child = UserProfile.createUser(config, section, AppHelper.kidLabel, "warning.mp3",
				host.getProcessBase().getDefaultForbiddenApps(), host.getProcessBase().getDefaultAllowedApps());
		child.boss = false;
		child.save(config);
		host.setCurrentUser(section);
		writeTb1(host);
	}

	/**
	 * With onlyIfChanged, a store already in memory is read again only when tb1.dat changed since
	 * this process last read or wrote it. The prize codes are refilled either way.
	 */
	static synchronized boolean loadOrCreate(MainBase host, boolean onlyIfChanged) {
		boolean result = true;
		File file = getTb1File(host.getContext());
		if (!file.exists()) {
			createFirstConfig(host);
		} else if (!onlyIfChanged || AppHelper.configStore.sections.isEmpty() || file.lastModified() != syncedStamp) {
			result = loadTb1(host);
		}
		fillPrizes(host);
		return result;
	}

	/**
	 * The enabled prizes by code (their real name), for MainApp.applyPrizeCode.
	 */
	static void fillPrizes(MainBase host) {
		host.getPrizesByCode().clear();
		for (String sectionName : Section.findSectionsOfType(AppHelper.configStore, SectionType.Prize)) {
			UsageSection prize = new UsageSection(sectionName);
			prize.load(AppHelper.configStore, false);
			if (prize.enabled) host.getPrizesByCode().put(prize.getRealName(), prize);
		}
	}
}
