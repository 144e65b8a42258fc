/*
 * Holds one user's settings section in the IniFile, along with static helpers that maintain the
 * user list and per-user keys. load fills a profile, reading each key with the current field value
 * as fallback. save writes it back and stamps the last-changed time; the content filter takes part
 * in both only when the store has an AndroidConfig section. createUser ties these together: it
 * registers the name, loads whatever the section already holds, applies newcomer defaults, may add
 * the default program groups and simple mode, and then saves. The program black and white lists
 * are alternatives, and programBlackListActive chooses between them.
 */
package app.rules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class UserProfile extends TimeLimitSection 
{
  public TimeLimit channelGuardBrowser = null;
  public TimeLimit channelGuardMessenger = null;
  public boolean boss = true;
  public boolean screenShotEnabled = true;
  public boolean logEnabled = true;
  public boolean logProgram = true;
  public boolean logSystemProgram = true;
  public boolean logUrl = true;
  public WarningConfig warningConfig = null;
  public ContentFilter contentFilter = null;
  public boolean programBlackListActive = true;
  public boolean inetBlackListActive = true;
  public String userName;

  // A value of 1 suppresses creating and switching the default rules
  public static int activeMode;

  /**
   * Stored once in the AndroidConfig section rather than per user; a null store is ignored.
   */
  public static void setBWListSimpleMode(IniFile configStore, boolean simpleMode)
  {
    if (configStore != null) {
      configStore.putBoolean("AndroidConfig", "BWListSimpleMode", simpleMode);
    }
  }
  
  public static void assignUserName(IniFile configStore, String sectionName, String userNameFull, String password, boolean bossFlag)
  {
    UserProfile.writeUserNameFull(configStore, sectionName, userNameFull);
  }

  public static void writeUserNameFull(IniFile configStore, String userName, String userNameFull)
  {
    configStore.putString(userName, "UserNameFull", userNameFull);
  }

  public static void writeLastChanged(IniFile configStore, String userName, Date dt)
  {
    // The time is kept twice: as raw milliseconds, which readLastChanged prefers, and as a date
    // value passed through AppHelper.synchronizeTime.
    configStore.putLong(userName, "Last.ChangedDT.Long", dt.getTime());
    configStore.putDate(userName, "Last.ChangedDT", AppHelper.synchronizeTime(configStore, dt));
  }

  public static void updateUserNames(IniFile configStore, String addUserName, String removeUserName)
  {
    List<String> userNames = AppHelper.loadUserNames(configStore);
    boolean isModified = false;
    String removeName;
    // Names are compared case-insensitively. Removal deletes the stored spelling found by
    // findIgnoreCase, and an add is skipped when any spelling already exists: with Kid1 stored,
    // adding "kid1" changes nothing and writes nothing. Otherwise the list is sorted and written
    // back as CSV.
    if (!Utils.isEmpty(removeUserName) && !Utils.isEmpty(removeName=Utils.findIgnoreCase(userNames, removeUserName))) {
      userNames.remove(removeName);
      isModified = true;
    }
    if (!Utils.isEmpty(addUserName) && Utils.isEmpty(Utils.findIgnoreCase(userNames, addUserName))) {
      userNames.add(addUserName);
      isModified = true;
    }
    if (isModified) {
      Collections.sort(userNames);
      configStore.putString("Users", "UserNames", Utils.joinCsv(userNames));
    }
  }

  public static UserProfile createUser(IniFile configStore, String sectionName, String name, String soundFileName, List<String> blackList, List<String> whiteList)
  {
    // Registers the section name, then reads back the stored spelling, so a request for "kid1"
    // while "Kid1" is listed works on section Kid1.
    updateUserNames(configStore, sectionName, null);
    sectionName = Utils.findIgnoreCase(AppHelper.loadUserNames(configStore), sectionName);
    UserProfile newSection = new UserProfile();
    newSection.sectionName = sectionName;
    // An existing section keeps its stored values; keys it lacks take the field initializers of
    // this fresh instance.
    newSection.loadFromStore(configStore);
    // Channel limits are forced to unlimited after loading, overriding whatever the section held.
    newSection.setChannelsUnlimited();
    newSection.warningConfig.soundFileName = soundFileName;
    if (Utils.isEmpty(name)) {
      newSection.userName = AppHelper.kidLabel;
    } else {
      newSection.userName = name;
    }
    // When AppHelper.isSomeone accepts the section name, the profile becomes a non-boss with a day
    // limit and everything blocked.
    if (AppHelper.isSomeone(newSection.sectionName)) {
      newSection.boss = false;
      newSection.timeLimit.useDayLimit = true;
      newSection.timeLimit.blockAll();
    }
    // Default groups and simple mode apply only with an AndroidConfig section. If any group that
    // lists apps is missing, blackList or whiteList is iterated and must then be non-null.
    if (hasAndroidConfig(configStore)) {
      newSection.ensureDefaultRules(blackList, whiteList);
      if (isSimpleModeEnabled(configStore)) {
        newSection.applySimpleMode();
      }
    }
    newSection.save(configStore);
    return newSection;
  }
	
  public static void deleteUser(IniFile configStore, String userName)
  {
    // The name leaves the user list first; Rule.deleteRecursive then removes the section and its
    // descendants.
    updateUserNames(configStore, null, userName);
    Rule.deleteRecursive(configStore, userName);
  }
	
  public static ArrayList<String> listAppNames(IniFile configStore, String userName, String groupRealName, boolean urlFlag)
  {
    final ArrayList<String> names = new ArrayList<>();
    collectAppNames(names, configStore, userName, groupRealName, urlFlag);
    return names;
  }

  // Collects the real names of apps (or URLs) in the enabled groups of the active program list
  public static void collectAppNames(List<String> names, IniFile configStore, String userName, String groupRealName, boolean urlFlag)
  {
    // The list type follows the user's stored programBlackListIsActive key, default true, not the
    // fields of a loaded profile.
    boolean blackListActive = configStore.getBoolean(userName, "programBlackListIsActive", true);
    for (String groupSection : RuleSet.listChildrenOfType(configStore, userName, RuleSet.formatListType(blackListActive ? ListType.ProgramBlack : ListType.ProgramWhite))) {
      // Parses as (a name filter is given and the real name differs) or the group is disabled; a
      // group with no Enable key counts as disabled.
      if (!Utils.isEmpty(groupRealName) && !configStore.getString(groupSection, "RealName", "").equals(groupRealName) || !configStore.getBoolean(groupSection, "Enable", false)) {
        continue;
      }
      for (String appSection : RuleSet.listChildrenOfType(configStore, groupSection, RuleSet.formatListType(blackListActive ? ListType.ProgramBlack : ListType.ProgramWhite))) {
        // Keeps only entries whose IsUrlInsteadExe equals urlFlag, so true gives URLs and false
        // gives executables. Names are appended to the caller's list without clearing it, skipping
        // blanks and duplicates.
        if (configStore.getBoolean(appSection, "IsUrlInsteadExe", false) == urlFlag) {
          String appName = configStore.getString(appSection, "RealName", "");
          if (!Utils.isEmpty(appName) && !names.contains(appName)) {
            names.add(appName);
          }
        }
      }
    }
  }
  
  public static String readUserNameFull(IniFile configStore, String userName)
  {
    return configStore.getString(userName, "UserNameFull", userName);
  }
  
  public static Date readLastChanged(IniFile configStore, String userName)
  {
    // Prefers the millisecond key; a missing or non-positive value falls back to the date key, and
    // then to Utils.minDate.
    long dateAsLong = configStore.getLong(userName, "Last.ChangedDT.Long", -1);
    if (dateAsLong > 0) {
      return new Date(dateAsLong);
    }
    return configStore.getDate(userName, "Last.ChangedDT", Utils.minDate);
  }
  
  public static boolean isSimpleModeEnabled(IniFile configStore)
  {
    return (configStore == null ? false : configStore.getBoolean("AndroidConfig", "BWListSimpleMode", false));
  }
  
  public static boolean hasAndroidConfig(IniFile configStore)
  {
    return (configStore == null ? false : configStore.hasSection("AndroidConfig"));
  }

  public static boolean isBoss(IniFile configStore, String sectionName)
  {
    return configStore.getBoolean(sectionName, "Boss", false);
  }
  
  /**
   * resultIfOldConfig is the answer both for a null store and for a section without the key.
   */
  public static boolean isProgramBlackListActive(IniFile configStore, String sectionName, boolean resultIfOldConfig)
  {
    return (configStore == null ? resultIfOldConfig : configStore.getBoolean(sectionName, "programBlackListIsActive", resultIfOldConfig));
  }
  
  static boolean isInetBlackListActive(IniFile configStore, String sectionName, boolean resultIfOldConfig)
  {
    return (configStore == null ? resultIfOldConfig : configStore.getBoolean(sectionName, "inetBlackListIsActive", resultIfOldConfig));
  }
  
  public static boolean containsAndroidConfig(List<String> lines)
  {
    // Matches only a line exactly equal to "[AndroidConfig]", with no surrounding spaces.
    return (lines == null ? false : lines.contains("[" + "AndroidConfig" + "]"));
  }

  public boolean useScreensaverTime()
  {
    // Reads the global AppHelper.configStore and its Config section, not this profile's section.
    return AppHelper.configStore.getBoolean("Config", "UseScreensaverTime", false);
  }
  
  protected RuleSet programBlackList = null;
  protected RuleSet programWhiteList = null;
  protected RuleSet urlBlackList = null;
  protected RuleSet urlWhiteList = null;
  
  public RuleSet getProgramWhiteList() { return programWhiteList; }
  
  public RuleSet getProgramBlackList() { return programBlackList; }
  
  public String groupForNewAppsBlack = "";
  public String groupForNewAppsWhite = "";

  public UserProfile()
  {
    // Each channel guard, the warning config and the rule sets receive this profile as owner; load
    // fills them later.
    channelGuardBrowser = new TimeLimit(this, ControlTarget.Browser);
    channelGuardMessenger = new TimeLimit(this, ControlTarget.Messanger);
    warningConfig = new WarningConfig(this);
    programBlackList = new RuleSet(this, ListType.ProgramBlack, false);
    programWhiteList = new RuleSet(this, ListType.ProgramWhite, false);
    urlBlackList = new RuleSet(this, ListType.UrlBlack, false);
    urlWhiteList = new RuleSet(this, ListType.UrlWhite, false);
    contentFilter = new ContentFilter();
  }
	  
  public Rule findRule(String ruleSection)
  {
    if (Utils.isEmpty(ruleSection)) {
      return null;
    }
    // The black list is searched first, so a name present in both lists resolves to the black-list
    // rule.
    Rule result = programBlackList.findByName(ruleSection);
    if (result != null) {
      return result;
    }
    result = programWhiteList.findByName(ruleSection);
    return result;
  }
  
  public RuleSet getActiveList()
  {
    return (programBlackListActive ? programBlackList : programWhiteList);
  }
  
  public void loadFromStore(IniFile configStore)
  {
    this.load(configStore, false);
  }

  public void setChannelsUnlimited()
  {
    channelGuardBrowser.setUnlimited();
    channelGuardMessenger.setUnlimited();
  }
  
  public void setNewAppsGroup(String groupName)
  {
    // New-app groups are remembered per list, so switching lists keeps each list's choice.
    if (programBlackListActive) {
      groupForNewAppsBlack = groupName;
    } else {
      groupForNewAppsWhite = groupName;
    }
  }
  
  public String getNewAppsGroup()
  {
    return (programBlackListActive ? groupForNewAppsBlack : groupForNewAppsWhite);
  }
  
  @Override
  protected void initDefaults()
  {
    super.initDefaults();
    sectionType = SectionType.Principal;
  }
  
  @Override
  public void reset()
  {
    // The real name is saved before super.reset and restored after it, so it survives the reset.
    String savesRealName = this.getRealName();
    super.reset();
    this.setRealName(savesRealName);

    userName = sectionName;
    logEnabled = true;
    boss = true;
    screenShotEnabled = true;
    logProgram = true;
    // Unlike the field initializer, reset turns system-program logging off.
    logSystemProgram = false;
    logUrl = true;

    warningConfig.resetDefaults();
    programBlackListActive = true;
    programBlackList.clear();
    programWhiteList.clear();
    inetBlackListActive = true;
    urlBlackList.clear();
    urlWhiteList.clear();
    contentFilter.reset();
    groupForNewAppsBlack = "";
    groupForNewAppsWhite = "";
  }

  @Override
  public void load(IniFile configStore, boolean noDateChange)
  {
    // Each key falls back to the current field value, so whatever ran before (reset or an earlier
    // load) decides what missing keys become. The real name is restored after super.load and
    // warningConfig.load.
    String savesRealName = this.getRealName();
    super.load(configStore, noDateChange);
    warningConfig.load(configStore);
    this.setRealName(savesRealName);
    // A missing UserNameFull falls back to AppHelper.kidLabel rather than to the current userName.
    userName = configStore.getString(sectionName, "UserNameFull", AppHelper.kidLabel);
    channelGuardBrowser.load(configStore, noDateChange);
    channelGuardMessenger.load(configStore, noDateChange);
    
    logEnabled = configStore.getBoolean(sectionName, "Log", logEnabled);
    boss = configStore.getBoolean(sectionName, "Boss", boss);
    screenShotEnabled = configStore.getBoolean(sectionName, "ScreenShot.Enable", screenShotEnabled);
    logProgram = configStore.getBoolean(sectionName, "LogProgram", logProgram);
    logSystemProgram = configStore.getBoolean(sectionName, "LogSystemProgram", logSystemProgram);
    
    // The active-list flags use the same keys save writes, with the current field values as
    // fallback.
    programBlackListActive = isProgramBlackListActive(configStore, this.sectionName, programBlackListActive);
    programBlackList.load(configStore, noDateChange);
    programWhiteList.load(configStore, noDateChange);
    inetBlackListActive = isInetBlackListActive(configStore, this.sectionName, inetBlackListActive);
    urlBlackList.load(configStore, noDateChange);
    urlWhiteList.load(configStore, noDateChange);
    if (hasAndroidConfig(configStore)) {
      // The filter reads its keys from its own sectionName, so that must point at this profile
      // before loadFrom runs.
      contentFilter.sectionName = this.sectionName;
      contentFilter.loadFrom(configStore, true);
    }
    groupForNewAppsBlack = configStore.getString(sectionName, "groupForNewAppsInBL", groupForNewAppsBlack);
    groupForNewAppsWhite = configStore.getString(sectionName, "groupForNewAppsInWL", groupForNewAppsWhite);
  }

  @Override
  public void save(IniFile configStore)
  {
    super.save(configStore);
    channelGuardBrowser.save(configStore);
    channelGuardMessenger.save(configStore);
    // Every save stamps the current time as last changed, even when nothing else differs.
    writeLastChanged(configStore, sectionName, new Date());
    configStore.putString(sectionName, "UserNameFull", userName);
    configStore.putBoolean(sectionName, "Log", logEnabled);
    configStore.putBoolean(sectionName, "Boss", boss);
    configStore.putBoolean(sectionName, "ScreenShot.Enable", screenShotEnabled);
    configStore.putBoolean(sectionName, "LogProgram", logProgram);
    configStore.putBoolean(sectionName, "LogSystemProgram", logSystemProgram);

    warningConfig.save(configStore);
    configStore.putBoolean(sectionName, "programBlackListIsActive", programBlackListActive);
    programBlackList.save(configStore);
    programWhiteList.save(configStore);
    configStore.putBoolean(sectionName, "inetBlackListIsActive", inetBlackListActive);
    urlBlackList.save(configStore);
    urlWhiteList.save(configStore);
    // Without an AndroidConfig section the filter keys are not written here, just as load does not
    // read them.
    if (hasAndroidConfig(configStore)) {
      contentFilter.sectionName = sectionName;
      contentFilter.saveTo(configStore);
    }
    configStore.putString(sectionName, "groupForNewAppsInBL", groupForNewAppsBlack);
    configStore.putString(sectionName, "groupForNewAppsInWL", groupForNewAppsWhite);
  }

  boolean ensureDefaultRules(List<String> blackList, List<String> whiteList)
  {
    // Each of the six default groups is created only when its title is missing, so a repeated call
    // adds nothing and returns false. *Forbidden* and *Forbidden system apps* both take their apps
    // from blackList, in the black and white list respectively, and *Allowed* takes whiteList.
    if (activeMode == 1) {
      return false;
    }
    boolean changed = false;
    Rule thisGroupRule;
    if (programBlackList.findByTitle("*Forbidden*") == null) {
      thisGroupRule = new Rule(this, Section.newSectionName(), ListType.ProgramBlack, false);
      thisGroupRule.setRealName("*Forbidden*");
      thisGroupRule.description = AppHelper.forbiddenStatusLabel;
      thisGroupRule.timeLimit.blockAll();
      thisGroupRule.timeLimit.setScheduleMode();
      thisGroupRule.enabled = true;
      thisGroupRule.objectType = ObjectType.Group;
      // Each app becomes an enabled child Exe rule of the group, under its own new section name.
      for (String appName : blackList) {
        Rule appRule = new Rule(thisGroupRule, Section.newSectionName(), ListType.ProgramBlack, true);
        appRule.setRealName(appName);
        appRule.objectType = ObjectType.Exe;
        appRule.enabled = true;
        thisGroupRule.children.addRule(appRule);
      }
      programBlackList.addRule(thisGroupRule);
      changed = true;
    }
    if (programBlackList.findByTitle("*Limited*") == null) {
      thisGroupRule = new Rule(this, Section.newSectionName(), ListType.ProgramBlack, false);
      thisGroupRule.setRealName("*Limited*");
      thisGroupRule.description = AppHelper.limitedLabel;
      thisGroupRule.timeLimit.setUnlimited();
      // *Limited* starts unlimited and then gets setLimit(60), the same steps addGroupRule uses
      // for black-list groups.
      thisGroupRule.timeLimit.setLimit(60);
      thisGroupRule.timeLimit.setScheduleMode();
      thisGroupRule.enabled = true;
      thisGroupRule.objectType = ObjectType.Group;
      programBlackList.addRule(thisGroupRule);
      changed = true;
    }
    if (programWhiteList.findByTitle("*Allowed*") == null) {
      thisGroupRule = new Rule(this, Section.newSectionName(), ListType.ProgramWhite, false);
      thisGroupRule.setRealName("*Allowed*");
      thisGroupRule.description = AppHelper.allowedLabel;
      thisGroupRule.timeLimit.setUnlimited();
      thisGroupRule.timeLimit.setScheduleMode();
      thisGroupRule.enabled = true;
      thisGroupRule.objectType = ObjectType.Group;
      for (String appName : whiteList) {
        Rule appRule = new Rule(thisGroupRule, Section.newSectionName(), ListType.ProgramWhite, true);
        appRule.setRealName(appName);
        appRule.objectType = ObjectType.Exe;
        appRule.enabled = true;
        thisGroupRule.children.addRule(appRule);
      }
      programWhiteList.addRule(thisGroupRule);
      changed = true;
    }
    if (programWhiteList.findByTitle("*Forbidden system apps*") == null) {
      thisGroupRule = new Rule(this, Section.newSectionName(), ListType.ProgramWhite, false);
      thisGroupRule.setRealName("*Forbidden system apps*");
      thisGroupRule.description = AppHelper.forbiddenSystemAppsLabel;
      thisGroupRule.timeLimit.blockAll();
      thisGroupRule.timeLimit.setScheduleMode();
      thisGroupRule.enabled = true;
      thisGroupRule.objectType = ObjectType.Group;
      for (String appName : blackList) {
        Rule appRule = new Rule(thisGroupRule, Section.newSectionName(), ListType.ProgramWhite, true);
        appRule.setRealName(appName);
        appRule.objectType = ObjectType.Exe;
        appRule.enabled = true;
        thisGroupRule.children.addRule(appRule);
      }
      programWhiteList.addRule(thisGroupRule);
      changed = true;
    }
    if (programWhiteList.findByTitle("*AllAppsInWL*") == null) {
      thisGroupRule = new Rule(this, Section.newSectionName(), ListType.ProgramWhite, false);
      thisGroupRule.setRealName("*AllAppsInWL*");
      thisGroupRule.description = AppHelper.otherAppsLabel;
      // blockAll is applied after setUnlimited here, so it is the last limit change on this
      // catch-all group; *AllWebsitesInWL* below does the same.
      thisGroupRule.timeLimit.setUnlimited();
      thisGroupRule.timeLimit.blockAll();
      thisGroupRule.timeLimit.setScheduleMode();
      thisGroupRule.enabled = true;
      thisGroupRule.objectType = ObjectType.Group;
      programWhiteList.addRule(thisGroupRule);
      changed = true;
    }
    if (programWhiteList.findByTitle("*AllWebsitesInWL*") == null) {
      thisGroupRule = new Rule(this, Section.newSectionName(), ListType.ProgramWhite, false);
      thisGroupRule.setRealName("*AllWebsitesInWL*");
      thisGroupRule.description = AppHelper.otherWebsitesLabel;
      thisGroupRule.timeLimit.setUnlimited();
      thisGroupRule.timeLimit.blockAll();
      thisGroupRule.timeLimit.setScheduleMode();
      thisGroupRule.enabled = true;
      thisGroupRule.objectType = ObjectType.Group;
      programWhiteList.addRule(thisGroupRule);
      changed = true;
    }
    return changed;
  }
  
  /**
   * Adds a group to whichever program list is in force. Its key is Section.newSectionName() and its
   * real name is that key wrapped in asterisks: key K gives "*K*". title becomes only the
   * description. Returns the key so the caller can find the group. Black-list groups get
   * setLimit(60); white-list groups stay unlimited.
   */
  public String addGroupRule(String title)
  {
    String ruleName = Section.newSectionName();
    RuleSet ruleSet;
    Rule thisGroupRule;
    if (programBlackListActive) {
      thisGroupRule = new Rule(this, ruleName, ListType.ProgramBlack, false);
      thisGroupRule.setRealName("*" + ruleName + "*");
      thisGroupRule.description = title;
      thisGroupRule.timeLimit.setUnlimited();
      thisGroupRule.timeLimit.setLimit(60);
      thisGroupRule.timeLimit.setScheduleMode();
      thisGroupRule.enabled = true;
      thisGroupRule.objectType = ObjectType.Group;
      ruleSet = programBlackList;
    } else {
      thisGroupRule = new Rule(this, ruleName, ListType.ProgramWhite, false);
      thisGroupRule.setRealName("*" + ruleName + "*");
      thisGroupRule.description = title;
      thisGroupRule.timeLimit.setUnlimited();
      thisGroupRule.timeLimit.setScheduleMode();
      thisGroupRule.enabled = true;
      thisGroupRule.objectType = ObjectType.Group;
      ruleSet = programWhiteList;
    }
    ruleSet.addRule(thisGroupRule);
    return ruleName;
  }
  
  // Switches to the white list and enables only its default groups
  public boolean applySimpleMode()
  {
    // Returns whether anything changed. Re-enabling *Allowed* and *Forbidden system apps* never
    // counts as a change; switching away from the black list, rescheduling the catch-all groups
    // and disabling other groups do.
    if (activeMode == 1) {
      return false;
    }
    boolean changed = false;
    boolean wasBlackList = programBlackListActive;
    if (wasBlackList) {
      changed = true;
      programBlackListActive = false;
    }
    for (Rule rule : programWhiteList.items) {
      if (rule.realName.equals("*Forbidden system apps*") || rule.realName.equals("*Allowed*")) {
        rule.enabled = true;
        continue;
      } else if (rule.realName.equals("*AllAppsInWL*")) {
        rule.enabled = true;
        // *AllAppsInWL* gets a daytime schedule and setLimit(60) only when the profile was on the
        // black list before this call.
        if (!wasBlackList) {
          continue;
        }
        rule.timeLimit.setDaytimeSchedule();
        rule.timeLimit.setLimit(60);
      } else if (rule.realName.equals("*AllWebsitesInWL*")) {
        rule.enabled = true;
        // *AllWebsitesInWL* is made unlimited with schedule mode unless it is already unlimited.
        if (rule.timeLimit.isUnlimited()) {
          continue;
        }
        rule.timeLimit.setUnlimited();
        rule.timeLimit.setScheduleMode();
      } else {
        // Every other white-list group is disabled, and one already disabled counts as no change.
        // For example, from the black list with *Allowed* and an enabled custom group, the list
        // switches, the custom group is disabled and true is returned.
        if (!rule.enabled) {
          continue;
        }
        rule.enabled = false;
      }
      changed = true;
    }
    return changed;
  }
}
