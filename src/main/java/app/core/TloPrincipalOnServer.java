package app.core;

import com.lorleza.android.timeboss.R;
import com.lorleza.android.timeboss.TimeBossService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.rules.AppHelper;
import app.rules.CheckResult;
import app.rules.EventType;
import app.rules.IniFile;
import app.rules.ProtectionMode;
import app.rules.Rule;
import app.rules.TimeLimit;
import app.rules.UserProfile;
import app.rules.Utils;
import app.ui.BroadcastSender;
import app.ui.ServiceController;
import suggest.AppInfo;

/**
 * Checks running apps and visited URLs against the rules of the active time limit profile,
 * queues the ones to stop and reports the resulting events.
 */

public class TloPrincipalOnServer extends UserProfile {
    /**
     * Key is the process name. The value is [active flag "1" or "", name, display name, apk
     * entry], and the name at index 1 equals the key.
     */
    private final HashMap<String, List<String>> activeApps = new HashMap<>();
    private final List<String> forbiddenKeywords = new ArrayList<>();
    private boolean screenSaverActive = false;
    private boolean sessionLocked = false;
    /**
     * Utils.maxDate means "no state change pending", so a timeout can never be reached from it.
     */
    private Date stateChangedAt = Utils.maxDate;
    public boolean ignoreSelf = false;
    String tag = "";

    public TloPrincipalOnServer(String profileName) {
        MainS.getInstance().logInfo("TloPrincipalOnServer.Create");
        sectionName = profileName;
        loadFromStore(AppHelper.configStore);
        // by default we assume that the screen saver is inactive and the session is active
        screenSaverActive = false;
        sessionLocked = false;
        stateChangedAt = Utils.maxDate; // date of the last state change.
    }

    /**
     * Disables every black-list rule except "*Forbidden*" and every white-list rule except
     * "*Forbidden system apps*" and whitelist groups. An enabled whitelist group always counts as
     * a change, so such a profile is saved on every call.
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean updateStates() {
        boolean wasChanged = false;
        for (Rule rule : programBlackList.items) {
            if (rule.enabled && !rule.getRealName().equals("*Forbidden*")) {
                rule.enabled = false;
                wasChanged = true;
            }
        }
        boolean simpleMode = isSimpleModeEnabled(AppHelper.configStore);
        for (Rule rule : programWhiteList.items) {
            if (rule.enabled) {
                String realName = rule.getRealName();
                if (!realName.equals("*Forbidden system apps*") && !MainS.getInstance().isWhitelistGroup(realName)) {
                    rule.enabled = false;
                    wasChanged = true;
                }
                // turn off time limit for "allowed blocks" in white list
                if (MainS.getInstance().isWhitelistGroup(realName)) {
                    rule.timeLimit.setUnlimited();
                    rule.timeLimit.nonStop = false;
                    wasChanged = true;
                }
            }
        }
        // The URL black list is switched on only when simple mode is off and it isn't on already.
        if (simpleMode || programBlackListActive) {
        } else {
            programBlackListActive = true;
            wasChanged = true;
        }
        if (wasChanged) {
            save(AppHelper.configStore);
        }
        return wasChanged;
    }

    @Override
    public void loadFromStore(IniFile store) {
        super.loadFromStore(store);
        // Keywords are refilled on every load. Titles are lowercased before matching, but keywords
        // are compared as stored.
        MainS.getInstance().fillBadProgramNames(forbiddenKeywords);
    }

    /**
     * Starts the profile: logs the start event and resets the tracked state.
     */
    public void start() {
        MainS.getInstance().logInfo("TloPrincipalOnServer.Start");
        reportEventOnly(EventType.Start);
        screenSaverActive = false; // we assume screen saver to be off when reset.
        stateChangedAt = Utils.maxDate;
        activeApps.clear();
    }

    /**
     * Stops the profile: reports all tracked apps as stopped and logs the stop event.
     */
    public void stop() {
        MainS.getInstance().logInfo("TloPrincipalOnServer.Stop");
        if (sessionLocked) {
            reportProgram(EventType.ProgramStop, AppHelper.screenSaverLabel);
        }
        if (screenSaverActive) {
            reportProgram(EventType.ProgramStop, AppHelper.screenSaverLabel);
        }
        stopAllApps();
        AppHelper.sleepQuietly(1);
        reportEventOnly(EventType.Stop);
    }


