package suggest;

import app.rules.UsageSection;

/**
 * One row of the prize list, as RankedItem is one row of the user list.
 */
public class PrizeItem implements Comparable<PrizeItem>
{
  public UsageSection section;

  public PrizeItem(UsageSection aSection)
  {
    section = aSection;
  }

  @Override
  public int compareTo(PrizeItem another)
  {
    if (another == null)
      return -1;
    return section.getRealName().toLowerCase().compareTo(another.section.getRealName().toLowerCase());
  }
}
