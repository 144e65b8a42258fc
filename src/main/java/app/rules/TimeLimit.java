/*
 * Holds one target's minute quota, weekly totals, time range or per-day schedules and non-stop
 * break settings, and turns them into how many minutes are left right now. load reads every field
 * from the profile's INI section under a target-specific key prefix, then applies day rollover
 * through onDateChanged; save writes the same keys back. countUsage spends one minute per elapsed
 * minute, computeAllowed caps the day quota by the week quota and by the range or schedule, and
 * remainingMinutes drives the non-stop run-and-break cycle. Many mutators save at once to the
 * shared AppHelper.configStore.
 */
package app.rules;

import java.util.Date;

public class TimeLimit {
    public boolean useDayLimit = true;
    public boolean useWeekLimit = false;

    public int rangeType = 0; // 0-disabled, 1-from/to time range, 2-custom schedules

    // normal/amount
    public int remainingCount = 0;
    /**
     * Day quota in minutes; 1440 is a whole day and is part of what isLocked and isUnlimited test
     * for.
     */
    public int dailyMax = 0;
    public int[] dailyMaxByDay = new int[7]; // uses dailyMax if useDayLimit = true
    /**
     * Week quota in minutes; getWeekRemaining subtracts weekCount from it only when useWeekLimit
     * is set.
     */
    public int weekMax = 0;
    /**
     * Minutes counted in the current schedule period: countUsage adds one per minute, grantMinutes
     * takes granted minutes off, and onDateChanged clears it when the period changes.
     */
    public int weekCount = 0;
    /**
     * Week remainder used instead of weekMax - weekCount, but only on the day held in
     * weekCount2Date; both are cleared at day or period rollover.
     */
    public int weekCount2 = 0;
    public Date weekCount2Date = null;
    // time windows
    public String[] schedules = new String[7];

    // states
    public Date lastDate = Utils.minDate;
    /**
     * Loaded, saved and cleared by reset, with no other use here.
     */
    public String lastComputer = "";
    /**
     * isLocked reports true on the same calendar day as this date.
     */
    public Date countChangedManuallyDate = Utils.minDate;
    /**
     * Day on which the range or schedule is skipped; only its day of year is compared with now.
     */
    public Date lastDontUseRangeDate = Utils.minDate;


    /**
     * Extra minutes added to the day quota on weekend days and holidays when a new day starts.
     */
    public int weekendCount = 0;
    /**
     * When true, weekend days and holidays skip the range and schedule checks in computeAllowed
     * and getBlockedFrom.
     */
    public boolean weekendTimeRange = true;
    /**
     * Only the time of day of rangeTimeFrom and rangeTimeTo is used, for rangeType 1; a start
     * later than the end makes the range wrap over midnight.
     */
    public Date rangeTimeFrom = Utils.minDate;
    public Date rangeTimeTo = Utils.minDate;
    public Date lastStartDate = Utils.minDate;
    public Date lastStopDate = Utils.minDate;
    public Date lastStopDateByUser = Utils.minDate;
    /**
     * isLocked reports true on the same calendar day as this date.
     */
    public Date lastPrizeDate = Utils.minDate;

    /**
     * Turns on the cycle in remainingMinutes: a run of up to nonStopMaxCount counted minutes, then
     * a break of getBreakLength minutes.
     */
    public boolean nonStop = false;
    public int nonStopMaxCount = 50;
    /**
     * Position in the current run, starting at 1; 0 marks a break that began at nonStopLastDate.
     */
    public int nonStopCount = 0;
    /**
     * Time of the last counted run minute, or of the break start while nonStopCount is 0.
     */
    public Date nonStopLastDate = Utils.minDate;
    /**
     * Break length in minutes, unless a postponed remainder shortens it in getBreakLength.
     */
    public int nonStopBreak = 10;
    int nonStopPostponedCount = 0;
    /**
     * Shortens the break in getBreakLength when it lies strictly between 0 and nonStopBreak;
     * startNonStop and resetPostponed clear it.
     */
    int nonStopPostponedInBreakRemain = 0;

    /**
     * Together with the next field, suspends non-stop on that day until the stored date-time;
     * isBreakOver reads both and resetNonStopDontUse restores minDate and maxDate.
     */
    public Date nonStopLastDontUseDate = Utils.minDate;
    public Date nonStopLastDontUseDateTime = Utils.maxDate;

    /**
     * When true, non-stop is inactive on weekend days and holidays.
     */
    public boolean weekendNonStop = false;

    /**
     * Cleared by clearNoWait on day rollover and after each grant; otherwise only loaded and saved
     * here.
     */
    int noWait1MinCount = 0;
    Date noWait1MinDate = Utils.minDate;

    // warning flags
    public boolean checked = false;
    /**
     * Set once the warning before the limit has fired and cleared only by resetWarnings.
     */
    public boolean preWarned = false;
    /**
     * Set once the warning before a non-stop break has fired; startNonStop clears it for the next
     * run.
     */
    public boolean warned = false;

    //runtime
    public Date lastDateSaved = Utils.minDate;
    public Date previousDate = Utils.minDate;

    /**
     * Supplies the INI section name; load and save do nothing while it is null.
     */
    public TimeLimitSection profile;
    /**
     * Selects the key prefix, so several targets can share one section.
     */
    public ControlTarget target;