    public void runRefresh() {
        refreshRunningApps();
    }

    /**
     * Counts the time spent under the quota and shows warnings when needed.
     *
     * @return true if no time is left, false otherwise
     */
    boolean checkTimeQuota(TimeLimit quota, boolean warnings, CheckResult result,
                           CheckResult breakResult, String appName, boolean isWeb,
                           CheckResult nextTime) {
        // Outputs are reset first, so values from an earlier call never leak into this result.
        result.nonStop = false;
        breakResult.nonStop = false;
        nextTime.until = Utils.minDate;

        // count how much time the user has spent.
        final Date now = new Date();
        quota.countUsage(now);
        int allowed = quota.getAllowedMinutes(now);
        // no time left
        if (allowed == 0) {
            // When the quota will allow time again later, nextTime.until receives the moment it
            // does, for the "wait until" message.
            if (quota.computeAllowed(now, true) > 0) {
                nextTime.until = quota.getBlockedFrom(now);
            }
            return true;
        }
        if (warnings) warnUser(now, quota, allowed, false, false, appName, isWeb);

        int remaining = -1;
        // Breaks are only considered when at least 3 minutes are allowed. A remaining value of 0
        // means a break is due now, and it blocks as a non-stop break.
        if (allowed >= 3) {
            remaining = quota.remainingMinutes(now, breakResult);
            if (remaining >= 0) {
                if (remaining == 0) {
                    result.nonStop = true;
                    return true;
                }
                if (warnings) warnUser(now, quota, remaining, true, breakResult.nonStop, appName, isWeb);
            }
        }

        Rule group = (Rule) quota.profile;

        if (group == null) {
            return false;
        }

        int msgKey = R.string.CS_LOG_INFO1_REMAINING_TIME;
        int minutesRemaining = allowed;
        // Example: 30 minutes allowed but a break in 10 means the reminder says 10 minutes before
        // the break.
        if (remaining > 0 && remaining < allowed) {
            // at first break, to not confuse a user let's notify that the break should be in
            // [remaining] minutes.
            msgKey = R.string.CS_LOG_INFO1_REMAINING_TIME_BEFORE_BREAK;
            minutesRemaining = remaining;
        }
        final Date now1 = new Date();
        // no reminder when the remaining time reaches past the end of the day
        if (1440 - (Utils.getMinutesOfDay(now1)) <= minutesRemaining + 2) {
            return false;
        }

        // only remind at multiples of the reminder interval
        if (minutesRemaining % (AppHelper.reminderIntervalMinutes) != 0) {
            return false;
        }
        // do not repeat a reminder within the next two minutes
        if (!now1.after(quota.previousDate)) {
            return false;
        }
        // Blocks repeats for the next two minutes.
        quota.previousDate = Utils.addMinutes(now1, 2);

        reportUrl(EventType.Service,
                MainS.getInstance().getContext().getString(R.string.CS_Group) + " " + group.description,
                MainS.getInstance().getContext().getString(msgKey) + " " + AppHelper.formatDuration(minutesRemaining));

        return false;
    }

