/*
 * Checks text and URLs against a profile's lists of bad and good word patterns, and decides
 * whether an app should be blocked. loadFrom reads the profile's keys from the IniFile. setWords
 * then parses each pattern string into exact, prefix, suffix and contains lists and rewrites the
 * string in sorted, normalized form, which saveTo writes back. A token counts as a hit only when
 * it matches a bad pattern and no good pattern. The blocked and allowed lists come from the
 * profile's enabled program groups, and they exempt listed URLs and apps from filtering unless the
 * matching InGroups flag is set.
 */
package app.rules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ContentFilter
{
  public String sectionName = "";
  public String fullName = "";
  /**
   * Pattern for the profile's home site, matched by AppHelper.matchesUrlPattern in isHomeUrl; a
   * URL that matches it is never word-filtered.
   */
  public String homeUrl = AppHelper.safeWebsiteUrl;
  public boolean enabled = true;
  public boolean filterUrlsInGroups = false;
  public boolean filterAll = false;
  public boolean filterAppsInGroups = false;
  /**
   * Pattern strings as comma- or semicolon-separated text; setWords replaces each with the sorted,
   * lowercased list it actually parsed, so the stored text can differ from what was read.
   */
  private String badWords = "";
  private String goodWords = "";
  /**
   * Each map below is keyed 0 for bad-word patterns and 1 for good-word patterns; words holds the
   * display forms with asterisks, while the other four hold the bare text used for matching.
   */
  private HashMap<Integer,ArrayList<String>> words;
  private HashMap<Integer,ArrayList<String>> exactWords;
  private HashMap<Integer,ArrayList<String>> containsWords;
  private HashMap<Integer,ArrayList<String>> prefixWords;
  private HashMap<Integer,ArrayList<String>> suffixWords;
  /**
   * Real names from the profile's enabled program groups: blockedApps gets the URL entries and
   * allowedApps the executable entries. Both stay null until loadWords runs, and the membership
   * checks treat null as an empty list.
   */
  public ArrayList<String> blockedApps = null;
  public ArrayList<String> allowedApps = null;

  public ContentFilter()
  {
    // Keys 0 and 1 must exist in every map, because setWords and matchWordType call get and use
    // the result without a null check.
    words = new HashMap<>(2);
    exactWords = new HashMap<>(2);
    containsWords = new HashMap<>(2);
    prefixWords = new HashMap<>(2);
    suffixWords = new HashMap<>(2);
    words.put(new Integer(0), new ArrayList<>());
    words.put(new Integer(1), new ArrayList<>());
    exactWords.put(new Integer(0), new ArrayList<>());
    exactWords.put(new Integer(1), new ArrayList<>());
    containsWords.put(new Integer(0), new ArrayList<>());
    containsWords.put(new Integer(1), new ArrayList<>());
    prefixWords.put(new Integer(0), new ArrayList<>());
    prefixWords.put(new Integer(1), new ArrayList<>());
    suffixWords.put(new Integer(0), new ArrayList<>());
    suffixWords.put(new Integer(1), new ArrayList<>());
  }
  
  public String getBadWords()
  {
    return badWords;
  }
	  
  public String getGoodWords()
  {
    return goodWords;
  }
	  
  public String getHomeUrl()
  {
    return normalizeWildcard(homeUrl);
  }
	  
  public String getBadWordsMessage(String textValue)
  {
    if ((!enabled) || (Utils.isEmpty(textValue))) {
      return null;
    } else {
      // matchBadWord returns "pattern: token", so with a bad prefix foo* the text "foobar" yields
      // a message ending in "(foo: foobar)".
      String badWord = matchBadWord(textValue);
      if (!Utils.isEmpty(badWord)) {
        return AppHelper.badContentMessage + " (" + badWord + ")";
      } else {
        return null;
      }
    }
  }
	  
  public String getWordMatchMessage(String urlValue)
  {
    if ((enabled) && (isFilterableUrl(urlValue))) {
      if ((Utils.looksLikeUrl(urlValue)) && (!isHomeUrl(urlValue))) {
        // Splits on backslash, dot, =, ?, & and colon but not on forward slash, so
        // "host.name/page?q=x" gives host, name/page, q and x. The message reports the first
        // matching token, not the pattern.
        String[] subUrlValues = urlValue.split("[\\\\.=?&:]");
        for (String aUrlValue : subUrlValues) {
          if (matchWord(aUrlValue) != null) {
            return AppHelper.badWebsiteMessage + " (" + aUrlValue + ")";
          }
        }
      }
    }
    return null;
  }
	  
  public boolean shouldBlockApp(String exeValue)
  {
    if (Utils.isEmpty(exeValue)) {
      return false;
    }
    // The app itself is never blocked, even with filterAll set.
    if (AppHelper.isTimeBossApp(exeValue)) {
      return false;
    }
    // Without filterAll, this filter blocks no app.
    if (filterAll) {
      return shouldFilterApp(exeValue);
    }
    return false;
  }
  
  public boolean isFilterableUrl(String urlValue)
  {
    if (isHomeUrl(urlValue)) {
      return false;
    }
    // URLs listed in an enabled program group skip word filtering unless filterUrlsInGroups is
    // set.
    return (filterUrlsInGroups) || (!isInBlockedApps(urlValue));
  }
	  
  public boolean isHomeUrl(String urlValue)
  {
    return AppHelper.matchesUrlPattern(homeUrl, urlValue);
  }
  
  private boolean shouldFilterApp(String value)
  {
    if (Utils.isEmpty(value)) {
      return false;
    }
    // Allowed apps are matched by exact, case-sensitive name, while blocked URLs go through the
    // URL pattern matcher.
    return (filterAppsInGroups) || (!isInAllowedApps(value));
  }
	  
  private boolean isInAllowedApps(String value)
  {
    if (allowedApps == null) {
      return false;
    }
    for (String ruleName : allowedApps) {
      if (ruleName.equals(value)) {
        return true;
      }
    }
    return false;
  }
	  
  private boolean isInBlockedApps(String value)
  {
    if (blockedApps == null) {
      return false;
    }
    for (String ruleName : blockedApps) {
      if (AppHelper.matchesUrlPattern(ruleName, value)) {
        return true;
      }
    }
    return false;
  }
	  
  private String matchBadWord(String textValue)
  {
    if (textValue != null) {
      // Regular expression:
      // space, next line, backslash, forward slash, comma, dot, semicolon, colon, equal sign, question mark,
      // ampersand, quotation mark, apostrophe, underscore
      String[] words = textValue.split("[\\u0020\\u0085\\\\\\/,.;:=?&\"'_]");
      for (String val : words) {
        val = val.trim();
        String matchStr = matchWord(val);
        if (matchStr != null) {
          return matchStr + ": " + val;
        }
      }
    }
    return null;
  }
	  
  private String matchWord(String word)
  {
    // Any good match on the same word vetoes a bad match. With bad foo* and good food, "food" hits
    // the prefix foo but also the exact good word, so it passes; "foobar" is reported as foo.
    String matchStr = matchWordType(word, 0);
    if ((matchStr == null) || (matchWordType(word, 1) != null)) {
      return null;
    } else {
      return matchStr;
    }
  }
	  
  private String matchWordType(String word, int listType)
  {
    if (word != null) {
      int len = word.length();
      // Only words of 3 to 29 characters are checked, so the empty tokens left by adjacent
      // separators never match. The first hit wins in the order exact, prefix, suffix, contains.
      // An exact hit returns the word, the others return the pattern. Patterns are lowercase, and
      // the word is compared as given.
      if ((len > 2) && (len < 30)) {
        if (exactWords.get(new Integer(listType)).contains(word)) {
          return word;
        }
        for (String p : prefixWords.get(new Integer(listType))) {
          if (word.startsWith(p)) {
            return p;
          }
        }
        for (String p : suffixWords.get(new Integer(listType))) {
          if (word.endsWith(p)) {
            return p;
          }
        }
        for (String p : containsWords.get(new Integer(listType))) {
          if (word.contains(p)) {
            return p;
          }
        }
      }
    }
    return null;
  }
	  
  private void loadWords(IniFile configStore)
  {
    // Rebuilds both pattern sets from the strings loadFrom has just read.
    setWords(badWords, 0);
    setWords(goodWords, 1);
    blockedApps = UserProfile.listAppNames(configStore, sectionName, null, true);
    allowedApps = UserProfile.listAppNames(configStore, sectionName, null, false);
  }
	 
  /**
   * Only the flags and home URL return to their defaults; the word strings and parsed patterns are
   * left as they are.
   */
  public void reset()
  {
    homeUrl = AppHelper.safeWebsiteUrl;
    enabled = true;
    filterUrlsInGroups = false;
    filterAll = false;
    filterAppsInGroups = false;
  }

  /**
   * Missing keys keep the current homeUrl and flags, but missing word keys fall back to the
   * AppHelper defaults rather than the current strings. sectionName must be set first, because
   * every key is read from that section.
   */
  public void loadFrom(IniFile configStore, boolean safeMode)
  {
    fullName = UserProfile.readUserNameFull(configStore, sectionName);
    homeUrl = configStore.getString(sectionName, "Android.HomeUrl", homeUrl);
    badWords = configStore.getString(sectionName, "Android.BadWords", AppHelper.defaultBadWords);
    goodWords = configStore.getString(sectionName, "Android.GoodWords", AppHelper.defaultGoodWords);
    enabled = configStore.getBoolean(sectionName, "Android.ContentFilter", enabled);
    filterAll = configStore.getBoolean(sectionName, "Android.ContentFilterAll", filterAll);
    filterUrlsInGroups = configStore.getBoolean(sectionName, "Android.ContentFilterForUrlsInGroups", filterUrlsInGroups);
    filterAppsInGroups = configStore.getBoolean(sectionName, "Android.ContentFilterForAppsInGroups", filterAppsInGroups);
    loadWords(configStore);
  }

  public void saveTo(IniFile configStore)
  {
    configStore.putString(sectionName, "Android.HomeUrl", homeUrl);
    configStore.putBoolean(sectionName, "Android.ContentFilter", enabled);
    configStore.putBoolean(sectionName, "Android.ContentFilterAll", filterAll);
    configStore.putBoolean(sectionName, "Android.ContentFilterForUrlsInGroups", filterUrlsInGroups);
    configStore.putBoolean(sectionName, "Android.ContentFilterForAppsInGroups", filterAppsInGroups);
    configStore.putString(sectionName, "Android.BadWords", badWords);
    configStore.putString(sectionName, "Android.GoodWords", goodWords);
  }

  public static String normalizeWildcard(String urlValue)
  {
    if ((urlValue != null) && (urlValue.startsWith("*.")))
      return "www." + urlValue.substring(2);
    else
      return urlValue;
  }

  private void addWord(ArrayList<String> currentWords, ArrayList<String> patterns, String x, int type)
  {
    // Every asterisk is removed, and what remains must still be longer than 2 characters, so
    // "*ab*" passes setWords' length check but is dropped here.
    x = x.replace("*", "");
    if (x.length() > 2) {
      if (!patterns.contains(x)) {
        patterns.add(x);
      }
      String p = x;
      // Type 0 is prefix, 1 suffix, 2 contains and -1 exact. The display form puts the asterisks
      // back only at the ends, so "*b*ar" is stored as suffix bar and shown as "*bar".
      if (type == 0) {
        p = x + "*";
      }
      if (type == 1) {
        p = "*" + x;
      }
      if (type == 2) {
        p = "*" + x + "*";
      }
      if (!currentWords.contains(p)) {
        currentWords.add(p);
      }
    }
  }

  public void setWords(String val, int listType)
  {
    words.get(listType).clear();
    containsWords.get(listType).clear();
    suffixWords.get(listType).clear();
    prefixWords.get(listType).clear();
    exactWords.get(listType).clear();
    // Lowercased before splitting, so "Foo*; *BAR" yields prefix foo and suffix bar.
    String[] values = val.toLowerCase().split("[,;]");
    for (String s : values) {
      s = s.trim();
      if (s.length() > 2) {
        if (s.startsWith("*")) {
          if (s.endsWith("*")) {
            addWord(words.get(listType), containsWords.get(listType), s, 2);
          } else {
            addWord(words.get(listType), suffixWords.get(listType), s, 1);
          }  
        } else if (s.endsWith("*")) {
          addWord(words.get(listType), prefixWords.get(listType), s, 0);
        } else {
          addWord(words.get(listType), exactWords.get(listType), s, -1);
        }  
      }
    }
    // Sorting puts the '*' forms ahead of letters, so the input "foo*, *bar, baz" is stored back
    // as "*bar, baz, foo*".
    Collections.sort(words.get(new Integer(listType)));
    StringBuilder result = new StringBuilder();
    for (String x : words.get(listType)) {
      result.append(x);
      result.append(", ");
    }
    if (listType == 0) {
      badWords = result.toString();
      // Drops the trailing separator; an input with no usable pattern leaves an empty string.
      if (badWords.endsWith(", ")) {
        badWords = badWords.substring(0, badWords.length() - 2);
      }
    }
    if (listType == 1) {
      goodWords = result.toString();
      if (goodWords.endsWith(", ")) {
        goodWords = goodWords.substring(0, goodWords.length() - 2);
      }
    }
  }
}