    /**
     * Leaves the field initializer values, not the reset defaults; copy fills the instance through
     * copyTo.
     */
    public TimeLimit() {
        // no-op
    }

    /**
     * Starts from the reset defaults; call load to read the stored values.
     */
    public TimeLimit(TimeLimitSection profile, ControlTarget target) {
        this.profile = profile;
        this.target = target;
        reset();
    }

    /**
     * Browser keys get "Inet.", messenger keys "Mess.", and every other target uses unprefixed
     * keys.
     */
    private String prefix() {
        switch (target) {
            case Browser:
                return "Inet.";
            case Messanger:
                return "Mess.";
        }
        return "";
    }

    /**
     * Returns false only when non-stop is inactive, today's quota is 1440, today's schedule is the
     * full-day string, and no prize or manual count change fell on today; every other case returns
     * true.
     */
    public boolean isLocked(Date now) {
        if (isNonStopActive(now)) {
            return true;
        }
        int dayIndex = Utils.getDayOfWeek(now);
        int limit = useDayLimit ? dailyMax : dailyMaxByDay[dayIndex];
        if (limit != 1440) {
            return true;
        }
        // The same full-day schedule string that setUnlimited writes and isUnlimited checks.
        if (!schedules[dayIndex].equals("(0)(1)(2)(3)(4)(5)(6)(7)(8)(9)(10)(11)(12)(13)(14)(15)(16)(17)(18)(19)(20)(21)(22)(23)")) {
            return true;
        }
        // These two checks use the current clock, not the now argument.
        if (Utils.isSameDay(lastPrizeDate, new Date())) {
            return true;
        }
        if (Utils.isSameDay(countChangedManuallyDate, new Date())) {
            return true;
        }
        return false;
    }

    public void load(IniFile configStorage, boolean noDateChange) {
        if (profile == null) return;
        // reset runs first, so each missing key falls back to its reset default rather than a
        // value left from earlier.
        reset();

        dailyMax = configStorage.getInt(profile.sectionName, prefix() + "Max.Count", dailyMax);
        // Per-day quotas are stored as seven comma-separated numbers, with the current values as
        // the default.
        String joinedDayLimits = configStorage.getString(profile.sectionName, prefix() + "MaxTT.Count", joinLimits(dailyMaxByDay));
        String[] parts = joinedDayLimits.split(",");
        for (int i = 0; i < 7; i++) {
            // A missing or non-numeric entry becomes 1440; for example "30,30" gives 30 and 30,
            // then 1440 for the other five days.
            try {
                dailyMaxByDay[i] = Integer.parseInt(parts[i]);
            } catch (Exception ignored) {
                dailyMaxByDay[i] = 1440;
            }
        }
        weekMax = configStorage.getInt(profile.sectionName, prefix() + "WeekMax.Count", weekMax);
        weekCount = configStorage.getInt(profile.sectionName, prefix() + "Week.Count", weekCount);
        weekCount2 = configStorage.getInt(profile.sectionName, prefix() + "Week.Count2", weekCount2);
        weekCount2Date = configStorage.getDate(profile.sectionName, prefix() + "Week.Count2.DT", weekCount2Date);
        for (int i = 0; i < 7; i++) {
            schedules[i] = configStorage.getString(profile.sectionName, prefix() + "Schedule" + (i + 1), schedules[i]);
        }
        rangeType = configStorage.getInt(profile.sectionName, prefix() + "RangeType", rangeType);
        useDayLimit = configStorage.getBoolean(profile.sectionName, prefix() + "TypeAsDay", useDayLimit);
        useWeekLimit = configStorage.getBoolean(profile.sectionName, prefix() + "TypeAsWeek", useWeekLimit);
        // Truncated to midnight, so only the day counts.
        lastDontUseRangeDate = Utils.truncateToDay(configStorage.getDate(profile.sectionName, prefix() + "LastDontUseTimeRange.Date", lastDontUseRangeDate));
        lastStartDate = configStorage.getDate(profile.sectionName, prefix() + "Last.StartDT", lastStartDate);
        lastStopDate = configStorage.getDate(profile.sectionName, prefix() + "Last.StopDT", lastStopDate);
        lastStopDateByUser = configStorage.getDate(profile.sectionName, prefix() + "Last.StopDTByUser", lastStopDateByUser);
        lastPrizeDate = configStorage.getDate(profile.sectionName, prefix() + "Last.PrizeDT", lastPrizeDate);
        weekendCount = configStorage.getInt(profile.sectionName, prefix() + "Weekend.Count", weekendCount);
        weekendTimeRange = configStorage.getBoolean(profile.sectionName, prefix() + "Weekend.TimeRange", weekendTimeRange);
        rangeTimeFrom = configStorage.getDate(profile.sectionName, prefix() + "RangeTime.From", rangeTimeFrom);
        rangeTimeTo = configStorage.getDate(profile.sectionName, prefix() + "RangeTime.To", rangeTimeTo);
        nonStop = configStorage.getBoolean(profile.sectionName, prefix() + "NonStop", nonStop);
        nonStopMaxCount = configStorage.getInt(profile.sectionName, prefix() + "NonStop.Max.Count", nonStopMaxCount);
        nonStopCount = configStorage.getInt(profile.sectionName, prefix() + "NonStop.Count", nonStopCount);
        nonStopLastDate = configStorage.getDate(profile.sectionName, prefix() + "NonStop.LastDT", nonStopLastDate);
        // When the default minDate came back for the timestamp, the run restarts at its first
        // minute.
        if (nonStopLastDate == Utils.minDate) {
            nonStopCount = 1;
        }
        nonStopBreak = configStorage.getInt(profile.sectionName, prefix() + "NonStop.Break", nonStopBreak);
        nonStopLastDontUseDate = Utils.truncateToDay(configStorage.getDate(profile.sectionName, prefix() + "NonStop.LastDontUseDate", nonStopLastDontUseDate));
        nonStopLastDontUseDateTime = configStorage.getDate(profile.sectionName, prefix() + "NonStop.LastDontUseDT", nonStopLastDontUseDateTime);
        weekendNonStop = configStorage.getBoolean(profile.sectionName, prefix() + "Weekend.NonStop", weekendNonStop);
        countChangedManuallyDate = configStorage.getDate(profile.sectionName, prefix() + "Last.Count.ChangedManuallyDT", countChangedManuallyDate);
        remainingCount = configStorage.getInt(profile.sectionName, prefix() + "Last.Count", remainingCount);
        lastDate = configStorage.getDate(profile.sectionName, prefix() + "Last.Date", lastDate);
        lastDateSaved = lastDate;
        lastComputer = configStorage.getString(profile.sectionName, prefix() + "Last.Computer", lastComputer);
        noWait1MinCount = configStorage.getInt(profile.sectionName, prefix() + "NoWait1Min.Count", noWait1MinCount);
        noWait1MinDate = configStorage.getDate(profile.sectionName, prefix() + "NoWait1Min.Date", noWait1MinDate);
        nonStopPostponedCount = configStorage.getInt(profile.sectionName, prefix() + "NonStop.PostponedCount", nonStopPostponedCount);
        nonStopPostponedInBreakRemain = configStorage.getInt(profile.sectionName, prefix() + "NonStop.PostponedInBreakRemain", nonStopPostponedInBreakRemain);

        // With noDateChange false, a new day or period may reset counters and save right away.
        if (!noDateChange) {
            onDateChanged(configStorage, new Date());
        }
    }

