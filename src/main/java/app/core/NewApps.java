/*
 * Tracks which package names have already been seen. For each name not seen before, it adds a
 * program rule to the new-apps black and white groups of every user profile. The seen names live
 * in oldList and are mirrored to tb_new_apps.txt: load reads them back, startRefreshAsync rebuilds
 * them on a background thread from the visible apps, and onNewApp appends to them. setMain must be
 * called first, since the other methods reach the app through main.
 */
package app.core;

import app.rules.AppHelper;
import app.rules.ListType;
import app.rules.ObjectType;
import app.rules.Rule;
import app.rules.Section;
import app.rules.UserProfile;
import app.rules.Utils;
import suggest.AppInfo;

import java.io.File;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class NewApps {
	protected MainS main;
	/**
	 * Shared between the refresh thread and onNewApp, which both hold this object's lock while
	 * changing it.
	 */
	private final List<String> oldList = new LinkedList<String>();

	private synchronized void refreshOldList() {
		makeOldList();
		saveOldList();

	}

	public File getOldListFile() {
		return new File(main.getContext().getFilesDir(), "tb_new_apps.txt");
	}

	public void load() {
		loadOldList();

	}

	/**
	 * Runs refreshOldList on a new thread and returns at once; exceptions are logged at
	 * errorLevel, not thrown.
	 */
	public void startRefreshAsync() {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					main.logInfo("NewApps.Star()");
					refreshOldList();

					main.logInfo("NewApps.Star() Ok");
				} catch (Exception e) {
					main.logMessage("NewApps.Start() " + e.getMessage(), MainBase.errorLevel);
				}
			}
		};

		Thread thread = new Thread(task);
		thread.start();
	}

	public void stop() {
		
	}

	/**
	 * Skips empty names, this app itself, apps whose AppInfo reports isSafe, and names already in
	 * oldList. Any other app is added to the groups, then recorded and saved, so a later call with
	 * the same name stops early.
	 */
	public synchronized void onNewApp(String appName) {
		if (Utils.isEmpty(appName)) return;
		if (AppHelper.isTimeBossApp(appName)) return;
		
		AppInfo appInfo = main.getProcessBase().getAppInfo(appName, false);
		if (appInfo!= null && appInfo.isSafe()) return;

		if (oldList.contains(appName)) return;

		checkNewAppInGroups(appName);
		oldList.add(appName);
		saveOldList();

	}

	/**
	 * Users matched by isSomeone are skipped. The data is saved, and profileMonitor reloaded if
	 * set, only when some profile gained a rule.
	 */
	void checkNewAppInGroups(String appName) {
		Collection<String> names = AppHelper.getUserNames();
		boolean isNeedSaveUsers = false;
		for (String userName : names) {
			if (AppHelper.isSomeone(userName)) continue;
			
			boolean res = addNewAppToUser(appName, userName);
			if (res) isNeedSaveUsers = true;
		}

		if (isNeedSaveUsers) {
			main.getConfigFile().saveTb1();
			TloPrincipalOnServer monitor = main.profileMonitor;
			if (monitor != null) monitor.reload();
		}
	}

	/**
	 * Each call loads a fresh profile for the user from configStore and writes it back only when a
	 * rule was added.
	 */
	boolean addNewAppToUser(String appName, String userName) {
		UserProfile profile = new UserProfile();
		profile.sectionName = userName;
		profile.loadFromStore(AppHelper.configStore);

		boolean res = addNewAppToGroups(appName, profile);
		if (res) profile.save(AppHelper.configStore);
		
		return res;
	}

	/**
	 * For the black list and then the white list, a rule is added only when the profile's chosen
	 * new-apps group exists and is enabled and findByTitleDeep finds no rule with that title
	 * anywhere in the list. Returns true if either list changed.
	 */
	boolean addNewAppToGroups(String appName, UserProfile profile) {
		boolean res = false;
		
		Rule groupRuleBlack = profile.getProgramBlackList().findByName(profile.groupForNewAppsBlack);
		if (groupRuleBlack != null && groupRuleBlack.enabled) {
			Rule rule = profile.getProgramBlackList().findByTitleDeep(appName);

			if (rule == null) {// Add rule
				main.logInfo("NewApps.checkNewAppInGroupForUser  add: " + appName);
				rule = new Rule(groupRuleBlack, Section.newSectionName(), ListType.ProgramBlack, true);
				rule.setRealName(appName);
				rule.objectType=ObjectType.Exe;
				rule.enabled = true;
				groupRuleBlack.children.addRule(rule);
				res = true;
			}
		}
		
		Rule groupRuleWhite = profile.getProgramWhiteList().findByName(profile.groupForNewAppsWhite);
		if (groupRuleWhite != null && groupRuleWhite.enabled) {
			Rule rule = profile.getProgramWhiteList().findByTitleDeep(appName);

			if (rule == null) {// Add rule
				rule = new Rule(groupRuleWhite, Section.newSectionName(), ListType.ProgramWhite, true);
				rule.setRealName(appName);
				rule.objectType=ObjectType.Exe;
				rule.enabled = true;
				groupRuleWhite.children.addRule(rule);
				res = true;
			}
		}
		
		return res;
	}

	/**
	 * A missing file leaves oldList empty; a read error is logged and also leaves it empty, since
	 * addAll is not reached.
	 */
	void loadOldList() {
		oldList.clear();

		File file = getOldListFile();
		if (file == null || !file.exists()) return;

		try {
			main.logInfo("NewApps.loadOldList()");

			List<String> list = Utils.readLines(file.toString());
			oldList.addAll(list);

			main.logInfo("NewApps.loadOldList() Ok: " + String.valueOf(oldList.size()));

		} catch (Exception e) {
			main.logInfo("NewApps.loadOldList() Error: " + e.getMessage());
		}
	}

	/**
	 * Rebuilds the list from getVisibleApps(false, false), keeping each package name once.
	 */
	void makeOldList() {
		oldList.clear();

		LinkedList<AppInfo> apps = main.getProcessBase().getVisibleApps(false,false);

		main.logInfo("NewApps.makeOldList() 1: " + String.valueOf(apps.size()));

		for (AppInfo app : apps) {
			if (!oldList.contains(app.getPackageName())) oldList.add(app.getPackageName());
		}

		main.logInfo("NewApps.makeOldList() 2: " + String.valueOf(apps.size()));
	}

	/**
	 * An empty list deletes the file instead of writing an empty one, so a later loadOldList finds
	 * nothing to read.
	 */
	void saveOldList() {

		try {
			File file = getOldListFile();

			if (oldList.isEmpty()) {
				if (file.exists()) file.delete();
			} else {
				main.logInfo("NewApps.saveOldList()");
				Utils.writeLines(file.toString(), oldList);
				main.logInfo("NewApps.saveOldList() Ok: " + String.valueOf(oldList.size()));
			}
		} catch (Exception e) {
			main.logInfo("NewApps.saveOldList() Error: " + e.getMessage());
		}
	}

	public void setMain(MainS main) {
		this.main = main;
	}
}
