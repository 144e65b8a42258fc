package suggest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.core.MainApp;
import app.process.ProcessBase;
import app.rules.AppHelper;
import app.rules.ObjectType;
import app.rules.Rule;

public class ResultList
{
  protected MainApp host;

  private final List<AppInfo> items = new ArrayList<AppInfo>();

  private void sortItems()
  {
    Collections.sort(items, new ResultComparator());
  }

  public List<AppInfo> getItems() { return items; }

  // populate with apps belonging to supplied group
  public void populate(String id)
  {
    // Cleared first so repeated calls replace the list instead of appending to it.
    items.clear();
    Rule group = host.profile.getActiveList().findByName(id);
    if (group != null)
    {
      AppInfo a;
      String url;
      for (Rule r: group.children.items)
      {
        url = r.getRealName();

        // URL rules get a system entry instead of installed-app statistics.
        if (r.urlInsteadExe)
          a = ProcessBase.createSystemInfo(url);
        else
          a = host.getProcessBase().getAppInfo(url, true);

        a.key = r.sectionName;
        a.groupNow = group.description;
        a.active = group.enabled;
        items.add(a);
      }
    }
    sortItems();
  }

  // fill with items of all other groups and with ungrouped items
  public void loadWithGroups(String id, boolean selectAll)
  {
    items.clear();
    List<String> skip = new ArrayList<String>();
    List<String> grouped = new ArrayList<String>();

    // remember all packages that belong to this group already
    Rule group = host.profile.getActiveList().findByName(id);
    if (group != null)
    {
      String url;
      for (Rule r: group.children.items)
      {
        if (!r.urlInsteadExe)
        {
          url = r.getRealName();
          skip.add(url);
        }
      }
    }

    // first load all apps that were already grouped
    for (Rule grp: host.profile.getActiveList().items)
    {
      // The edited group is skipped here; its members go into skip and are never listed.
      if ((grp.objectType == ObjectType.Group) && (!grp.sectionName.equals(id)))
      {
        if (grp.children != null)
        {
          AppInfo a;
          String url;
          for (Rule r: grp.children.items)
          {
            if (!r.urlInsteadExe)
            {
              url = r.getRealName();
              a = host.getProcessBase().getAppInfo(url, true);
              a.key = r.sectionName;
              a.groupNow = grp.description;
              a.active = grp.enabled;
              items.add(a);
              // Any app placed in another group is already in items, so this list keeps the
              // ungrouped pass from adding it twice.
              grouped.add(url); // remember them, for later exclusion
            }
          }
        }
      }
    }

    // then load all others, these will always be ungrouped
    List<AppInfo> apps = host.getProcessBase().getInstalledApps(selectAll, true);
    for (AppInfo a: apps)
    {
      // The TimeBoss app is never offered, whatever selectAll says.
      if (AppHelper.isTimeBossApp(a.getPackageName()))
        continue;
      if ((!grouped.contains(a.getPackageName()))&&(!skip.contains(a.getPackageName())))
      {
        // Without selectAll, system apps appear only if they are system packages or browsers.
        if (selectAll || !a.isSystemApp() || ProcessBase.isSystemPackage(a.getPackageName()) ||
                         host.getProcessBase().isBrowser(a.getPackageName()) )
        {
          a.key = "";
          a.groupNow = "";
          a.active = true;
          items.add(a);
        }
      }
    }
    sortItems();
  }

  public void setHost(MainApp app) { host = app; }

  class ResultComparator implements Comparator<AppInfo>
  {
    @Override
    public int compare(AppInfo arg0, AppInfo arg1)
    {
      String s1 = arg0.getName();
      String s2 = arg1.getName();

      // This compares references, so equal but distinct strings fall through to compareTo; the
      // package tie-break applies when either is a user app.
      if (s1 == s2)
      {
        if (arg0.isUserApp() || arg1.isUserApp())
          return arg0.getPackageName().compareTo(arg1.getPackageName());
        return 0;
      }

      // Items without a name sort after all named items.
      if (s1 == null)
        return 1;

      if (s2 == null)
        return -1;

      return s1.compareTo(s2);
    }
  }
}
