package suggest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.MainApp;
import app.rules.ObjectType;
import app.rules.Rule;

/**
 * The groups of the current profile's active list, as rows for the group lists, and lookups
 * between a group's title (description) and its section name.
 */
public class CacheStore
{
  protected MainApp host;

  private final List<BwListItem> items = new ArrayList<BwListItem>();

  private boolean changed = true;

  public void setChanged(boolean value) { changed = value; }

  // Rebuilds the rows from the active list; with onlyIfChanged, only when marked stale.
  public void rebuild(boolean onlyIfChanged)
  {
    if (onlyIfChanged && !changed)
      return;
    items.clear();
    List<Rule> groups = getGroups();
    Collections.sort(groups, Rule.ORDER_BY_TEXT);
    for (Rule group: groups)
      items.add(new BwListItem(group));
    changed = false;
  }

  public List<BwListItem> getItems()
  {
    rebuild(true);
    return items;
  }

  // Title -> section name of the user's own groups, without the group named by exclude
  // (section name or title; "" excludes none).
  public Map<String, String> getGroupsMap(String exclude)
  {
    Map<String, String> result = new HashMap<String, String>();
    for (Rule group: getGroups())
    {
      if (!host.isCustomUserGroup(group.description))
        continue;
      if (exclude != null && (group.sectionName.equalsIgnoreCase(exclude) || group.description.equalsIgnoreCase(exclude)))
        continue;
      result.put(group.description, group.sectionName);
    }
    return result;
  }

  // The groups a removed app can be moved to: the user's own groups other than processKey's.
  public Map<String, String> getProcessMap(String processKey)
  {
    return getGroupsMap(processKey);
  }

  // Section name of the group with this title, including the default groups; "" if none.
  public String getGroupSection(String displayName)
  {
    if (displayName == null)
      return "";
    for (Rule group: getGroups())
    {
      if (group.description.equalsIgnoreCase(displayName))
        return group.sectionName;
    }
    return "";
  }

  private List<Rule> getGroups()
  {
    List<Rule> result = new ArrayList<Rule>();
    for (Rule rule: host.profile.getActiveList().items)
    {
      if (rule.objectType == ObjectType.Group)
        result.add(rule);
    }
    return result;
  }

  // host
  public void setHost(MainApp app) { host = app; }
}
