/*
 * Keeps the principal user profiles from the config store, sorted by user name, and answers name
 * lookups and add checks against them. reload rebuilds the list, and canAdd needs setHost called
 * first because it validates names through the host.
 */
package suggest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import app.core.MainApp;
import app.rules.AppHelper;
import app.rules.Section;
import app.rules.SectionType;
import app.rules.UserProfile;

public class NameRegistry
{
  protected MainApp host;

  private final List<RankedItem> entries = new ArrayList<RankedItem>();

  public List<RankedItem> getEntries() { return entries; }

  public List<String> getNames()
  {
    List<String> result = new LinkedList<String>();
    for (RankedItem i: entries)
      result.add(i.entry.userName);

    // Natural String order is case-sensitive, so this order can differ from the case-insensitive
    // order of entries.
    Collections.sort(result);

    return result;
  }

  public String getValueByName(String name)
  {
    for (RankedItem i: entries)
    {
      if (i.entry.userName.equalsIgnoreCase(name) )
        return i.entry.sectionName;
    }
    // An empty string, not null, means that no user matched.
    return "";
  }

  public boolean canAdd(String sectionName, String userName)
  {
    // cannot accept invalid names, Someone or TimeBoss
    if (!host.isValidProgramName(sectionName))
      return false;
    if (!host.isValidProgramName(userName))
      return false;
    if (AppHelper.isSomeone(userName))
      return false;
    if (AppHelper.isTimeBoss(userName))
      return false;

    // check if multiple users reference same name(s)
    String unique1 = sectionName.toLowerCase();
    String unique2 = userName.toLowerCase();

    // if name already specified for another user, cannot accept
    for (RankedItem i: entries)
    {
      // An entry in the same section is skipped, so a section may keep its own user name. With
      // entry {sectionA, "Bob"}, canAdd("sectionA", "bob") is true but canAdd("sectionB", "bob")
      // is false.
      if (i.entry.sectionName.toLowerCase().equals(unique1))
        continue;

      if (i.entry.userName.toLowerCase().equals(unique2))
        return false;
    }

    return true;
  }

  public void reload()
  {
    entries.clear();
    // index counts sections in the order the store returns them, and is taken before the
    // alphabetical sort.
    int index = 0;
    for (String sectionName: Section.findSectionsOfType(AppHelper.configStore, SectionType.Principal))
    {
      if (AppHelper.isSomeone(sectionName))
        continue;

      UserProfile entry = new UserProfile();
      entry.sectionName = sectionName;
      entry.load(AppHelper.configStore, false);

      // remember ranking
      RankedItem item = new RankedItem(index, entry);
      entries.add(item);

      index += 1;
    }

    // sort by alphabet
    Collections.sort(entries);
  }

  // host
  public void setHost(MainApp app) { host = app; }
}
