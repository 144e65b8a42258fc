/*
 * Holds the app-side singleton that owns the helper managers, the current user profile and the
 * edits made to it. init(Context) must come first so each manager gets this object as its host;
 * init() then starts the state manager, sets the device name and loads the profile, and isReady
 * runs both in that order. Edits such as moving an app between rule groups or applying a prize
 * code change the profile or configStore, then sendConfigToService pushes the whole configStore to
 * the running service, or restarts the service when it is not running. Events go to the file
 * logger and are also forwarded to the service while it runs.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.rules.AppHelper;
import app.rules.EventType;
import app.rules.FileLogger;
import app.rules.ImageUtils;
import app.rules.ObjectType;
import app.rules.Rule;
import app.rules.RuleSet;
import app.rules.TimeLimitSection;
import app.rules.UsageSection;
import app.rules.UserProfile;
import app.ui.ServiceController;
import suggest.CacheStore;
import suggest.NameRegistry;
import suggest.ReportManager;
import suggest.ResultList;
import suggest.SessionManager;
import suggest.StatusManager;

public class MainApp extends MainBase {

    private final StateManager stateManager;
    private final SessionManager sessionManager;
    private final CacheStore cacheStore;
    private final ResultList groupApps;
    private final ResultList otherApps;
    private final ReportManager reportManager;
    private final StatusManager statusManager;
    private final NameRegistry userRegistry;


    /**
     * Public and mutable; loadProfile refills it from configStore for the current user, and the
     * edit methods save it back.
     */
    public UserProfile profile;

    public CacheStore getCacheStore() {
        return cacheStore;
    }

    public ReportManager getReportManager() {
        return reportManager;
    }

    public StateManager getStateManager() {
        return stateManager;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    private static MainApp instance = new MainApp();

    public static MainApp getInstance() {
        return instance;
    }

    /**
     * Only builds the parts; none of them has a host until init(Context) runs.
     */
    private MainApp() {
        this.stateManager = new StateManager();
        this.profile = new UserProfile();
        this.sessionManager = new SessionManager();
        this.cacheStore = new CacheStore();
        this.groupApps = new ResultList();
        this.otherApps = new ResultList();
        this.reportManager = new ReportManager();
        this.statusManager = new StatusManager();
        this.userRegistry = new NameRegistry();
        fileLogger = new FileLogger();
    }

    /**
     * Returns the state manager's result; the device name and the profile are set up whatever that
     * result is.
     */
    public boolean init() {
        logInfo("MainA.Init()");
        boolean result = stateManager.initialize();
        initDeviceName();
        loadProfile();
        return result;
    }

 /**
  * Always sets up the context and hosts first, then returns init()'s result.
  */
 public static boolean isReady(Context context) {
        getInstance().init(context);
        return getInstance().init();
    }

    /**
     * Returns null when the file is absent or cannot be decoded; errors are logged, not thrown.
     */
    private Bitmap loadImage(String fileName) {
        Bitmap picture = null;
        try {
            File file = new File(getContext().getFilesDir(), fileName);
            if (file.exists()) {
                picture = BitmapFactory.decodeFile(file.getPath());
            }
        } catch (Exception ex) {
            logMessage("MainA.getImage() Error:" + fileName + " " + ex.getMessage(), MainBase.errorLevel);
        }
        return picture;
    }

    /**
     * Writes into the app's files directory under the same name loadImage reads, passing 90 to
     * saveBitmap; failures are only logged.
     */
    private void saveImage(String fileName, Bitmap picture) {
        try {
            File file = new File(getContext().getFilesDir(), fileName);
            ImageUtils.saveBitmap(file, picture, 90);
        } catch (Exception ex) {
            logMessage("MainA.saveImage() Error:" + fileName + " " + ex.getMessage(), MainBase.errorLevel);
        }
    }

    public ResultList getGroupApps() {
        return groupApps;
    }

    public ResultList getOtherApps() {
        return otherApps;
    }

    public NameRegistry getUserRegistry() {
        return userRegistry;
    }

    /**
     * Puts the app realName under the level-1 rule named menuPath and returns the app rule's
     * section name. When menuPath names no rule it returns an empty string and nothing is saved.
     */
    public String applyTargetName(Context context, String realName, String menuPath) {
        String result = "";
        Rule level1Rule = profile.getActiveList().findByName(menuPath);
        if (level1Rule != null) {
            Rule currentRule = profile.getActiveList().findByTitleDeep(realName);
            if (currentRule != null) {
                result = currentRule.sectionName;
                Rule parentRule = (Rule) currentRule.getParent();
                // A found rule with no parent, or one already under the level-1 rule, stays where
                // it is. An app under a group named Games is taken out of Games' item list before
                // being added to the group named by menuPath.
                boolean isDifferentLevel = parentRule != null && !level1Rule.sectionName.equals(parentRule.sectionName);
                if (isDifferentLevel) {
                    RuleSet ruleSet = parentRule.children;
                    // When the old parent has no child set, the rule is neither removed nor moved.
                    isDifferentLevel = ruleSet != null;
                    if (isDifferentLevel) {
                        ruleSet.items.remove(currentRule);
                    }
                }
                if (isDifferentLevel) {
                    level1Rule.children.addRule(currentRule);
                }

            } else {
                // An app found nowhere is fetched or added by title under the level-1 group as an
                // executable rule and given realName.
                Rule rule = level1Rule.children.ensureByTitle(realName, ObjectType.Exe);
                rule.setRealName(realName);
                result = rule.sectionName;
            }
            // Putting the settings app into either forbidden group turns system settings off; both
            // names are compared ignoring case.
            if (getProcessBase().isSettingsApp(realName) && (level1Rule.getRealName().equalsIgnoreCase("*Forbidden*") || level1Rule.getRealName().equalsIgnoreCase("*Forbidden system apps*"))) {
                setSystemSettingsAllowed(false);
            }
            // Saves and pushes the config whenever menuPath matched, even if nothing moved.
            saveAndNotify(context);
        }

        return result;
    }

    public Bitmap getStopPicture() {
        return loadImage("picture_stop.jpg");
    }

    public Bitmap getWarningPicture() {
        return loadImage("picture_warning.jpg");
    }

    /**
     * Compares with the profile's section name, which loadProfile sets to the current user,
     * ignoring case.
     */
    public boolean isProfileNamed(String name) {
        return profile.sectionName.equalsIgnoreCase(name);
    }

    public void loadProfile() {
        profile.sectionName = getCurrentUser();
        profile.loadFromStore(AppHelper.configStore);
    }

    /**
     * The profile must be saved into configStore first, because sendConfigToService sends
     * configStore's lines, not the profile.
     */
    public void saveAndNotify(Context context) {
        profile.save(AppHelper.configStore);
        sendConfigToService(context);
    }

    public void sendConfigToService(Context context) {
        if (ServiceController.isServiceRunning(context)) {
            // Command 2 carries every line of configStore; when the service is not running it is
            // restarted instead and no lines are sent from here.
            ServiceController.sendServiceCommandWithList(context, 2, AppHelper.configStore.toLines());
        } else {
            getStateManager().stopService();
            getStateManager().startService();
        }
    }

    public void saveStopPicture(Bitmap picture) {
        saveImage("picture_stop.jpg", picture);
    }

    public void saveWarningPicture(Bitmap picture) {
        saveImage("picture_warning.jpg", picture);
    }

    public void sendEvent(EventType eventType, String objectName, String details) {
        sendEventWithExtra(eventType, objectName, details, null);
    }

    /**
     * The event always goes to the file logger under the profile's user name. The service gets a
     * four-line list in the order type, object, details, extra under command 1130, and extra may
     * be null.
     */
    public void sendEventWithExtra(EventType eventType, String objectName, String details, String extra) {
        getFileLogger().logEventWithDetails(profile.userName, eventType, objectName, details, extra);
        if (ServiceController.isServiceRunning(getContext())) {
            List<String> lineList = new ArrayList<String>(4);
            lineList.add(eventType.name());
            lineList.add(objectName);
            lineList.add(details);
            lineList.add(extra);
            ServiceController.sendServiceCommandWithList(getContext(), 1130, lineList);
        }
    }

    /**
     * prizeCode matches the prize codes ignoring case and the first match wins. Returns the
     * prize's count read after recordUse(), or -1 when no prize or rule is found.
     */
    public int applyPrizeCode(Context context, String ruleSection, String prizeCode) {
        UsageSection prize = null;
        String matchedKey = null;
        // Searches the keys instead of calling get so that case differences are ignored;
        // matchedKey keeps the stored spelling for the later remove.
        for (String key : getPrizesByCode().keySet()) {
            if (key.equalsIgnoreCase(prizeCode)) {
                prize = getPrizesByCode().get(key);
                matchedKey = key;
                break;
            }
        }
        if (prize != null) {
            TimeLimitSection rule = profile.findRule(ruleSection);
            if (rule != null) {
                rule.timeLimit.applyPrize(prize);
                prize.recordUse();
                // Each code works once: it is removed from the map after use. The last-changed
                // stamp set to now is what CloudSync compares with downloaded dates, so a
                // downloaded profile replaces this one only if it is later still.
                getPrizesByCode().remove(matchedKey);
                UserProfile.writeLastChanged(AppHelper.configStore, profile.sectionName, new Date());
                sendConfigToService(context);
                return prize.count;
            }
        }
        // Returned both for an unknown code and for an unknown rule section; in either case the
        // prize stays unused and stays in the map.
        return -1;
    }

    @Override
    public void init(Context context) {
        // Base setup runs first; then every manager gets this object as its host.
        super.init(context);
        logInfo("*** MainA.setContext() createDate:" + createDate.toString());
        stateManager.setHost(this);
        sessionManager.setHost(this);
        cacheStore.setHost(this);
        groupApps.setHost(this);
        otherApps.setHost(this);
        reportManager.setHost(this);
        statusManager.setHost(this);
        userRegistry.setHost(this);
    }

    @Override
    public void logInfo(String text) {
        super.logInfo(text);
    }

    @Override
    public void logMessage(String text, String level) {
        super.logMessage(text, level);
    }


    public StatusManager getStatusManager() {
        return statusManager;
    }
}
