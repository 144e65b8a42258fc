package app.rules;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings("UnusedParameters")
public class AppHelper
{
    /**
     * The unit texts are spliced into String.format patterns by the formatting methods, so a '%'
     * placed in them would be read as a format specifier.
     */
    public static String minuteShortUnit = "m.";
    public static String hourShortUnit = "h.";
    public static String minuteUnit = "min.";
    public static String hourUnit = "hrs.";

    /**
     * buildRemainingText picks between these two labels.
     */
    public static String remainLabel = "Remain";
    public static String remainBeforeBreakLabel = "Remain before break";
    public static String waitTillLabel = "Please wait till";
    public static String forbiddenLabel = "Forbidden";
    public static String waitUntilLabel = "Wait until";

    public static String computerLabel = "Computer";
    public static String browsersLabel = "Browsers";
    public static String messengersLabel = "Messengers";
    public static String programsLabel = "Programs";
    public static String internetSitesLabel = "Internet sites";

    public static String cloudSyncMessage = "Synchronizing time limitations using cloud";

    public static String whitelistMessage = "Do not allowed when whitelist is active";
    public static String timeOverMessage = "Time is over";
    public static String uninstallProtectionMessage = "Protection against uninstall";
    public static String forcedBreakMessage = "Forced break.";
    public static String breakTimeMessage = "Break time.";
    public static String bossPasswordMessage = "Boss password protection.";
    public static String inappropriateSiteMessage = "The website is inappropriate.";

    /**
     * groupLabel puts this prefix and a space before a group's description.
     */
    public static String groupPrefix = "Group";

    public static String uninstalledLabel = "Uninstalled";
    public static String uninstalledStatusLabel = "Uninstalled";

    public static String websiteLabel = "Website";
    public static String kidLabel = "Kid";
    public static String timeRunningOutMessage = "Warning! Time runs out!";
    public static String screenSaverLabel = "Screen saver";
    public static String otherSitesLabel = "All other sites";
    public static String safeWebsiteUrl = "https://wikipedia.org";
    public static String otherProgramsLabel = "All other programs";

    public static String defaultBadWords = "sex,porno"; // comma separation

    public static String forbiddenStatusLabel = "Forbidden";
    public static String defaultGoodWords = "sussex";
    public static String limitedLabel = "Limited";
    public static String badContentMessage = "Bad content!";
    public static String allowedLabel = "Allowed";
    public static String badWebsiteMessage = "Bad website!";
    public static String forbiddenSystemAppsLabel = "Forbidden system apps";
    public static String deviceLabel = "Device";
    public static String otherWebsitesLabel = "All other websites";
    public static String otherAppsLabel = "All other apps";
    public static String settingsAppPackage = "com.android.settings";
    public static String chromePackage = "com.android.chrome";
    public static String googleSearchPackage = "com.google.android.googlequicksearchbox";
    public static String yandexSearchPackage = "ru.yandex.searchplugin";
    public static String googleVideosPackage = "com.google.android.videos";
    public static String googleMusicPackage = "com.google.android.music";
    public static String googlePlayServicesPackage = "com.google.android.gms";
    public static String playStorePackage = "com.android.vending";
    public static String youtubePackage = "com.google.android.youtube";
    public static String youtubeAppsPackage = "com.google.android.apps.youtube";
    public static String yandexDomainPart = ".yandex.";

    public static String samsungAppsPackage = "com.sec.android.app.samsungapps";
    public static String samsungSpagePackage = "com.samsung.android.app.spage";
    public static String samsungGameHomePackage = "com.samsung.android.game.gamehome";
    public static String samsungArzonePackage = "com.samsung.android.arzone";
    public static int reminderIntervalMinutes = 10;
    /**
     * Each element is one comma-separated group of keywords, with multi-word phrases wrapped in
     * double quotes; the last group is empty.
     */
    public static final String[] blockedKeywordGroups = new String[] {
            "\"sexo gay\",wank,enculer,salope,saloppe,porn,porno,pornographie,hardcore,blowjob,jovencitas,\"blow job\",\"sexe gratuit\"," +
                    "sex,sluts,\"adult material\",\"x gratuit\",\"gros seins\",anal,orgy,sperm,blasen,schamhaare,gruppensex,streicheln," +
                    "wichsbilder,\"para adultos\",\"pour adultes\",wichsen,\"busen klein\",lesben,voyeur,cunnilingus,\"peep show\",fetish," +
                    "lut,\"big bang\",bigbang,cumshot,dildo,fisting,cock,fingered,orgie,ejac,branler,sucer,sucela,branlette,esperm,sperma," +
                    "orgia,concha,pene,mamada,chupada,sodom,sadism,\"sado mado\",sadomaso,transsexual,vagin,tetas,gay,gays,lesbian," +
                    "fellation,homosexual",
            "heroin,marijuana,cocaina,extasis,LSD,joints,petards,opium,intolerence",
            "tabacoo,tobacco,alcohol,cigares,cigarette,marlboro,whiskey,vodka,rum",
            "sects,cult,satan,diable,jehova",
            "gambling,casino,poker,blackjack",
            ""
    };