    /**
     * Writes the keys load reads, under the same prefix.
     */
    public void save(IniFile configStorage) {
        if (profile == null) return;

        configStorage.putInt(profile.sectionName, prefix() + "Max.Count", dailyMax);
        configStorage.putString(profile.sectionName, prefix() + "MaxTT.Count", joinLimits(dailyMaxByDay));
        configStorage.putInt(profile.sectionName, prefix() + "WeekMax.Count", weekMax);
        configStorage.putInt(profile.sectionName, prefix() + "Week.Count", weekCount);
        configStorage.putInt(profile.sectionName, prefix() + "Week.Count2", weekCount2);
        configStorage.putDate(profile.sectionName, prefix() + "Week.Count2.DT", weekCount2Date);
        for (int i = 0; i < 7; i++) {
            configStorage.putString(profile.sectionName, prefix() + "Schedule" + (i + 1), schedules[i]);
        }
        configStorage.putInt(profile.sectionName, prefix() + "RangeType", rangeType);
        configStorage.putBoolean(profile.sectionName, prefix() + "TypeAsDay", useDayLimit);
        configStorage.putBoolean(profile.sectionName, prefix() + "TypeAsWeek", useWeekLimit);
        configStorage.putDate(profile.sectionName, prefix() + "Last.Date", lastDate);
        // Also stores lastDate as epoch milliseconds, which load does not read back.
        configStorage.putLong(profile.sectionName, prefix() + "Last.Date.Long", lastDate.getTime());
        configStorage.putDate(profile.sectionName, prefix() + "LastDontUseTimeRange.Date", lastDontUseRangeDate);
        configStorage.putDate(profile.sectionName, prefix() + "Last.StartDT", lastStartDate);
        configStorage.putDate(profile.sectionName, prefix() + "Last.StopDT", lastStopDate);
        configStorage.putDate(profile.sectionName, prefix() + "Last.StopDTByUser", lastStopDateByUser);
        configStorage.putDate(profile.sectionName, prefix() + "Last.PrizeDT", lastPrizeDate);
        configStorage.putInt(profile.sectionName, prefix() + "Weekend.Count", weekendCount);
        configStorage.putBoolean(profile.sectionName, prefix() + "Weekend.TimeRange", weekendTimeRange);
        configStorage.putDate(profile.sectionName, prefix() + "RangeTime.From", rangeTimeFrom);
        configStorage.putDate(profile.sectionName, prefix() + "RangeTime.To", rangeTimeTo);
        configStorage.putBoolean(profile.sectionName, prefix() + "NonStop", nonStop);
        configStorage.putInt(profile.sectionName, prefix() + "NonStop.Max.Count", nonStopMaxCount);
        configStorage.putInt(profile.sectionName, prefix() + "NonStop.Count", nonStopCount);
        configStorage.putDate(profile.sectionName, prefix() + "NonStop.LastDT", nonStopLastDate);
        configStorage.putInt(profile.sectionName, prefix() + "NonStop.Break", nonStopBreak);
        configStorage.putDate(profile.sectionName, prefix() + "NonStop.LastDontUseDate", nonStopLastDontUseDate);
        configStorage.putDate(profile.sectionName, prefix() + "NonStop.LastDontUseDT", nonStopLastDontUseDateTime);
        configStorage.putBoolean(profile.sectionName, prefix() + "Weekend.NonStop", weekendNonStop);
        configStorage.putInt(profile.sectionName, prefix() + "Last.Count", remainingCount);
        configStorage.putDate(profile.sectionName, prefix() + "Last.Count.ChangedManuallyDT", countChangedManuallyDate);
        configStorage.putString(profile.sectionName, prefix() + "Last.Computer", lastComputer);
        configStorage.putInt(profile.sectionName, prefix() + "NoWait1Min.Count", noWait1MinCount);
        configStorage.putDate(profile.sectionName, prefix() + "NoWait1Min.Date", noWait1MinDate);
        configStorage.putInt(profile.sectionName, prefix() + "NonStop.PostponedCount", nonStopPostponedCount);
        configStorage.putInt(profile.sectionName, prefix() + "NonStop.PostponedInBreakRemain", nonStopPostponedInBreakRemain);
    }

