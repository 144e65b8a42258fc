package suggest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.core.MainApp;
import app.rules.AppHelper;
import app.rules.Section;
import app.rules.SectionType;
import app.rules.UsageSection;

/**
 * The prize registry, the prize counterpart of NameRegistry: every Prize section of the config
 * store, sorted by name.
 */
public class StatusManager
{
  protected MainApp host;

  private final List<PrizeItem> prizes = new ArrayList<PrizeItem>();

  public List<PrizeItem> getPrizes() { return prizes; }

  public void load()
  {
    prizes.clear();
    for (String sectionName: Section.findSectionsOfType(AppHelper.configStore, SectionType.Prize))
    {
      UsageSection section = new UsageSection(sectionName);
      section.load(AppHelper.configStore, false);
      prizes.add(new PrizeItem(section));
    }
    Collections.sort(prizes);
  }

  // A prize code must be a valid name, not a reserved one, and not the code of another prize
  // (ignoring case); the prize with prizeKey itself is skipped, so it may keep its code.
  public boolean isNameValid(String prizeKey, String name)
  {
    if (!host.isValidProgramName(name))
      return false;
    if (host.isReservedName(name))
      return false;

    String unique = name.trim().toLowerCase();
    for (String sectionName: Section.findSectionsOfType(AppHelper.configStore, SectionType.Prize))
    {
      if (sectionName.equalsIgnoreCase(prizeKey))
        continue;
      UsageSection section = new UsageSection(sectionName);
      section.load(AppHelper.configStore, false);
      if (section.getRealName().trim().toLowerCase().equals(unique))
        return false;
    }
    return true;
  }

  public Date getLastLaunchDate() { return host.getLastLaunchDate(); }

  // host
  public void setHost(MainApp app) { host = app; }
}
