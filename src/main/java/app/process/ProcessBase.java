package app.process;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import app.core.MainBase;
import app.rules.AppHelper;
import app.rules.Utils;
import suggest.AppInfo;

/**
 * What the app knows of the installed apps, answered from the PackageManager: labels, system
 * flag, browsers, icons, and which apps are never checked or offered.
 */
public class ProcessBase {
	private MainBase host;

	/**
	 * System apps a child opens, which the app lists offer like user apps.
	 */
	private static final Set<String> systemPackages = new HashSet<>(Arrays.asList(
			AppHelper.settingsAppPackage, AppHelper.chromePackage, AppHelper.googleSearchPackage,
			AppHelper.yandexSearchPackage, AppHelper.googleVideosPackage, AppHelper.googleMusicPackage,
			AppHelper.playStorePackage, AppHelper.youtubePackage, AppHelper.samsungAppsPackage,
			AppHelper.samsungGameHomePackage));

	/**
	 * System parts that come to the front without the child opening them.
	 */
	private static final Set<String> ignoredPackages = new HashSet<>(Arrays.asList(
			AppHelper.googlePlayServicesPackage, AppHelper.samsungSpagePackage, AppHelper.samsungArzonePackage));

	/**
	 * Without these the device cannot be used, so they are never stopped.
	 */
	private static final Set<String> excludedPackages = new HashSet<>(Arrays.asList(
			"android", "com.android.systemui"));

	public void init(MainBase host) {
		this.host = host;
	}

	private PackageManager getPackageManager() {
		return host.getContext().getPackageManager();
	}