    /**
     * Full-day and full-week quotas with a schedule string covering 7 through 22; rangeType is
     * left as it is, so setScheduleMode is needed before the schedule applies.
     */
    public void setDaytimeSchedule() {
        dailyMax = 1440;
        remainingCount = 1440;
        weekMax = 10080;
        for (int i = 0; i < 7; i++) {
            dailyMaxByDay[i] = 1440;
            schedules[i] = "(7)(8)(9)(10)(11)(12)(13)(14)(15)(16)(17)(18)(19)(20)(21)(22)";
        }
    }

    /**
     * Writes exactly the values isUnlimited checks, so isUnlimited returns true afterwards.
     */
    public void setUnlimited() {
        dailyMax = 1440;
        remainingCount = 1440;
        weekMax = 10080;
        for (int i = 0; i < 7; i++) {
            dailyMaxByDay[i] = 1440;
            schedules[i] = "(0)(1)(2)(3)(4)(5)(6)(7)(8)(9)(10)(11)(12)(13)(14)(15)(16)(17)(18)(19)(20)(21)(22)(23)";
        }
    }

    /**
     * Uses the same quota every day and seven times it for the week, for example 90 gives weekMax
     * 630; schedules and rangeType stay as they are.
     */
    public void setLimit(int limit) {
        dailyMax = limit;
        remainingCount = limit;
        weekMax = limit * 7;
        for (int i = 0; i < 7; i++) {
            dailyMaxByDay[i] = limit;
        }
    }

    public void blockAll() {
        setLimit(0);
    }

    /**
     * Makes the per-day quotas (dailyMaxByDay) and per-day schedules apply, and turns off the week
     * limit.
     */
    public void setScheduleMode() {
        useDayLimit = false;
        useWeekLimit = false;
        rangeType = 2;
    }

    /**
     * Applies a manual grant of minutes. It can also lift today's time range or suspend
     * non-stop, then saves.
     */
    public void grantMinutes(int minutes, boolean removeTimeRange, boolean registerNonStop) {
        // Adds the grant to what computeAllowed allows now, for example 15 allowed plus 30 granted
        // gives 45; zero or negative grants leave the quota alone.
        if (minutes > 0) {
            remainingCount = computeAllowed(new Date(), false) + minutes;
        }
        // When no lift is asked for, any earlier lift is replaced by minDate.
        lastDontUseRangeDate = removeTimeRange ? Utils.truncateToDay(new Date()) : Utils.minDate;
        if (registerNonStop) {
            nonStopLastDontUseDate = Utils.truncateToDay(new Date());
            // A zero-minute grant suspends non-stop until 23:59:59 today; otherwise it ends that
            // many minutes from now.
            nonStopLastDontUseDateTime = minutes == 0
                    ? Utils.addSeconds(Utils.addDays(Utils.truncateToDay(new Date()), 1), -1)
                    : Utils.addMinutes(new Date(), minutes);
        } else {
            resetNonStopDontUse();
        }

        // On the override day the grant raises weekCount2. Otherwise weekCount is capped at
        // weekMax, reduced by the grant and floored at 0, and the override is dropped; for example
        // weekMax 300, weekCount 320 and a grant of 30 give 300, then 270.
        if (Utils.isSameDay(weekCount2Date, new Date())) {
            weekCount2 += minutes;
        } else {
            if (weekCount > weekMax) weekCount = weekMax;
            weekCount -= minutes;
            if (weekCount < 0) weekCount = 0;
            weekCount2 = 0;
            weekCount2Date = Utils.minDate;
        }

        clearNoWait(new Date());
        // Saves to the shared store, not to the storage load was last given.
        save(AppHelper.configStore);
    }

    /**
     * Passes the prize's minutes, range lift and non-stop flag to grantMinutes.
     */
    public void applyPrize(UsageSection prize) {
        grantMinutes(prize.count, prize.timeRange, prize.nonStop);
    }

