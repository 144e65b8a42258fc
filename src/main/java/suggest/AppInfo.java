package suggest;

/**
 * One installed app, or one URL entry, as the lists and the service see it. ProcessBase builds it
 * from PackageManager; ResultList adds the group the entry belongs to (key, groupNow, active).
 */
public class AppInfo
{
  private final String packageName;
  private final String label;
  private final boolean systemApp;
  private final boolean browser;

  // section name of the rule this entry belongs to, "" when ungrouped
  public String key = "";
  // title of the group the entry is in now
  public String groupNow = "";
  // whether that group is enabled
  public boolean active = true;

  public AppInfo(String packageName, String label, boolean systemApp, boolean browser)
  {
    this.packageName = packageName;
    this.label = label;
    this.systemApp = systemApp;
    this.browser = browser;
  }

  public String getPackageName() { return packageName; }

  public String getName() { return label; }

  public String getLabel() { return label; }

  // The label, or the package name when the app has none.
  public String getDisplayName()
  {
    if (label == null || label.length() == 0)
      return packageName;
    return label;
  }

  // The entry written to the log for a program, the same form used when no app info is found.
  public String getApkName() { return packageName + ".apk"; }

  public boolean isSystemApp() { return systemApp; }

  public boolean isUserApp() { return !systemApp; }

  public boolean isBrowser() { return browser; }

  // System apps other than browsers stay usable in white-list mode.
  public boolean isWhitelisted() { return systemApp && !browser; }

  // System apps never count as newly installed.
  public boolean isSafe() { return systemApp; }

  @Override
  public String toString() { return getDisplayName(); }
}
