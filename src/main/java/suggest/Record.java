package suggest;

/**
 * One weekday row of a group's day limits: the hour schedule text such as "(8)(9)=30" and the
 * minutes allowed that day.
 */
public class Record
{
  public int dayOfWeek;       // 0 = Sunday
  public String hoursText;
  public int limitMinutes;

  public Record(int dayOfWeek, String hoursText, int limitMinutes)
  {
    this.dayOfWeek = dayOfWeek;
    this.hoursText = hoursText;
    this.limitMinutes = limitMinutes;
  }
}