    public Object copy() {
        TimeLimit other = new TimeLimit();
        copyTo(other);
        return other;
    }

    /**
     * Copies the quotas, schedules, range, non-stop and warning fields; lastComputer, the noWait
     * fields and the runtime dates are not copied. Date objects are shared.
     */
    public void copyTo(TimeLimit target) {
        target.profile = profile;
        target.target = this.target;
        target.useDayLimit = useDayLimit;
        target.useWeekLimit = useWeekLimit;
        target.rangeType = rangeType;
        target.remainingCount = remainingCount;
        target.weekCount = weekCount;

        target.dailyMax = dailyMax;
        target.weekMax = weekMax;
        target.weekCount2 = weekCount2;
        target.weekCount2Date = weekCount2Date;
        // Copies element by element into the target's own arrays rather than sharing them.
        for (int i = 0; i < 7; i++) {
            target.schedules[i] = schedules[i];
            target.dailyMaxByDay[i] = dailyMaxByDay[i];
        }

        target.lastDate = lastDate;
        target.lastDontUseRangeDate = lastDontUseRangeDate;
        target.lastStartDate = lastStartDate;
        target.lastStopDate = lastStopDate;
        target.lastPrizeDate = lastPrizeDate;
        target.weekendCount = weekendCount;
        target.weekendTimeRange = weekendTimeRange;
        target.rangeTimeFrom = rangeTimeFrom;
        target.rangeTimeTo = rangeTimeTo;
        target.countChangedManuallyDate = countChangedManuallyDate;

        target.nonStop = nonStop;
        target.nonStopMaxCount = nonStopMaxCount;
        target.nonStopCount = nonStopCount;
        target.nonStopLastDate = nonStopLastDate;
        target.nonStopBreak = nonStopBreak;
        target.nonStopLastDontUseDate = nonStopLastDontUseDate;
        target.nonStopLastDontUseDateTime = nonStopLastDontUseDateTime;

        target.lastStopDateByUser = lastStopDateByUser;
        target.weekendNonStop = weekendNonStop;

        target.checked = checked;
        target.nonStopPostponedCount = nonStopPostponedCount;
        target.nonStopPostponedInBreakRemain = nonStopPostponedInBreakRemain;

        target.checked = checked;
        target.preWarned = preWarned;
        target.warned = warned;
    }

    public void markStartedNow() {
        lastStartDate = new Date();
    }

    /**
     * Returns -1 when non-stop is inactive. Otherwise it returns the minutes left in the current
     * run, or 0 with result.nonStop set while a break is in progress; each call at least a minute
     * after nonStopLastDate counts one more run minute.
     */
    public int remainingMinutes(Date now, CheckResult result) {
        result.nonStop = false;
        if (isNonStopActive(now)) {
            if (nonStopCount <= nonStopMaxCount) {
                int minutesSinceLast = Utils.minutesBetween(now, nonStopLastDate);
                // A negative difference is treated as a whole day, which starts a new run when the
                // break is at most 1440 minutes.
                if (minutesSinceLast < 0) minutesSinceLast = 1440;
                // A gap at least as long as the break, whether a finished break or idle time,
                // starts a fresh run at count 1.
                if (minutesSinceLast >= getBreakLength()) {
                    startNonStop(now);
                    save(AppHelper.configStore);
                } else {
                    if (nonStopCount == 0) {
                        result.nonStop = true;
                        return 0;
                    } if (Utils.minutesBetween(now, nonStopLastDate) >= 1) {
                        if (nonStopCount == 0) {
                            nonStopCount++;
                            resetPostponed();
                        }
                        nonStopCount++;
                        nonStopLastDate = now;
                        save(AppHelper.configStore);
                    }
                }
            }
            // For example, with a maximum of 50, count 1 gives 50 and count 51 gives 0. Reaching 0
            // starts the break by setting count 0 and stamping now.
            int remaining = nonStopMaxCount - nonStopCount + 1;
            if (remaining < 0) remaining = 0;
            if (remaining == 0) {
                nonStopCount = 0;
                nonStopLastDate = now;
                save(AppHelper.configStore);
            }
            return remaining;
        }
        return -1;
    }

    /**
     * A new schedule period clears the week counters. A new day of year refills the day quota,
     * restarts non-stop and clears the no-wait counters. lastDate moves to now and the state is
     * saved only when either one happened.
     */
    void onDateChanged(IniFile configStorage, Date now) {
        boolean changed = false;
        if (!AppHelper.isSameSchedulePeriod(lastDate, now)) {
            changed = true;
            weekCount = 0;
            weekCount2 = 0;
            weekCount2Date = Utils.minDate;
        }
        if (Utils.getDayOfYear(lastDate) != Utils.getDayOfYear(now)) {
            // For example, dailyMax 60 with weekendCount 30 on a holiday gives 90.
            remainingCount = useDayLimit ? dailyMax : dailyMaxByDay[Utils.getDayOfWeek(now)];
            if (AppHelper.isWeekendDay(configStorage, now) || AppHelper.isHoliday(configStorage, now)) {
                remainingCount += weekendCount;
            }
            changed = true;
            startNonStop(now);
            clearNoWait(now);
            weekCount2 = 0;
            weekCount2Date = Utils.minDate;
        }
        if (changed) {
            lastDate = now;
            save(configStorage);
        }
    }