	/**
	 * A non-system app (an updated system app is still a system app).
	 */
	public static boolean isUserApp(ApplicationInfo info) {
		return (info.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
	}

	/**
	 * The entry for a web address or another name that is no installed app.
	 */
	public static AppInfo createSystemInfo(String name) {
		return new AppInfo(name, name, true, false);
	}

	public static boolean isSystemPackage(String packageName) {
		if (Utils.isEmpty(packageName)) return false;
		return systemPackages.contains(packageName) || packageName.startsWith(AppHelper.youtubeAppsPackage);
	}

	/**
	 * With create, a name that is no installed app still gets an entry (a web address a system
	 * entry, anything else one labelled with the name itself); without, it gives null.
	 */
	public AppInfo getAppInfo(String packageName, boolean create) {
		if (!Utils.isEmpty(packageName)) {
			try {
				PackageManager pm = getPackageManager();
				ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
				return toAppInfo(pm, info, true, isBrowser(info.packageName));
			} catch (Exception e) {
				// not installed
			}
		}
		if (!create) return null;
		if (packageName == null) packageName = "";
		if (AppHelper.isWebAddress(packageName)) return createSystemInfo(packageName);
		return new AppInfo(packageName, packageName, false, false);
	}

	private static AppInfo toAppInfo(PackageManager pm, ApplicationInfo info, boolean withLabel, boolean browser) {
		String label = null;
		if (withLabel) {
			CharSequence text = pm.getApplicationLabel(info);
			label = text == null ? info.packageName : text.toString();
		}
		return new AppInfo(info.packageName, label, !isUserApp(info), browser);
	}

	/**
	 * Never checked: the system UI, the home screens and this app itself.
	 */
	public boolean isExcludedApp(String packageName) {
		if (Utils.isEmpty(packageName)) return true;
		if (excludedPackages.contains(packageName)) return true;
		if (AppHelper.isTimeBossApp(packageName)) return true;
		return getHomePackages().contains(packageName);
	}

	/**
	 * Not checked: system parts the child does not open, and system apps without a launcher
	 * entry.
	 */
	public boolean isIgnoredApp(String packageName) {
		if (Utils.isEmpty(packageName)) return true;
		if (ignoredPackages.contains(packageName)) return true;
		try {
			PackageManager pm = getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
			return !isUserApp(info) && !isSystemPackage(packageName) && pm.getLaunchIntentForPackage(packageName) == null;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The settings app, whose use the "system settings allowed" option governs.
	 */
	public boolean isSettingsApp(String packageName) {
		return AppHelper.settingsAppPackage.equalsIgnoreCase(packageName);
	}

	public boolean isSystemApp(String packageName) {
		if (Utils.isEmpty(packageName)) return false;
		try {
			return !isUserApp(getPackageManager().getApplicationInfo(packageName, 0));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Apps that cannot be put into a group: this app and those never checked.
	 */
	public boolean isUserBlocked(String packageName) {
		return isExcludedApp(packageName);
	}

	/**
	 * Names that cannot become a rule.
	 */
	public boolean isInvalidApp(String name) {
		if (Utils.isEmpty(name)) return true;
		if (!host.isValidProgramName(name)) return true;
		return isExcludedApp(name);
	}

	/**
	 * An app that opens web addresses (it answers ACTION_VIEW for http), or a known browser or
	 * search app.
	 */
	public boolean isBrowser(String packageName) {
		if (Utils.isEmpty(packageName)) return false;
		return isKnownBrowser(packageName) || !resolvePackages(browserIntent().setPackage(packageName)).isEmpty();
	}

	private static boolean isKnownBrowser(String packageName) {
		return packageName.equals(AppHelper.chromePackage) || packageName.equals(AppHelper.googleSearchPackage)
				|| packageName.equals(AppHelper.yandexSearchPackage);
	}

	private static Intent browserIntent() {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")).addCategory(Intent.CATEGORY_BROWSABLE);
	}

	private Set<String> getHomePackages() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		return resolvePackages(intent);
	}

	private Set<String> resolvePackages(Intent intent) {
		Set<String> result = new HashSet<>();
		try {
			List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
			if (list != null) {
				for (ResolveInfo info : list) {
					if (info.activityInfo != null) result.add(info.activityInfo.packageName);
				}
			}
		} catch (Exception e) {
			host.logMessage("ProcessBase.resolvePackages() Error: " + e.getMessage(), MainBase.errorLevel);
		}
		return result;
	}

	/**
	 * Every installed app; without includeAll only those with a launcher entry. Labels are
	 * loaded only with withLabels (getName then gives null).
	 */
	public List<AppInfo> getInstalledApps(boolean includeAll, boolean withLabels) {
		List<AppInfo> result = new ArrayList<>();
		PackageManager pm = getPackageManager();
		Set<String> browsers = resolvePackages(browserIntent());
		for (ApplicationInfo info : pm.getInstalledApplications(0)) {
			if (!includeAll && pm.getLaunchIntentForPackage(info.packageName) == null) continue;
			boolean browser = browsers.contains(info.packageName) || isKnownBrowser(info.packageName);
			result.add(toAppInfo(pm, info, withLabels, browser));
		}
		return result;
	}

	/**
	 * The apps with a launcher entry; system apps only with includeSystem.
	 */
	public LinkedList<AppInfo> getVisibleApps(boolean includeSystem, boolean withLabels) {
		LinkedList<AppInfo> result = new LinkedList<>();
		for (AppInfo app : getInstalledApps(false, withLabels)) {
			if (!includeSystem && app.isSystemApp()) continue;
			result.add(app);
		}
		return result;
	}

	/**
	 * The default apps of a new user's forbidden groups ("*Forbidden*" and "*Forbidden system
	 * apps*"): the app stores, through which apps get installed.
	 */
	public List<String> getDefaultForbiddenApps() {
		List<String> result = new ArrayList<>();
		result.add(AppHelper.playStorePackage);
		result.add(AppHelper.samsungAppsPackage);
		return result;
	}

	/**
	 * The default apps of a new user's "*Allowed*" group: none.
	 */
	public List<String> getDefaultAllowedApps() {
		return new ArrayList<>();
	}

	public Bitmap loadIcon(AppInfo app) {
		return getIconBitmap(app);
	}

	/**
	 * The app's icon, or the system's default icon for a name that is no installed app.
	 */
	public Bitmap getIconBitmap(AppInfo app) {
		PackageManager pm = getPackageManager();
		Drawable drawable = null;
		if (app != null && !Utils.isEmpty(app.getPackageName())) {
			try {
				drawable = pm.getApplicationIcon(app.getPackageName());
			} catch (Exception e) {
				// not installed
			}
		}
		if (drawable == null) drawable = pm.getDefaultActivityIcon();
		return toBitmap(drawable);
	}

	private static Bitmap toBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int width = Math.max(1, drawable.getIntrinsicWidth());
		int height = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}
}