    /**
     * Created once with the default locale when the class loads, so a later locale change does not
     * reach formatTime, unlike formatTimeShort, which builds its formatter on each call.
     */
    static DateFormat timeFormat = DateFormat.getTimeInstance();
    /**
     * Main settings store read by getWeekStart, fillRuleMap, isUserName and getUserNames.
     */
    public static IniFile configStore = new IniFile();
    public static IniFile backupConfigStore = new IniFile();

    static char[] pathSeparators = new char[] { '/' };

    public static boolean isUserName(String userName)
    {
        return isUserInList(configStore, userName);
    }

    /**
     * Case-insensitive search of the stored user list. An empty name returns false without reading
     * storage. Because it goes through loadUserNames, it can write "Someone" back into the store.
     */
    public static boolean isUserInList(IniFile storage, String userName)
    {
        boolean result = false;
        if (!Utils.isEmpty(userName))
        {
            List<String> userNames = loadUserNames(storage);
            for (String s : userNames)
            {
                result = userName.equalsIgnoreCase(s);
                if (result) break;
            }
        }
        return result;
    }

    /**
     * Day numbers come from Utils.getDayOfWeek: 5 is checked against the Friday key, 6 against
     * Saturday and 0 against Sunday. Saturday and Sunday count as weekend unless their keys are
     * set to false, while Friday counts only when its key is set to true.
     */
    public static boolean isWeekendDay(IniFile storage, Date day)
    {
        int weekDay = Utils.getDayOfWeek(day);
        return (weekDay == 5 && storage.getBoolean("Config", "WeekendFriday.Enable", false)) ||
                (weekDay == 6 && storage.getBoolean("Config", "WeekendSaturday.Enable", true)) ||
                (weekDay == 0 && storage.getBoolean("Config", "WeekendSunday.Enable", true));
    }

    /**
     * Rebuilds the map from scratch. Each section of the given type in configStore is loaded, and
     * only enabled ones add an entry from real name to description. A later section with the same
     * real name overwrites the earlier entry.
     */
    public static void fillRuleMap(HashMap<String, String> rules, SectionType sectionType)
    {
        rules.clear();
        for (String sectionName : Section.findSectionsOfType(AppHelper.configStore, sectionType))
        {
            Section rule = new Section(sectionName);
            rule.load(AppHelper.configStore, false);
            if (rule.enabled)
                rules.put(rule.getRealName(), rule.description);
        }
    }

    // Default formatting routines

    public static String formatHoursMinutes(int minutes)
    {
        // Splits minutes into hours and remainder: 135 gives hours 2 and remainder 15, so the
        // result is "2 h. 15 m." with the current units. Negative input truncates toward zero, so
        // -75 gives hours -1 and remainder -15.
        int hours = (int)(minutes / 60.0);
        return String.format("%d " + hourShortUnit + " %02d " + minuteShortUnit, hours, minutes - hours * 60);
    }

    public static String formatMinutes(int minutes) { return String.format("%d " + minuteUnit, minutes); }
    /**
     * Below one hour only minutes are shown, such as "45 min."; from 60 on it switches to hours
     * plus zero-padded minutes, so 60 gives "1 hrs. 00 min.".
     */
    public static String formatDuration(int minutes) { return minutes < 60 ? formatMinutes(minutes) : formatHoursAndMinutes(minutes); }
    public static String formatHoursAndMinutes(int minutes)
    {
        int hours = (int)(minutes / 60.0);
        return String.format("%d " + hourUnit + " %02d " + minuteUnit, hours, minutes - hours * 60);
    }

    public static void sleepQuietly(long ms)
    {
        // Every exception is swallowed, interruption included. The caller cannot tell that the
        // sleep ended early, and the thread's interrupt status stays cleared.
        try { Thread.sleep(ms); } catch(Exception e) {};
    }