    /**
     * A call on the same day as lastDate spends a minute once at least a minute has passed. A call
     * on another day reloads from the shared store, which applies day rollover instead of
     * counting.
     */
    public void countUsage(Date minuteNow) {
        if (Utils.isSameDay(minuteNow, lastDate)) {
            if (Utils.minutesBetween(minuteNow, lastDate) >= 1) {
                remainingCount--;
                if (remainingCount < 0) {
                    remainingCount = 0;
                }
                weekCount++;
                if (Utils.isSameDay(weekCount2Date, minuteNow)) {
                    weekCount2--;
                    if (weekCount2 < 0) weekCount2 = 0;
                }
                // Moving lastDate only after a full minute keeps repeated calls within one minute
                // from counting twice.
                lastDate = minuteNow;
                save(AppHelper.configStore);
            }
        } else {
            load(AppHelper.configStore, false);
        }
    }

    /**
     * beforeBreak selects the warning before a non-stop break instead of the one before the
     * limit. Fires only when minutesLeft is at most config.count. Each kind fires once until its
     * flag is cleared.
     */
    public boolean prepareWarning(Date now, WarningConfig config, int minutesLeft, boolean beforeBreak, boolean withExtra, CheckResult out) {
        if (!config.enabled) return false;
        if (config.count < minutesLeft) return false;
        boolean show = (beforeBreak && !warned) || (!beforeBreak && !preWarned);
        if (!show) return false;
        // Line breaks in the configured message are flattened to spaces.
        String text = config.messageNew.replace("\n", " ");
        String customMessage = "";
        // The remaining-time label is built even when the warning is later suppressed.
        out.name = AppHelper.buildRemainingText(target, minutesLeft, beforeBreak, 3);

        if (beforeBreak) {
            warned = true;
            if (withExtra) {
                customMessage = " " + getBreakMessage();
                out.name = out.name + customMessage;
            }
        } else {
            // no pre-warning when the limit runs past midnight and time is left on the next day
            if (Utils.truncateToDay(Utils.addMinutes(now, config.count + 2)).after(Utils.truncateToDay(now))
                    && computeAllowed(Utils.addMinutes(Utils.truncateToDay(Utils.addDays(now, 1)), 1), false) > 0) {
                // For example, at 23:55 with count 5, now plus 7 minutes falls on the next day; if
                // 00:01 tomorrow has minutes left, nothing is shown, but preWarned is still set,
                // so it is not retried until the flags are cleared.
                out.name = "";
                text = "";
                show = false;
            }
            preWarned = true;
        }
        // out.reason gets the message text, which is empty when the warning is suppressed.
        out.reason = text;
        return show;
    }

    /**
     * Defaults: a 60-minute day, a 300-minute week, 1440 for each weekday quota, empty schedules,
     * no range, and non-stop off with 50-minute runs and 10-minute breaks.
     */
    public void reset() {
        // day
        useDayLimit = true;
        useWeekLimit = false;
        rangeType = 0;
        dailyMax = 60;
        remainingCount = 60; // dailyMax
        lastDate = Utils.minDate;

        // week
        weekCount = 0;
        weekMax = 60 * 5;
        weekCount2 = 0;
        weekCount2Date = Utils.minDate;

        // time schedule
        for (int i = 0; i < 7; i++) {
            schedules[i] = "";
            dailyMaxByDay[i] = 24 * 60;
        }
        lastDontUseRangeDate = Utils.minDate;
        lastStartDate = Utils.minDate;
        lastStopDate = Utils.minDate;
        lastPrizeDate = Utils.minDate;
        weekendCount = 0;
        weekendTimeRange = false;
        rangeTimeFrom = Utils.minDate;
        // The default range ends at 23:59 on the minDate day; only its time of day matters.
        rangeTimeTo = Utils.withTime(Utils.minDate, 23, 59, 0);
        countChangedManuallyDate = Utils.minDate;

        nonStop = false;
        nonStopMaxCount = 50;
        nonStopCount = 1;
        nonStopLastDate = Utils.minDate;
        nonStopBreak = 10;
        nonStopLastDontUseDate = Utils.minDate;
        nonStopLastDontUseDateTime = Utils.maxDate;
        lastStopDateByUser = Utils.minDate;
        weekendNonStop = false;

        noWait1MinCount = 0;
        noWait1MinDate = Utils.minDate;

        nonStopPostponedCount = 0;
        nonStopPostponedInBreakRemain = 0;

        lastComputer = "";

        resetWarnings();
    }

    /**
     * Clears the no-wait counters without saving.
     */
    void clearNoWait(Date date) {
        clearNoWait(date, false);
    }

    public void clearNoWait(Date date, boolean alsoSave) {
        noWait1MinCount = 0;
        noWait1MinDate = Utils.minDate;
        if (alsoSave) {
            save(AppHelper.configStore);
        }
    }

    public void resetNonStopDontUse() {
        nonStopLastDontUseDate = Utils.minDate;
        nonStopLastDontUseDateTime = Utils.maxDate;
    }