    /**
     * The timeout is in milliseconds. It returns true only while the screen saver has been active
     * for longer than the timeout.
     */
    public boolean isScreenSaverTimedOut(long timeout) {
        if (screenSaverActive) {
            final Date now = new Date();
            if (now.after(stateChangedAt)) {
                long delta = now.getTime() - stateChangedAt.getTime();
                if (delta > timeout) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks run while neither the screen saver nor a locked session is active, or always when
     * screen-saver mode is enabled.
     */
    private boolean isActive() {
        return !(screenSaverActive || sessionLocked) || useScreensaverTime();
    }

    /**
     * Replaces the whole stop queue with at most this app, so earlier pending entries are dropped.
     */
    public void checkAppAndSend(TimeBossService service, String name, String title) {
        if (boss) return;
        if (AppHelper.isTimeBossApp(name)) return;
        if (isActive()) {
            List<List<String>> kills = new ArrayList<>();
            ArrayList<String> terminate = new ArrayList<>(6);
            if (checkAppToTerminate(false, name, title, terminate))
                kills.add(terminate);
            MainS.getInstance().getAppManager().setPendingKills(kills);
            MainS.getInstance().getAppManager().killNextProcess(service);
        }
    }

    /**
     * Appends seven entries in the order ProcessKiller expects. The blocked flag is "0" for apps;
     * URLs use "1".
     */
    boolean checkAppToTerminate(boolean fullCheck, String name, String title, ArrayList<String> data) {
        CheckResult terminationData = new CheckResult("");

        if (checkShouldTerminate(fullCheck, name, title, terminationData, false)) {
            reportWithDetails(EventType.ProgramTerminate, name, title, terminationData.reason + " " + terminationData.details);
            data.add(name);
            data.add(terminationData.name);
            data.add(terminationData.realName);
            data.add(terminationData.description);
            data.add(terminationData.reason);
            data.add(boolToFlag(false));
            data.add(contentFilter.getHomeUrl());
            MainS.getInstance().logInfo("TloPrincipalOnServer.processCheckToTerminate()" + " tokill(0):" + name);
            return true;
        }
        return false;
    }

    private boolean matchesUrl(String name, String title) {
        return false;
    }

    /**
     * Returns true when the app or URL must be stopped and fills terminationData with the group
     * and reason.
     */
    private synchronized boolean checkShouldTerminate(boolean fullCheck, String appName, String title,
                                                      CheckResult terminationData, boolean isWeb) {
        if (Utils.isEmpty(appName)) return false;
        if (!isActive()) return false;
        if (MainS.getInstance().getProcessBase().isExcludedApp(appName))
            return false;

        if (MainS.getInstance().getProcessBase().isIgnoredApp(appName))
            return false;

        CheckResult quotaResult = new CheckResult();
        CheckResult breakResult = new CheckResult();
        CheckResult nextTime = new CheckResult();

        boolean resultOK = false;
        Rule detectedGroup = null;

        if (!boss) {
            if (appName.equalsIgnoreCase(AppHelper.settingsAppPackage) && ignoreSelf) {
                return false;
            }
            // an app whose title contains a forbidden keyword is stopped at once
            if (!isWeb) {
                if (!Utils.isEmpty(title)) {
                    title = title.toLowerCase();
                    for (String keyword : forbiddenKeywords) {
                        if (title.contains(keyword)) {
                            String name;
                            if (!programBlackListActive) {
                                name = "*Forbidden system apps*";
                            } else {
                                name = "*Forbidden*";
                            }
                            Rule activeGroup = getActiveList().findByTitle(name);
                            terminationData.reason = AppHelper.forbiddenLabel;
                            if (activeGroup != null) {
                                terminationData.name = activeGroup.sectionName;
                                terminationData.realName = activeGroup.getRealName();
                                terminationData.description = activeGroup.description;
                            }
                            terminationData.details = AppHelper.uninstallProtectionMessage;
                            return true;
                        }
                    }
                }
            }

            // White-list mode: a matched group is judged by its own quota. Otherwise, anything not
            // whitelisted falls under the "all apps" or "all websites" group.
            if (!programBlackListActive) {
                detectedGroup = programWhiteList.findBestMatch(appName, "", isWeb);
                boolean AppOK;
                if (detectedGroup == null) {
                    // no matching group: check whether the app or website is whitelisted
                    if (isWeb) {
                        AppOK = contentFilter.isHomeUrl(appName);
                    } else {
                        AppInfo info = MainS.getInstance().getProcessBase().getAppInfo(appName, false);
                        if (info != null) {
                            AppOK = info.isWhitelisted();
                        } else {
                            AppOK = false;
                        }
                    }
                } else AppOK = false;

                if (detectedGroup == null) {
                    // apps and websites outside the white list fall under the "all apps/websites" group
                    resultOK = !AppOK;

                    // If that group is missing or disabled, resultOK stays true, so the app is
                    // stopped outright.
                    if (resultOK) {
                        String name;
                        if (isWeb) {
                            name = "*AllWebsitesInWL*";
                        } else {
                            name = "*AllAppsInWL*";
                        }
                        Rule activeGroup = getActiveList().findByTitle(name);
                        if (activeGroup != null) {
                            if (!activeGroup.enabled) {
                                terminationData.details = AppHelper.whitelistMessage;
                                terminationData.description = AppHelper.forbiddenLabel;
                            } else {
                                // check the time.
                                quotaResult.nonStop = false;
                                breakResult.nonStop = false;
                                resultOK = checkTimeQuota(activeGroup.timeLimit, !fullCheck, quotaResult, breakResult, appName, isWeb, nextTime);
                                if (!resultOK) {
                                    quotaResult.nonStop = false;
                                    breakResult.nonStop = false;
                                } else {
                                    terminationData.details = AppHelper.getItemName(activeGroup, false);
                                }
                            }
                        }
                    }
                } else {
                    if (detectedGroup != null) {
                        quotaResult.nonStop = false;
                        breakResult.nonStop = false;
                        resultOK = checkTimeQuota(detectedGroup.timeLimit, !fullCheck, quotaResult, breakResult, appName, isWeb, nextTime);
                        if (resultOK) {
                            terminationData.details = AppHelper.getItemName(detectedGroup, false);
                        } else {
                            quotaResult.nonStop = false;
                            breakResult.nonStop = false;
                        }
                    }
                }
            } else {
                // Black-list mode: only apps matching a rule can be stopped; unmatched apps always
                // pass.
                detectedGroup = programBlackList.findMatch(appName, "", isWeb);
                if (detectedGroup != null) {
                    quotaResult.nonStop = false;
                    breakResult.nonStop = false;
                    resultOK = checkTimeQuota(detectedGroup.timeLimit, !fullCheck, quotaResult, breakResult, appName, isWeb, nextTime);
                    if (resultOK) {
                        terminationData.details = AppHelper.getItemName(detectedGroup, false);
                    }
                }
            }
        }
        // The reason comes from the protection mode. If the mode has no text, it falls back to the
        // forbidden label, a "wait until" time, or the plain time-over message.
        if (resultOK) {
            AppHelper.sleepQuietly(1);
            ProtectionMode mode = ProtectionMode.Default;
            if (quotaResult.nonStop) {
                mode = ProtectionMode.NonStop;
                if (breakResult.nonStop) {
                    mode = ProtectionMode.NonStopInBreak;
                }
            }
            terminationData.reason = AppHelper.describeMode(mode);
            if (detectedGroup != null && mode == ProtectionMode.NonStopInBreak) {
                terminationData.reason = terminationData.reason + " " + detectedGroup.timeLimit.getBreakMessage();
            }
            if (Utils.isEmpty(terminationData.reason)) {
                terminationData.reason = AppHelper.timeOverMessage;
                if (detectedGroup != null) {
                    if (MainS.getInstance().isForbiddenGroup(detectedGroup.getRealName())) {
                        terminationData.reason = AppHelper.forbiddenLabel;
                    } else {
                        if (nextTime.until.after(new Date())) {
                            terminationData.reason = AppHelper.waitUntilLabel + " " + AppHelper.formatTimeShort(nextTime.until);
                        }
                    }
                }
            }
        }
        // Group fields set here override those filled in earlier.
        if (detectedGroup != null) {
            terminationData.name = detectedGroup.sectionName;
            terminationData.realName = detectedGroup.getRealName();
            terminationData.description = detectedGroup.description;
        }

        return resultOK;
    }

    /**
     * Updates the list of running apps, reports started and stopped ones and queues apps to stop.
     */
    private void refreshRunningApps() {
        // The queue is always replaced, so while checks are paused it is cleared.
        List<List<String>> kills = new ArrayList<>();
        if (isActive()) {
            // set all apps as being inactive.
            markAllInactive();
            // mark running apps as being active
            List<String> active = MainS.getInstance().getProcessDetector().getRunningProcesses();
            for (String name : active) {
                if (activeApps.containsKey(name)) {
                    List<String> status = activeApps.get(name);
                    status.set(0, "1");
                }
            }
            stopInactiveApps();

            for (String name : active) {
                // The app's own packages are never tracked or stopped.
                if (AppHelper.isTimeBossApp(name))
                    continue;
                List<String> status;
                boolean isNewService = !activeApps.containsKey(name);
                String description, entry;
                if (isNewService) {
                    AppInfo appInfo = MainS.getInstance().getProcessBase().getAppInfo(name, false);
                    status = new ArrayList<>(4);
                    status.add("1");
                    status.add(name);
                    if (appInfo != null) {
                        description = appInfo.getDisplayName();
                        entry = appInfo.getApkName();
                    } else {
                        description = name;
                        // Without app info, the entry is formed as name + ".apk".
                        entry = description + ".apk";
                    }
                    status.add(description);
                    status.add(entry);
                    reportApp(EventType.ProgramStart, status);
                    AppHelper.sleepQuietly(1);
                    activeApps.put(name, status);
                } else {
                    status = activeApps.get(name);
                    status.set(0, "1");
                }
                MainS.getInstance().getNewAppsMonitor().onNewApp(name);
                ArrayList<String> terminate = new ArrayList<>(6);
                // terminate a program as soon as possible.
                if (checkAppToTerminate(isNewService, name, status.get(2), terminate)) {
                    kills.add(terminate);
                }
            }
        }
        MainS.getInstance().getAppManager().setPendingKills(kills);
    }

    private String boolToFlag(boolean entry) {
        return entry ? "1" : "0";
    }

    private void markAllInactive() {
        for (List<String> s : activeApps.values()) {
            s.set(0, "");
        }
    }

    private void stopInactiveApps() {
        List<String> stoppedServices = new ArrayList<>();
        for (List<String> status : activeApps.values()) {
            // active or not?
            if (Utils.isEmpty(status.get(0))) {
                stoppedServices.add(status.get(1));
            }
        }
        stopApps(stoppedServices);
    }

    /**
     * Reports each app stopped and then forgets it. Names must be keys of activeApps.
     */
    private void stopApps(List<String> apps) {
        for (int i = apps.size() - 1; i >= 0; i--) {
            String s = apps.get(i);
            List<String> status = activeApps.get(s);
            reportApp(EventType.ProgramStop, status);
            activeApps.remove(s);
        }
    }

    private void stopAllApps() {
        List<String> keys = new ArrayList<>();
        for (List<String> s : activeApps.values()) {
            keys.add(s.get(1));
        }
        stopApps(keys);
    }

    private void stopLockedSession(boolean screenSaver) {
        if (boss) return;
        MainS.getInstance().getCacheNames().size();
    }

    private void reportEventOnly(EventType type) {
        MainS.getInstance().getFileLogger().logEventWithDetails(userName, type, null, null, null);
    }

    private void reportWithDetails(EventType type, String name, String title, String comments) {
        MainS.getInstance().getFileLogger().logEventWithDetails(userName, type, name, title, comments);
    }

    private void reportIfEnabled(EventType type, String title, String name, String comments) {
        if (!logEnabled)
            return;

        if (!logProgram && !logSystemProgram)
            return;

        boolean isWeb = matchesUrl(title, name);
        // matchesUrl always returns false, so only logProgram decides whether anything is
        // reported.
        if ((!logProgram || isWeb) && (!logSystemProgram || !isWeb))
            return;

        reportWithDetails(type, title, name, comments);
    }

    private void reportApp(EventType type, List<String> appData) {
        // Passes the apk entry as title, the display name as name and the process name as
        // comments.
        reportIfEnabled(type, appData.get(3), appData.get(2), appData.get(1));
    }

    boolean warnUser(Date now, TimeLimit quota, int remaining, boolean breaks, boolean pause, String appName, boolean isWeb) {
        CheckResult notification = new CheckResult();

        // No warning is due when prepareWarning returns false, and nothing is reported or sent.
        if (!quota.prepareWarning(now, warningConfig, remaining, breaks, pause, notification)) return false;

        String msg = notification.reason;
        reportWithDetails(EventType.Warning, msg, notification.name, AppHelper.getItemName((Rule) quota.profile, false));

        AppInfo appInfo = MainS.getInstance().getProcessBase().getAppInfo(appName, false);
        String description;
        if (appInfo != null) {
            description = appInfo.getDisplayName();
        } else {
            description = appName;
        }

        // Eight values in a fixed order for service command 1111. The receiver depends on this
        // order.
        List<String> params = new ArrayList<>(10);
        params.add(appName);
        params.add(description);
        params.add(((Rule) quota.profile).sectionName);
        params.add(((Rule) quota.profile).getRealName());
        params.add(((Rule) quota.profile).description);
        params.add(notification.name);
        params.add(String.valueOf(breaks));
        params.add(boolToFlag(isWeb));

        ServiceController.sendServiceCommandWithList(MainS.getInstance().getContext(), 1111, params);

        return true;
    }

    public void onContentStopped(TimeBossService service, ArrayList<String> data) {
        if (boss) return;
        String name = data.get(1);
        // data holds: 1 name, 2 reason text, 3 web flag, 4 system flag. System content is only
        // reported, never stopped.
        boolean isWeb = "1".equals(data.get(3));
        boolean isSystem = "1".equals(data.get(4));

        AppInfo appInfo = MainS.getInstance().getProcessBase().getAppInfo(name, false);
        String description = "";
        if (appInfo != null) {
            description = appInfo.getDisplayName();
        }

        reportWithDetails(EventType.ContentStop, data.get(2), description, name);
        if (!isSystem) {
            String label;
            Rule rule;
            if (programBlackListActive) {
                label = "*Forbidden*";
                rule = programBlackList.findByTitle(label);
            } else {
                label = "*Forbidden system apps*";
                rule = programWhiteList.findByTitle(label);
            }
            if (rule != null) {
                List<List<String>> list = new ArrayList<>();
                ArrayList<String> terminate = new ArrayList<>(7);
                terminate.add(data.get(1));
                terminate.add(rule.sectionName);
                terminate.add(rule.getRealName());
                terminate.add(rule.description);
                terminate.add(data.get(2));
                // Blocked flag "3" marks web content and "4" app content. URL blocks use "2", and
                // quota stops use "0" or "1".
                terminate.add(isWeb ? "3" : "4");
                terminate.add(contentFilter.getHomeUrl());
                list.add(terminate);
                MainS.getInstance().getAppManager().setPendingKills(list);
                MainS.getInstance().getAppManager().killNextProcess(service);
            }
        }
    }

    public void reportProgram(EventType type, String data) {
        MainS.getInstance().getFileLogger().logEventWithDetails(userName, type, data, null, null);
    }

    public void reportUrl(EventType type, String data, String extra) {
        MainS.getInstance().getFileLogger().logEventWithDetails(userName, type, data, extra, null);
    }

    public void onScreenSaverStarted() {
        // Repeat notifications are ignored, so stateChangedAt keeps the first start time.
        if (screenSaverActive) return;
        screenSaverActive = true;
        stateChangedAt = new Date();
        // When checks pause during the screen saver, every tracked app is reported stopped.
        if (!useScreensaverTime()) {
            stopAllApps();
        }
        reportProgram(EventType.ProgramStart, AppHelper.screenSaverLabel);
        MainS.getInstance().logInfo("TloPrincipalOnServer.screenSaverStarted()");
        if (!boss && AppHelper.configStore.getBoolean("Config", "StopSessionLockedProgramIfScreenSaver", false)) {
            stopLockedSession(true);
        }
    }

    public void onScreenSaverStopped() {
        if (!screenSaverActive) return;
        screenSaverActive = false;
        stateChangedAt = Utils.maxDate; // forget the last time when state changed.
        reportProgram(EventType.ProgramStop, AppHelper.screenSaverLabel);
        MainS.getInstance().logInfo("TloPrincipalOnServer.screenSaverStopped()");
        // Command 1116 closes any warning or stop screen left from before the screen saver.
        hideWarningAndStopActivity();
    }

    private void hideWarningAndStopActivity() {
        MainS.getInstance().logInfo("TloPrincipalOnServer.hideWarningAndStopActivity()");
        BroadcastSender.sendBroadcastCommand(MainS.getInstance().getContext(), 1116);
    }

    public void onUrlPerSecond(TimeBossService service, ArrayList<String> data) {
        if (boss) return;
        // Per-second checks run as regular checks, not full ones.
        checkUrlPerSecond(service, data.get(0), data.get(1), true);
    }

    public void onUrlTriggered(TimeBossService service, ArrayList<String> data) {
        // The URL is logged even in boss mode, before the boss check.
        reportUrl(EventType.URL, data.get(0), data.get(1));
        if (boss) return;
        if (isActive()) {
            String foundList = contentFilter.getWordMatchMessage(data.get(0));
            // A URL in a known content group is stopped at once. Others go through the time quota
            // as a full check.
            if (Utils.isEmpty(foundList)) {
                checkUrlPerSecond(service, data.get(0), data.get(1), false);
            } else {
                ArrayList<String> list = new ArrayList<>(3);
                list.add(data.get(0));
                list.add(data.get(1));
                list.add(foundList);
                sendForbiddenUrl(service, list);
            }
        }
    }

    private void sendForbiddenUrl(TimeBossService service, ArrayList<String> data) {
        reportUrl(EventType.URLStop, data.get(2), data.get(1));

        String groupName;
        Rule rule;
        if (programBlackListActive) {
            groupName = "*Forbidden*";
            rule = programBlackList.findByTitle(groupName);
        } else {
            groupName = "*Forbidden system apps*";
            rule = programWhiteList.findByTitle(groupName);
        }
        if (rule != null) {
            List<List<String>> list = new ArrayList<>();
            ArrayList<String> terminate = new ArrayList<>(7);
            terminate.add(data.get(0));
            terminate.add(rule.sectionName);
            terminate.add(rule.getRealName());
            terminate.add(rule.description);
            terminate.add(data.get(2));
            terminate.add("2");
            terminate.add(contentFilter.getHomeUrl());
            list.add(terminate);
            MainS.getInstance().getAppManager().setPendingKills(list);
            MainS.getInstance().getAppManager().killNextProcess(service);
        }
    }

    private void checkUrlPerSecond(TimeBossService service, String name, String url, boolean allowed) {
        if (!isActive()) return;
        // Only strings that look like URLs and aren't whitelisted are checked.
        if (!Utils.looksLikeUrl(name)) return;
        if (contentFilter.isHomeUrl(name)) return;
        CheckResult terminateData = new CheckResult("");
        if (checkShouldTerminate(!allowed, name, "", terminateData, true)) {
            reportWithDetails(EventType.URLStop, name, url, terminateData.reason + " " + terminateData.details);
            ArrayList<String> t = new ArrayList<>(7);
            t.add(name);
            t.add(terminateData.name);
            t.add(terminateData.realName);
            t.add(terminateData.description);
            t.add(terminateData.reason);
            t.add(boolToFlag(true));
            t.add(contentFilter.getHomeUrl());
            List<List<String>> kills = new ArrayList<>();
            kills.add(t);
            MainS.getInstance().getAppManager().setPendingKills(kills);
            MainS.getInstance().getAppManager().killNextProcess(service);
            MainS.getInstance().logMessage("TloPrincipalOnServer.checkUrlPerSecond()" + " tokill(0):" + name, MainBase.userLevel);
        }
    }

    public void reload() {
        reloadWithFlag(false);
    }

    void reloadWithFlag(boolean profileModified) {
        MainS.getInstance().logInfo("TloPrincipalOnServer.reload(" + profileModified + ")");

        // Reports are bracketed by stop and start so that events land under the right profile
        // name. "Someone" holding a user's real name switches to that user, and a non-user section
        // switches to "Someone" and keeps its name as the real name.
        if (!profileModified) {
            if (sectionName.equals("Someone") && AppHelper.isUserName(getRealName())) {
                MainS.getInstance().logInfo("TloPrincipalOnServer.reload 1 " + getRealName());
                stop();
                AppHelper.sleepQuietly(1);
                sectionName = getRealName();
                setRealName("");
                loadFromStore(AppHelper.configStore);
                start();
                MainS.getInstance().logInfo("TloPrincipalOnServer.reload 2 " + sectionName);
                return;
            } else if (!sectionName.equals("Someone") && !AppHelper.isUserName(sectionName)) {
                stop();
                AppHelper.sleepQuietly(1);
                setRealName(sectionName);
                MainS.getInstance().logInfo("TloPrincipalOnServer.reload 3 " + getRealName());
                sectionName = "Someone";
                loadFromStore(AppHelper.configStore);
                MainS.getInstance().logInfo("TloPrincipalOnServer.reload 4 " + sectionName);
                start();
                return;
            }
        }

        // With no profile switch, only the settings are reloaded, and tracked apps stay as they
        // are.
        loadFromStore(AppHelper.configStore);
    }
}