    public static String formatTime(Date time)
    {
        return timeFormat.format(time);
    }

    public static String formatTimeShort(Date time)
    {
        return SimpleDateFormat.getTimeInstance(DateFormat.SHORT).format(time);
    }

    static Date getWeekStart(Date date)
    {
        // Compared by reference: Utils.minDate itself is passed through unchanged.
        if (date == Utils.minDate) return date;
        int firstDayOfWeek = configStore.getInt("Config", "FirstDayOfWeek", 1);
        int currentDayOfWeek = Utils.getDayOfWeek(date);
        // Steps back to the configured first weekday. With first day 1 and a date on day 3 it
        // moves back (3-1+7)%7 = 2 days, and on day 0 it moves back 6 days. The +7 keeps the
        // remainder non-negative.
        date = Utils.addDays(date, -((currentDayOfWeek - firstDayOfWeek + 7) % 7));
        // Truncating after the shift gives midnight of the week's first day, so two dates in the
        // same week yield equal Dates.
        date = Utils.truncateToDay(date);
        return date;
    }

    /**
     * Shifts a time by the difference between a configured source offset and the local raw offset,
     * both in minutes. The raw offset leaves out daylight saving. When the key is missing, the
     * default equals the local offset and the time comes back unchanged.
     */
    public static Date synchronizeTime(IniFile config, Date time)
    {
        TimeZone tz = Calendar.getInstance().getTimeZone();
        int localOffset = tz.getRawOffset() / (60 * 1000);
        int sourceOffset = config.getInt("Config", "SynchronizeTimeZoneOffsetInMinutes", localOffset);

        if (sourceOffset == localOffset) return time;
        // Example: source offset 180 and local offset 120 add 60 minutes, which is 3,600,000 ms.
        return new Date(time.getTime() + (sourceOffset - localOffset) * 60 * 1000);
    }

    public static String describeMode(ProtectionMode mode)
    {
        // The mode equals at most one of the three constants, so at most one term is non-empty.
        // Any other mode gives an empty string.
        return (mode == ProtectionMode.NonStop ? forcedBreakMessage : "") +
                (mode == ProtectionMode.NonStopInBreak ? forcedBreakMessage + " " + breakTimeMessage : "") +
                (mode == ProtectionMode.BossPasswordProtection ? bossPasswordMessage : "");
    }

    public static String newUuid() { return java.util.UUID.randomUUID().toString(); }

    public static String buildRemainingText(ControlTarget target, int remain, boolean beforeBreak, int scheduledSkip)
    {
        String remainLabelTitle = beforeBreak ? remainBeforeBreakLabel : remainLabel;
        // Example: remain 90 for Main with beforeBreak false gives "Remain: 1 hrs. 30 min.
        // (Computer)".
        String remainStr = remainLabelTitle + ": " + formatDuration(remain);
        String typeName = getTypeLabel(target);
        // Program and unknown targets have an empty type label, so nothing is appended; otherwise
        // two spaces precede the parenthesis.
        remainStr += Utils.isEmpty(typeName) ? "" : "  (" + typeName + ")";
        return remainStr;
    }

    public static String formatMonthDay(Date date)
    {
        // Two-digit month and day joined by a dot, so March 7 gives "03.07". isHoliday searches
        // for this text in the Holidays setting.
        return new SimpleDateFormat("MM", Locale.getDefault()).format(date) + "." + new SimpleDateFormat("dd", Locale.getDefault()).format(date);
    }

    /**
     * A bare domain with exactly one dot gets a "*." prefix: "site.com" becomes "*.site.com",
     * which matchesUrlPattern then matches for the domain itself and for any subdomain. Web
     * addresses as judged by isWebAddress, texts of three characters or fewer, and names with two
     * or more dots come back only trimmed.
     */
    public static String normalizeDomain(String domainToFind)
    {
        String result = domainToFind;
        if (!Utils.isEmpty(result))
        {
            result = result.trim();
            if (!isWebAddress(result) && result.length() > 3)
            {
                int firstDot = result.indexOf('.');
                // firstDot > 0 rules out a leading dot, and equality with lastIndexOf means there
                // is exactly one dot.
                if (firstDot > 0 && firstDot == result.lastIndexOf('.'))
                    result = "*." + result;
            }
        }
        return result;
    }

    public static String groupLabel(String s) { return groupPrefix + " " + s; }

