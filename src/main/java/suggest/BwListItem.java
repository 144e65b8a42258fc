package suggest;

import app.rules.Rule;

/**
 * One row of the group list: a group of the current profile's active list.
 */
public class BwListItem
{
  public Rule info;

  public BwListItem(Rule group)
  {
    info = group;
  }
}
