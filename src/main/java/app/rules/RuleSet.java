/*
 * Holds the rules that share one owner section and one list type, and moves them between memory
 * and the INI file. load finds sections whose Parent is the owner and whose TloListType is this
 * set's type, then reuses or creates one Rule for each. save first removes those sections and
 * their direct children, then writes every current rule. Lookups go by section name or real name,
 * one or two levels deep. findMatch and findBestMatch run Rule.matches across the set. setOwner
 * and addRule point each rule's parent at the owner.
 */
package app.rules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RuleSet {
	public boolean withoutTimeLimitation = false;
	public List<Rule> items = new ArrayList<>();
	TimeLimitSection owner = null;
	public ListType listType;

	public RuleSet(TimeLimitSection owner, ListType listType, boolean withoutTimeLimitation) {
		super();
		setOwner(owner);
		this.listType = listType;
		this.withoutTimeLimitation = withoutTimeLimitation;
		clear();
	}

	/**
	 * Parent names are compared ignoring case, and the result follows the map's iteration order.
	 */
	static List<String> listChildren(IniFile iniFile, String parentSectionName) {
		List<String> result = new ArrayList<>();
		for (Map.Entry<String,HashMap<String, String>> entry : iniFile.sections.entrySet()) {
			HashMap<String, String> section = entry.getValue();
			if (section.containsKey("Parent") && section.get("Parent").equalsIgnoreCase(parentSectionName))
				result.add(entry.getKey());
		}	
		return result;
	}
	
	/**
	 * Narrows listChildren to sections whose TloListType equals the given text, ignoring case.
	 */
	public static List<String> listChildrenOfType(IniFile iniFile, String parentSectionName, String listType) {
		List<String> result = new ArrayList<>();
		for (Map.Entry<String,HashMap<String, String>> entry : iniFile.sections.entrySet()) {
			HashMap<String, String> section = entry.getValue();
			if (section.containsKey("Parent") && section.get("Parent").equalsIgnoreCase(parentSectionName) && section.get("TloListType").equalsIgnoreCase(listType))
				result.add(entry.getKey());
		}	
		return result;
	}

	
	/**
	 * The match is exact and case-sensitive, and unknown text gives None. It is the inverse of
	 * formatListType.
	 */
	public static ListType parseListType(String value) {
		if (value.equals("ProgramBlack"))
			return ListType.ProgramBlack;
		else if (value.equals("ProgramWhite"))
			return ListType.ProgramWhite;
		else if (value.equals("ProtectedFolder"))
			return ListType.ProtectedFolder;
		else if (value.equals("UrlBlack"))
			return ListType.UrlBlack;
		else if (value.equals("UrlWhite"))
			return ListType.UrlWhite;
		else if (value.equals("UrlWithoutFilter"))
			return ListType.UrlWithoutFilter;
		else
			return ListType.None;
	}
	
	public static String formatListType(ListType value) {
		switch(value) {
		case ProgramBlack:
			return "ProgramBlack";
		case ProgramWhite:
			return "ProgramWhite";
		case ProtectedFolder:
			return "ProtectedFolder";
		case UrlBlack:
			return "UrlBlack";
		case UrlWhite:
			return "UrlWhite";
		case UrlWithoutFilter:
			return "UrlWithoutFilter";
		default:
			return "None";
		}
	}
	
	/**
	 * Reuses a rule with the same section name, so loading the same file twice does not add
	 * duplicates.
	 */
	public Rule ensureRule(String section) {
		Rule result = findByName(section);
		if (result == null)				
			result = addRule(new Rule(getOwner(), section, listType, withoutTimeLimitation));
		return result;
	}
	
	/**
	 * A null rule is ignored and returned as is. Otherwise the rule's parent is replaced by this
	 * set's owner.
	 */
	public Rule addRule(Rule rule) {
		if (rule != null) {
			rule.setParent(getOwner());
			items.add(rule);
		}
		return rule;
	}
	
	/**
	 * Looks up by real name, not section name. A missing rule gets a fresh section name and the
	 * given object type.
	 */
	public Rule ensureByTitle(String title, ObjectType objectType) {
		Rule result = findByTitle(title);
		if (result == null) {
			// New rules always get no time limitation of their own, whatever this set's flag is.
			result = new Rule(getOwner(), Section.newSectionName(), listType, true);
			result.objectType = objectType;
			addRule(result);
		}
		return result;
	}
	
	public void clear() {
		items.clear();
	}
	
	public Rule findByName(String name) {
		for (Rule item : items) {
			if (item.sectionName.equalsIgnoreCase(name))
				return item;
		}
		return null;
	}
	
	/**
	 * Searches only two levels: each item, then that item's direct children through findByName.
	 * Grandchildren are not reached, and an earlier item wins over a later item's child.
	 */
	public Rule findByNameDeep(String name) {
		for (Rule item : items) {
			if (item.sectionName.equalsIgnoreCase(name))
				return item;
			else if (item.children != null) {
				Rule t = item.children.findByName(name);
				if (t != null)
					return t;
			}
		}
		return null;
	}
	
	public Rule findByTitle(String title) {
		for (Rule item : items) {
			if (item.getRealName().equalsIgnoreCase(title))
				return item;
		}
		return null;
	}
	
	/**
	 * Same two-level search as findByNameDeep, but by real name, ignoring case.
	 */
	public Rule findByTitleDeep(String title) {
		for (Rule item : items) {
			if (item.getRealName().equalsIgnoreCase(title))
				return item;
			else if (item.children != null) {
				Rule t = item.children.findByTitle(title);
				if (t != null)
					return t;
			}
		}
		return null;
	}
	
	public int countUrlInsteadExe() {
		int result = 0;
		for (Rule item : items) {
			if (item.urlInsteadExe)
				result++;
		}
		return result;
	}
	
 	public TimeLimitSection getOwner() {
		return owner;
	}
	
	/**
	 * Returns the first matching rule in list order, or null.
	 */
	public Rule findMatch(String app, String description, boolean isProgramStart) {
		for (Rule item : items) {
			if (item.matches(app, description, isProgramStart))
				return item;
		}
		return null;
	}

	/**
	 * Picks the matching rule with the longest real name. For example, with matches "C:\Games" (8)
	 * and "C:\Games\Chess" (14), the second wins. With two matches of equal length the later one
	 * wins, but with three or more the first rule of maximum length wins. No match gives null.
	 */
	public Rule findBestMatch(String app, String description, boolean isProgramStart) {
		List<Rule> matches = new ArrayList<>();
		for (Rule item : items) {
			if (item.matches(app, description, isProgramStart)) 
				matches.add(item);
		}
		
		Rule result = null;
		if (matches.size() == 1)
			result = matches.get(0);
		else if (matches.size() == 2) {
			if (matches.get(0).getRealName().length() <= matches.get(1).getRealName().length())
				result = matches.get(1);
			else
				result = matches.get(0);
		}
		else if (matches.size() > 2) {
			List<Integer> lengths = new ArrayList<Integer>();
			for (Rule match : matches)
				lengths.add(match.getRealName().length());
			// Sorting only serves to put the maximum length last.
			Collections.sort(lengths);
			for (Rule match : matches)
				if (match.getRealName().length() == lengths.get(lengths.size() - 1)) {
					result = match;
					break;
				}
		}
		return result;
	}
	
	List<String> listNamesOfType(IniFile iniFile) {
		return listChildrenOfType(iniFile, getOwner().sectionName, formatListType(listType));
	}
	
	/**
	 * Rules already in memory that have no section in the file are kept, because nothing is
	 * cleared first.
	 */
	public void load(IniFile iniFile, boolean noDateChange) {
		List<String> names = listNamesOfType(iniFile);
		for (String name : names) {
			Rule rule = ensureRule(name);
			rule.load(iniFile, noDateChange);
		}
	}

	public void save(IniFile iniFile) {
		// delete the old entries
		List<String> names = listNamesOfType(iniFile);
		// Only the listed sections and their direct children are removed here, before each rule
		// writes its own section and, for groups, its children again.
		for (int i = names.size() - 1; i >= 0; i--) {
			String name = names.get(i);
			List<String> sections = listChildren(iniFile, name);
			for (String section : sections)
				iniFile.removeSection(section);	
			iniFile.removeSection(name);	
		}

		// write the current values
		for (Rule item : items) {
			item.save(iniFile);
		}
	}

	/**
	 * Runs in the constructor before any items exist. Later calls point every current rule's
	 * parent at the new owner.
	 */
	public void setOwner(TimeLimitSection owner) {
		this.owner = owner;
		for (Rule item : items) {
			item.setParent(this.owner);
		}
	}

	public int count() {
		return items.size();
	}

}