    public static String getItemName(Rule rule, boolean doNotAddTypeLabel)
    {
        String result = "";
        if (rule == null) return result;
        rule.getRealName();
        result = rule.description;
        // Group rules get the group prefix unless the caller suppresses it, so the description
        // "Games" becomes "Group Games".
        if (!doNotAddTypeLabel && rule.objectType == ObjectType.Group)
            result = groupLabel(result);
        return result;
    }

    public static String getTypeLabel(ControlTarget value)
    {
        // A null or unlisted value keeps this empty result.
        String result = "";
        if (value == ControlTarget.Main) result = computerLabel;
        if (value == ControlTarget.Browser) result = browsersLabel;
        if (value == ControlTarget.Messanger) result = messengersLabel;
        if (value == ControlTarget.Program) result = "";
        if (value == ControlTarget.Url) result = internetSitesLabel;
        return result;
    }

    public static String getHost(String url)
    {
        String result = normalizeUrl(url);
        int slashPos = result.indexOf("/");
        if (slashPos > 0) result = result.substring(0, slashPos);
        return result;
    }

    public static String normalizeUrl(String url)
    {
        String result = url.trim().toLowerCase().replace('\\', '/');
        if (result.startsWith("http://")) result = result.substring(7);
        if (result.startsWith("https://")) result = result.substring(8);
        if (result.startsWith("www.")) result = result.substring(4);
        return result;
    }

    public static List<String> getUserNames() { return loadUserNames(configStore); }

    /**
     * An empty or missing UserNames value yields an empty list and leaves storage untouched.
     * Otherwise "Someone" is appended and written back if it is absent, using a case-sensitive
     * check. Only the returned list is sorted; the stored text keeps the parsed order.
     */
    public static List<String> loadUserNames(IniFile storage)
    {
        List<String> result = new ArrayList<>();
        String userNames = storage.getString("Users", "UserNames", "");
        if (!Utils.isEmpty(userNames))
        {
            result.addAll(Utils.parseCsv(userNames));
            if (!result.contains("Someone"))
            {
                result.add("Someone");
                storage.putString("Users", "UserNames", Utils.joinCsv(result));
            }
            Collections.sort(result);
        }
        return result;
    }

    /**
     * A plain substring test of "MM.dd" against the Holidays text, so the year is ignored and any
     * separator works. For example, "01.01,12.25" matches every December 25.
     */
    public static boolean isHoliday(IniFile config, Date dt)
    {
        boolean result = false;
        String holidays = config.getString("Config", "Holidays", "");
        if (!Utils.isEmpty(holidays))
        {
            String date = formatMonthDay(dt);
            result = holidays.contains(date);
        }
        return result;
    }

    /**
     * The package test is a case-insensitive suffix match, while the label must equal labelKey
     * ignoring case. packageKey must not be null whenever packageName is non-empty.
     */
    public static boolean matchesApp(String packageName, String label, String packageKey, String labelKey)
    {
        if (!Utils.isEmpty(packageName) && packageName.toLowerCase().endsWith(packageKey.toLowerCase())) return true;
        if (!Utils.isEmpty(label) && label.equalsIgnoreCase(labelKey)) return true;
        return false;
    }

    /**
     * Case-insensitive comparison with two fixed package names; an empty label is never a match.
     */
    public static boolean isTimeBossApp(String label)
    {
        if (Utils.isEmpty(label)) return false;
        return label.equalsIgnoreCase("com.lorleza.android.timeboss") || label.equalsIgnoreCase("com.lorleza.android.timebosslauncher");
    }