    /**
     * Begins a run at count 1 from now, re-arms the break warning and drops any postponement.
     */
    void startNonStop(Date now) {
        nonStopCount = 1;
        nonStopLastDate = now;
        warned = false;
        resetPostponed();
    }

    void resetPostponed() {
        nonStopPostponedCount = 0;
        nonStopPostponedInBreakRemain = 0;
    }

    void resetWarnings() {
        checked = false;
        preWarned = false;
        warned = false;
    }

    /**
     * The break counts from nonStopLastDate plus one extra minute; for example, a 10-minute break
     * from 14:00 ends at 14:11.
     */
    public Date getBreakEnd() {
        return Utils.addMinutes(nonStopLastDate, getBreakLength() + 1);
    }

    public String getBreakMessage() {
        return AppHelper.waitTillLabel + " " + AppHelper.formatTime(getBreakEnd()) + ".";
    }

    /**
     * Expects at least seven values and joins the first seven with commas, the format load parses.
     */
    String joinLimits(int[] values) {
        return values[0] + "," + values[1] + "," + values[2] + "," + values[3] + "," + values[4] + "," + values[5] + "," + values[6];
    }

    /**
     * For example, a remainder of 4 with a 10-minute break gives 4, while 0 or 12 gives 10.
     */
    public int getBreakLength() {
        if (nonStopPostponedInBreakRemain > 0 && nonStopPostponedInBreakRemain < nonStopBreak)
            return nonStopPostponedInBreakRemain;
        return nonStopBreak;
    }

    /**
     * Without a week limit this returns a full week of minutes, 10080. With one, the result can be
     * negative when weekCount is above weekMax, and computeAllowed then returns 0.
     */
    public int getWeekRemaining(Date date) {
        int weekRemaining = 7 * 24 * 60;
        if (useWeekLimit) {
            weekRemaining = weekMax - weekCount;
            if (Utils.isSameDay(weekCount2Date, date)) {
                weekRemaining = weekCount2;
            }
        }
        return weekRemaining;
    }

    public int getAllowedMinutes(Date now) {
        return computeAllowed(now, false);
    }

    /**
     * Starts from remainingCount and caps it by the week remainder. Unless the range is lifted
     * today or weekendTimeRange applies, it also caps it by the minutes left in the range or
     * schedule. ignoreLocalLimit measures the whole window from its start, or from now if later,
     * and skips the next-day look-ahead.
     */
    public int computeAllowed(Date now, boolean ignoreLocalLimit) {
        int allowed = remainingCount;
        int weekRemaining = getWeekRemaining(now);
        // For example, remainingCount 40 with 25 left in the week gives 25; a result of zero or
        // less returns 0 at once.
        if (allowed >= weekRemaining) allowed = weekRemaining;
        if (allowed <= 0) return 0;

        boolean isWeekend = weekendTimeRange && (AppHelper.isWeekendDay(AppHelper.configStore, now) || AppHelper.isHoliday(AppHelper.configStore, now));
        // Only the day of year is compared, so a lift applies to the whole day it was set on.
        boolean skipTimeRange = Utils.getDayOfYear(lastDontUseRangeDate) == Utils.getDayOfYear(now) || isWeekend;
        if (!skipTimeRange) {
            if (rangeType == 1) {
                Date fromT = this.rangeTimeFrom;
                Date toT = this.rangeTimeTo;
                boolean inLatePart = false;
                // the range wraps over midnight
                if (Utils.getSecondsOfDay(rangeTimeFrom) > Utils.getSecondsOfDay(rangeTimeTo)) {
                    // In the early part, before the range ends, the window is taken to start at
                    // midnight.
                    if (Utils.getSecondsOfDay(now) < Utils.getSecondsOfDay(rangeTimeTo)) {
                        fromT = Utils.truncateToDay(rangeTimeTo);
                    } else if (Utils.getSecondsOfDay(now) < Utils.getSecondsOfDay(rangeTimeTo)
                            || Utils.getSecondsOfDay(now) >= Utils.getSecondsOfDay(rangeTimeFrom)) {
                        inLatePart = true;
                        toT = Utils.withTime(Utils.truncateToDay(rangeTimeFrom), 23, 59, 59);
                    } else {
                        // Between the end and the start, now is outside the range.
                        if (ignoreLocalLimit) {
                            fromT = rangeTimeFrom;
                            toT = Utils.withTime(Utils.truncateToDay(fromT), 23, 59, 59);
                        } else
                            return 0;
                    }
                }
                // stays 1 when the range ends right now
                int toAllow = 1;
                if (!ignoreLocalLimit) {
                    if (Utils.getSecondsOfDay(now) >= Utils.getSecondsOfDay(fromT)) {
                        // Seconds left until toT, rounded up to minutes; for example, from
                        // 20:10:30 to 21:00:00 gives ceil(2970 / 60) = 50.
                        int minutesLeft = (int) Math.ceil(((double) (Utils.getSecondsOfDay(toT) - Utils.getSecondsOfDay(now))) / 60d);
                        // Outside the late part, even a zero result replaces toAllow.
                        if (!inLatePart || minutesLeft != 0) toAllow = minutesLeft;
                    } else {
                        // Before the range starts, nothing is allowed.
                        return 0;
                    }
                } else {
                    Date fromT2 = fromT;
                    if (Utils.getSecondsOfDay(now) >= Utils.getSecondsOfDay(fromT)) {
                        fromT2 = now;
                    }
                    // For example, a range from 18:00 to 22:00 asked at 19:30 gives 150.
                    toAllow = (int) Math.ceil(((double) (Utils.getSecondsOfDay(toT) - Utils.getSecondsOfDay(fromT2))) / 60d);
                }
                if (toAllow < allowed) allowed = toAllow;
            } else if (rangeType == 2) {
                Date lastAllowedDateTime;
                String schedule = schedules[Utils.getDayOfWeek(now)];
                Date res;
                if (!ignoreLocalLimit) {
                    lastAllowedDateTime = TimeWindowCalc.findLastAllowedTime(schedule, now);
                    // findLastAllowedTime returning minDate means no allowed time is left today.
                    if (lastAllowedDateTime == Utils.minDate) return 0;
                    // Minutes from now to the last allowed time; for example, 21:59 at 20:30 gives
                    // 1319 - 1230 = 89.
                    int toAllow = lastAllowedDateTime.getHours() * 60 + lastAllowedDateTime.getMinutes() - (now.getHours() * 60 + now.getMinutes());
                    // From 23:00 on, a non-zero minute adds one, and minute 58 adds one more; for
                    // example, 23:58 at 23:00 gives 58 + 2 = 60.
                    if (lastAllowedDateTime.getHours() >= 23 && lastAllowedDateTime.getMinutes() > 0) {
                        toAllow += 1;
                        if (lastAllowedDateTime.getMinutes() == 58) toAllow += 1;
                    }
                    if (toAllow < allowed) allowed = toAllow;
                } else {
                    res = TimeWindowCalc.sumAllowedTime(schedule, now);
                    // The summed time, held as a time of day, is read as a minute count.
                    int toAllow = res.getHours() * 60 + res.getMinutes();
                    if (toAllow < allowed) allowed = toAllow;
                }
            }
        }
        if (allowed < 0) allowed = 0;
        // When nothing is left within two minutes of midnight, the answer is taken for 00:01 of
        // the next day. That call lies outside the two-minute window, so the recursion stops after
        // one level.
        if (!ignoreLocalLimit && allowed == 0) {
            if (Utils.truncateToDay(Utils.addMinutes(now, 2)).after(Utils.truncateToDay(now))) {
                // 86400000 ms is one day and 60000 ms is one minute.
                Date nextDay = new Date(Utils.truncateToDay(now).getTime() + 86400000L + 60000L);
                return computeAllowed(nextDay, false);
            }
        }
        return allowed;
    }

