package suggest;

import java.util.ArrayList;
import java.util.Collections;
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
    for (UsageSection section: readPrizeSections())
      prizes.add(new PrizeItem(section));
    Collections.sort(prizes);
  }

  private static List<UsageSection> readPrizeSections()
  {
    List<UsageSection> result = new ArrayList<UsageSection>();
    for (String sectionName: Section.findSectionsOfType(AppHelper.configStore, SectionType.Prize))
    {
      UsageSection section = new UsageSection(sectionName);
      section.load(AppHelper.configStore, false);
      result.add(section);
    }
    return result;
  }

  // A prize code must be a valid name, not a password, and not the code of another prize
  // (ignoring case); the prize with prizeKey itself is skipped, so it may keep its code.
  public boolean isNameValid(String prizeKey, String name)
  {
    if (!host.isValidProgramName(name))
      return false;
    if (host.checkPassword(name))
      return false;

    String unique = name.trim().toLowerCase();
    for (UsageSection section: readPrizeSections())
    {
      if (!section.sectionName.equalsIgnoreCase(prizeKey) && section.getRealName().trim().toLowerCase().equals(unique))
        return false;
    }
    return true;
  }

  // host
  public void setHost(MainApp app) { host = app; }
}