    public static boolean matchesUrlPattern(String pathToFind, String pageUri)
    {
        boolean result = false;
        if (Utils.isEmpty(pathToFind)) return result;
        if (Utils.isEmpty(pageUri)) return result;

        pathToFind = normalizeUrl(pathToFind);
        pageUri = normalizeUrl(pageUri);

        result = pageUri.startsWith(pathToFind);
        if (!result && pathToFind.contains("*"))
        {
            // left is 1 for a leading star, right marks a trailing star, and third is the first
            // star after position 0. When that is the trailing star, last comes out empty and the
            // pair branch is skipped.
            int left = pathToFind.startsWith("*") ? 1 : 0;
            boolean right = pathToFind.endsWith("*");
            int third = pathToFind.indexOf('*', 1);

            String first = "";
            String last = "";
            if (third > 1)
            {
                first = pathToFind.substring(left, third);
                int rightIndex = third + 1;
                int lastLength = pathToFind.length() - third - (right ? 2 : 1);
                last = lastLength > 0 ? pathToFind.substring(rightIndex, rightIndex + lastLength) : "";
            }

            boolean isPair = !Utils.isEmpty(first) && !Utils.isEmpty(last);
            String plainPath = pathToFind.replace("*", "");

            String testUri = pageUri;
            // A pattern that begins with a dot, as "*." patterns do, is compared against the page
            // with a dot prepended, so "*.site.com" also matches the bare "site.com".
            if (plainPath.startsWith(".") && !pageUri.startsWith("."))
                testUri = '.' + pageUri;

            // Trailing star only: plainPath must be a prefix, so "site.org/sport*" matches
            // "site.org/sport-today".
            if (!result && left == 0 && right)
                result = testUri.startsWith(plainPath);

            if (!result && left != 0)
            {
                if (right)
                {
                    // Stars at both ends mean plainPath may occur anywhere, so "*tube*" matches
                    // any URL containing "tube".
                    result = testUri.contains(plainPath);
                }
                else
                {
                    // Leading star only: only the end of the host is compared and the path is
                    // ignored. "*.site.com" against "a.site.com/page" tests ".a.site.com", which
                    // ends with ".site.com".
                    String host = getHost(pageUri);

                    if (plainPath.startsWith(".") && !host.startsWith("."))
                        host = '.' + host;

                    // testUri now holds the host, so the pair test below sees only the host for
                    // this shape.
                    testUri = host;
                    result = testUri.endsWith(plainPath);
                }
            }

            // Here pair of Wildcards was defined
            if (!result && isPair)
            {
                // With a leading star, first may occur anywhere; without one, the page must start
                // with first. last must end the page unless the pattern ends with a star.
                if (left != 0)
                {
                    result = testUri.contains(first) && (right ? testUri.contains(last) : testUri.endsWith(last));
                }
                else
                {
                    result = testUri.startsWith(first) && (right ? testUri.contains(last) : testUri.endsWith(last));
                }

                // Check if block in middle is defined fine
                if (result)
                {
                    // last must start strictly after the end of the first occurrence of first, so
                    // the middle star covers at least one character. With "a.com/" and "/x",
                    // "a.com//x" fails because the search finds "/x" exactly at seek 6, while
                    // "a.com/v/x" passes.
                    int seek = testUri.indexOf(first) + first.length();
                    result = testUri.indexOf(last, seek) > seek;
                }
            }
        }
        return result;
    }

    public static boolean isSomeone(String userName)
    {
        // A null name throws instead of returning false.
        return "Someone".compareToIgnoreCase(userName) == 0;
    }

    public static boolean isWebPage(String url)
    {
        // The test checks only the ending, so a query after the extension, such as
        // "page.php?id=1", is not recognized as a page.
        if (Utils.isEmpty(url)) return false;
        String test = url.trim().toLowerCase();
        return test.endsWith(".htm") || test.endsWith(".html") || test.endsWith(".shtml") || test.endsWith(".shtm")
                || test.endsWith(".php") || test.endsWith(".asp") || test.endsWith(".jsp");
    }

    public static boolean isWebAddress(String url)
    {
        if (Utils.isEmpty(url)) return false;
        String test = url.trim().toLowerCase();
        boolean result = test.startsWith("http:") || test.startsWith("https:") || test.startsWith("www.") || isWebPage(test)
                || test.startsWith("http.") || (test.startsWith("*") && test.indexOf('.') > 0);
        if (!result)
        {
            // A text with two or more dots, where the first dot is not at position 0, also counts.
            // A single-dot name like "site.com" does not, and normalizeDomain relies on that.
            int firstDot = test.indexOf('.');
            if (firstDot > 0)
                result = firstDot < test.lastIndexOf('.');
        }
        // Any space rejects the text, whichever rule accepted it.
        return result && test.indexOf(' ') < 0;
    }

    public static boolean isSameSchedulePeriod(Date fromDate, Date toDate)
    {
        int fromDay = Utils.getDayOfYear(fromDate);
        int toDay = Utils.getDayOfYear(toDate);
        // Different days belong to the same period only when both dates fall in the same week,
        // which depends on the FirstDayOfWeek setting.
        if (fromDay != toDay)
        {
            fromDate = getWeekStart(fromDate);
            toDate = getWeekStart(toDate);
            return fromDate.equals(toDate);
        }
        else return true;
    }

    /**
     * Case-insensitive comparison with a fixed product name; a null name throws.
     */
    public static boolean isTimeBoss(String name) { return "Time Boss".compareToIgnoreCase(name) == 0; }
}
