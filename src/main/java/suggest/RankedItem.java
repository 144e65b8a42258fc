/*
 * Pairs a loaded UserProfile with its load position. Items are ordered by case-insensitive user
 * name, and any item sorts before null.
 */
package suggest;

import app.rules.UserProfile;

public class RankedItem implements Comparable<RankedItem>
{
  private int index = 0;

  public UserProfile entry = null;

  public RankedItem(int asIndex, UserProfile anEntry)
  {
    index = asIndex;
    entry = anEntry;
  }

  @Override
  public int compareTo(RankedItem another)
  {
    if (another == null)
      return -1;

    return entry.userName.toLowerCase().compareTo(another.entry.userName.toLowerCase());
  }

}
