/*
 * Plain JUnit tests of the rules layer, with no Android runtime. They cover the IniFile round trip
 * through XorCipher, user creation plus save and reload, and TimeLimit counting for daily limits,
 * schedules and forced breaks. They also cover RuleSet matching, the content filter, licence
 * rejection and the Utils date and CSV helpers. Each test gets a fresh global
 * AppHelper.configStore, because UserProfile and AppHelper read it.
 */
package app.rules;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;

import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RulesTest {
    @org.junit.Rule public TemporaryFolder dir = new TemporaryFolder();

    @Before public void freshStore() {
        AppHelper.configStore = new IniFile();
    }

    /**
     * Gives today's date at the given hour and minute with zero seconds, so results compare
     * exactly.
     */
    private static Date today(int hour, int minute) {
        return Utils.withTime(new Date(), hour, minute, 0);
    }

    @Test public void configStoreSurvivesTheEncryptedFile() throws Exception {
        IniFile store = new IniFile();
        Date when = today(13, 45);
        store.putString("AndroidConfig", "Name", "Kid [one]");
        store.putInt("AndroidConfig", "Count", 42);
        store.putBoolean("AndroidConfig", "On", true);
        store.putDate("AndroidConfig", "When", when);
        store.putDate("AndroidConfig", "Never", Utils.minDate);
        File file = new File(dir.getRoot(), "tb1.dat");
        XorCipher.writeEncryptedLines(file, store.toLines(), XorCipher.blockSize);
        // Decoding the raw bytes as UTF-16LE must not reveal the key name, so the file does not
        // hold the text readably in that encoding.
        assertFalse(new String(Files.readAllBytes(file.toPath()), "UTF-16LE").contains("Count"));

        IniFile back = new IniFile();
        back.parseLines(XorCipher.readEncryptedLines(file, XorCipher.blockSize));
        // The square brackets in the stored name do not survive the round trip.
        assertEquals("Kid one", back.getString("AndroidConfig", "Name", ""));
        assertEquals(42, back.getInt("AndroidConfig", "Count", 0));
        assertTrue(back.getBoolean("AndroidConfig", "On", false));
        assertEquals(when, back.getDate("AndroidConfig", "When", Utils.minDate));
        // assertSame checks that the minDate sentinel comes back as the same instance, not as an
        // equal Date. The maxDate default would otherwise have been returned.
        assertSame(Utils.minDate, back.getDate("AndroidConfig", "Never", Utils.maxDate));
        // The default is returned both for a missing key and for a missing section.
        assertEquals(7, back.getInt("AndroidConfig", "Missing", 7));
        assertEquals(7, back.getInt("Nowhere", "Count", 7));
    }

    @Test public void newUserHasDefaultGroupsAfterReload() {
        IniFile store = AppHelper.configStore;
        store.putString("AndroidConfig", "Created", "1");
        // The new user gets a blocked package and an allowed package. Reloading from lines checks
        // that the default groups "*Forbidden*", "*Limited*" (60 minutes a day) and "*Allowed*"
        // were written to the store, not only held in memory.
        UserProfile.createUser(store, "Kid", "Kid", "warning.mp3",
                Collections.singletonList("com.bad.game"), Collections.singletonList("com.school"));
        IniFile back = new IniFile();
        back.parseLines(store.toLines());
        UserProfile profile = new UserProfile();
        profile.sectionName = "Kid";
        profile.loadFromStore(back);

        assertTrue(AppHelper.loadUserNames(back).contains("Kid"));
        Rule forbidden = profile.programBlackList.findByTitle("*Forbidden*");
        assertNotNull(forbidden);
        assertNotNull(forbidden.children.findByTitle("com.bad.game"));
        assertEquals(60, profile.programBlackList.findByTitle("*Limited*").timeLimit.dailyMax);
        assertNotNull(profile.programWhiteList.findByTitle("*Allowed*").children.findByTitle("com.school"));

        // a group titled without asterisks and the warning count are kept by save and load
        Rule games = named(profile.programBlackList.ensureByTitle("Games", ObjectType.Group), "Games");
        games.objectType = ObjectType.Group;
        named(games.children.ensureByTitle("com.game", ObjectType.Exe), "com.game");
        profile.warningConfig.count = 9;
        profile.save(back);
        UserProfile again = new UserProfile();
        again.sectionName = "Kid";
        again.loadFromStore(back);
        assertNotNull(again.programBlackList.findByTitle("Games").children.findByTitle("com.game"));
        assertEquals(9, again.warningConfig.count);
    }

    /**
     * countUsage is called at +1, +1 and +2 minutes, which is two distinct minutes. The second
     * call at +1 adds nothing, so 30 − 2 leaves 28 and weekCount is 2. blockAll then forces 0
     * whatever was used.
     */
    @Test public void dayLimitCountsMinutesUsed() {
        TimeLimit limit = new TimeLimit(sectionNamed("G"), ControlTarget.Main);
        limit.setUnlimited();
        limit.setLimit(30);
        Date start = today(10, 0);
        limit.lastDate = start;
        assertEquals(30, limit.getAllowedMinutes(start));
        limit.countUsage(Utils.addMinutes(start, 1));
        limit.countUsage(Utils.addMinutes(start, 1));
        limit.countUsage(Utils.addMinutes(start, 2));
        assertEquals(28, limit.getAllowedMinutes(Utils.addMinutes(start, 2)));
        assertEquals(2, limit.weekCount);
        limit.blockAll();
        assertEquals(0, limit.getAllowedMinutes(start));
    }

    @Test public void scheduleBlocksHoursOutsideIt() {
        TimeLimit limit = new TimeLimit(sectionNamed("G"), ControlTarget.Main);
        limit.setUnlimited();
        limit.setScheduleMode();
        // The assertions read this schedule as follows. 9:30 and 13:10 are blocked, 10:30 runs to
        // the end of 12:59, and the next allowed moment after 13:10 is 14:15.
        Arrays.fill(limit.schedules, "(10)(11)(12)(14)=03");
        limit.weekendTimeRange = false;
        assertEquals(0, limit.computeAllowed(today(9, 30), false));
        assertEquals(0, limit.computeAllowed(today(13, 10), false));
        int allowed = limit.computeAllowed(today(10, 30), false);
        // From 10:30 to 13:00 is 150 minutes. The ±1 range absorbs whether the current or last
        // minute is counted.
        assertTrue("10:30 to the end of 12:59, got " + allowed, allowed >= 149 && allowed <= 151);
        assertEquals("allowed again at", today(14, 15), limit.getBlockedFrom(today(13, 10)));
        assertEquals("on a window's first minute", today(14, 15), limit.getBlockedFrom(today(14, 15)));
        Arrays.fill(limit.schedules, "(20)(21)(22)(23)");
        // With a schedule ending at 23:59, a five-minute warning at 23:55 must fire for the cut at
        // midnight.
        assertTrue("warned before the cut at midnight", limit.prepareWarning(today(23, 55),
                new WarningConfig(sectionNamed("G")), 5, false, false, new CheckResult()));
        limit.rangeType = 1;
        limit.rangeTimeTo = Utils.withTime(Utils.minDate, 23, 58, 0);
        // With rangeType 1 and rangeTimeTo at 23:58, a check at 23:59 still finds minutes allowed.
        assertTrue("after 23:58 the next day's range counts", limit.computeAllowed(today(23, 59), false) > 0);
    }

    /**
     * One of two play minutes has already been counted at 10:00, so 2 remain, and 1 remains at
     * 10:01. At 10:02 the limit is reached and the 10-minute break starts, so 10:05 is still 0
     * with result.nonStop set. At 10:12 the break is over and the count restarts at 2. Turning
     * nonStop off gives -1.
     */
    @Test public void forcedBreakFollowsPlayTime() {
        TimeLimit limit = new TimeLimit(sectionNamed("G"), ControlTarget.Main);
        limit.nonStop = true;
        limit.nonStopMaxCount = 2;
        limit.nonStopBreak = 10;
        Date start = today(10, 0);
        limit.nonStopLastDate = start;
        limit.nonStopCount = 1;
        CheckResult result = new CheckResult();
        assertEquals(2, limit.remainingMinutes(start, result));
        assertEquals(1, limit.remainingMinutes(Utils.addMinutes(start, 1), result));
        assertEquals(0, limit.remainingMinutes(Utils.addMinutes(start, 2), result));
        assertEquals(0, limit.remainingMinutes(Utils.addMinutes(start, 5), result));
        assertTrue("in the break", result.nonStop);
        assertEquals(2, limit.remainingMinutes(Utils.addMinutes(start, 12), result));
        assertFalse(result.nonStop);
        limit.nonStop = false;
        assertEquals(-1, limit.remainingMinutes(start, result));
    }

    @Test public void bestMatchPicksTheLongestRule() {
        UserProfile profile = new UserProfile();
        profile.sectionName = "Kid";
        // reset() fills the lists before rules are added, so ensureByTitle works on a ready
        // profile.
        profile.reset();
        RuleSet list = profile.programBlackList;
        Rule games = named(list.ensureByTitle("com.games", ObjectType.Exe), "com.games");
        Rule chess = named(list.ensureByTitle("com.games.chess", ObjectType.Exe), "com.games.chess");
        Rule site = named(list.ensureByTitle("*.example.com", ObjectType.Url), "*.example.com");
        // Both rules match "com.games.chess", and the longer one wins. Exact "com.games" still
        // finds its own rule.
        assertSame(chess, list.findBestMatch("com.games.chess", "", true));
        assertSame(games, list.findBestMatch("com.games", "", true));
        Rule chat = named(list.ensureByTitle("com.Chat", ObjectType.Exe), "com.Chat");
        assertSame("a package name in capitals", chat, list.findBestMatch("com.Chat", "", true));
        // The wildcard URL rule matches a host under that domain when the last argument is false.
        assertSame(site, list.findBestMatch("www.example.com", "", false));
        assertNull(list.findBestMatch("org.other", "", true));
    }

    @Test public void contentFilterNamesTheBadWord() {
        ContentFilter filter = new ContentFilter();
        filter.setWords("casino, poker", 0);
        String message = filter.getBadWordsMessage("free poker night");
        assertNotNull(message);
        // The message ends with the matched word in parentheses. Text without any listed word
        // gives null, and so does any text once the filter is disabled.
        assertTrue(message, message.endsWith("poker)"));
        assertNull(filter.getBadWordsMessage("homework"));
        String url = filter.getWordMatchMessage("http://www.casino.com/play");
        assertNotNull(url);
        assertTrue(url, url.contains("casino"));
        filter.enabled = false;
        assertNull(filter.getBadWordsMessage("free poker night"));
    }

    @Test public void madeUpLicenceKeyIsRefused() {
        assertFalse(LicenseKey.isValid("ABCD-1234-5678-9012"));
        assertFalse(LicenseKey.isValid("too-short"));
        assertFalse(LicenseKey.isValid(""));
        CheckResult info = new CheckResult();
        LicenseKey.readInfo("nonsense", info);
        // Unreadable licence info leaves the date as the minDate sentinel instance.
        assertSame(Utils.minDate, info.date);
    }

    @Test public void datesKeepTheirSentinels() throws Exception {
        // maxDate formatted and parsed back yields the sentinel itself, not a new Date.
        assertSame(Utils.maxDate, Utils.parseDateTime(Utils.getDateTimeFormat().format(Utils.maxDate)));
        assertEquals(-1, Utils.getDayOfYear(Utils.minDate));
        assertEquals(0, Utils.getDayOfWeek(new java.util.GregorianCalendar(2026, 11, 13).getTime()));
        // The result is the first argument minus the second, so 10:00 against 10:30 gives -30.
        assertEquals(-30, Utils.minutesBetween(today(10, 0), today(10, 30)));
        List<String> names = Utils.parseCsv(" Ann , ,Bob");
        // Items are trimmed and blank items are dropped: " Ann , ,Bob" gives two names.
        assertEquals(Arrays.asList("Ann", "Bob"), names);
    }

    /**
     * Sets the real name on a rule made by ensureByTitle and returns the same rule, so the calls
     * can be chained.
     */
    private static Rule named(Rule rule, String name) {
        rule.setRealName(name);
        return rule;
    }

    private static TimeLimitSection sectionNamed(String name) {
        TimeLimitSection section = new TimeLimitSection();
        section.sectionName = name;
        return section;
    }
}