    /**
     * Returns when blocking starts today: the range start when now is before it (rangeType 1), or
     * the schedule's block start (rangeType 2). Otherwise, and whenever the range is skipped, it
     * returns minDate.
     */
    public Date getBlockedFrom(Date now) {
        boolean isWeekend = weekendTimeRange && (AppHelper.isWeekendDay(AppHelper.configStore, now) || AppHelper.isHoliday(AppHelper.configStore, now));
        boolean skipTimeRange = Utils.getDayOfYear(lastDontUseRangeDate) == Utils.getDayOfYear(now) || isWeekend;
        if (!skipTimeRange) {
            if (rangeType == 1) {
                if (Utils.getSecondsOfDay(now) < Utils.getSecondsOfDay(rangeTimeFrom)) {
                    Date fromT = rangeTimeFrom;
                    // Takes the range start's hour and minute on now's date, with seconds set to
                    // 0.
                    return Utils.withTime(now, fromT.getHours(), fromT.getMinutes(), 0);
                }
            } else if (rangeType == 2) {
                Date blockedFrom = TimeWindowCalc.findBlockStart(schedules[Utils.getDayOfWeek(now)], now);
                return blockedFrom;
            }
        }
        return Utils.minDate;
    }

    /**
     * Checks exactly the values setUnlimited writes.
     */
    public boolean isUnlimited() {
        if (dailyMax != 1440) {
            return false;
        }
        if (remainingCount != 1440) {
            return false;
        }
        if (weekMax != 10080) {
            return false;
        }
        for (int i = 0; i < 7; i++) {
            if (dailyMaxByDay[i] != 24 * 60) return false;
            if (!schedules[i].equals("(0)(1)(2)(3)(4)(5)(6)(7)(8)(9)(10)(11)(12)(13)(14)(15)(16)(17)(18)(19)(20)(21)(22)(23)")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Active when non-stop is on, no suspension is in force, and, if weekendNonStop is set, today
     * is neither a weekend day nor a holiday.
     */
    boolean isNonStopActive(Date now) {
        return nonStop && isBreakOver(now) && (!weekendNonStop || (!AppHelper.isWeekendDay(AppHelper.configStore, now) && !AppHelper.isHoliday(AppHelper.configStore, now)));
    }

    /**
     * True on any day other than the suspension day, or from the suspension end time onward;
     * grantMinutes sets both values.
     */
    public boolean isBreakOver(Date now) {
        return Utils.getDayOfYear(nonStopLastDontUseDate) != Utils.getDayOfYear(now) || !now.before(nonStopLastDontUseDateTime);
    }
}
