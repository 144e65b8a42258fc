/*
 * Represents one entry in a program or URL list, stored as its own INI section whose "Parent" key
 * names the owning section. The constructor picks the time-limit target from the list type, and
 * setRealName picks the object type from the name. load and save exchange the list type, object
 * type and URL flag, and go into child rules only for Group objects. matches then uses the object
 * type to decide whether an application path or address hits the rule.
 */
package app.rules;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Rule extends TimeLimitSection {

	public ObjectType objectType; // Exe, Folder, Url, Group
	TimeLimitSection parent = null;
	/**
	 * Always created by the constructor, so a rule that later loads as a Group already has a set
	 * to fill.
	 */
	public RuleSet children = null;
	/**
	 * When set on an Exe rule, the real name is treated as a URL pattern and is checked only on
	 * program start.
	 */
	public boolean urlInsteadExe = false;
	public ListType listType;
	public boolean modified;

	public Rule(TimeLimitSection parent, String sectionName, ListType listType, boolean withoutTimeLimitation) {
		super();
		this.setParent(parent);
		this.sectionName = sectionName;
		this.listType = listType;
		this.withoutTimeLimitation = withoutTimeLimitation;
		this.children = new RuleSet(this, listType, withoutTimeLimitation);
		modified = false;
		urlInsteadExe = false;
		// A list type of None matches neither branch, so the target keeps its default.
		if (this.listType == ListType.ProgramBlack || this.listType == ListType.ProgramWhite
				|| this.listType == ListType.ProtectedFolder)
			timeLimit.target = ControlTarget.Program;
		if (this.listType == ListType.UrlBlack || this.listType == ListType.UrlWhite
				|| this.listType == ListType.UrlWithoutFilter)
			timeLimit.target = ControlTarget.Url;
		reset();
	}

	/**
	 * Removes the section and then, depending on it, every section whose Parent equals its name,
	 * ignoring case. Child names are collected before recursing, so sections are not removed while
	 * the map is being iterated. The early return also stops cycles: if A and B name each other as
	 * Parent, deleting A removes A and then B, and the call back into A finds no section.
	 */
	public static void deleteRecursive(IniFile iniFile, String sectionName) {
		if (!iniFile.hasSection(sectionName))
			return;
		iniFile.removeSection(sectionName);
		List<String> items = new LinkedList<String>();
		for (Map.Entry<String, HashMap<String, String>> entry : iniFile.sections.entrySet()) {
			HashMap<String, String> section = entry.getValue();
			if (section.containsKey("Parent") && section.get("Parent").equalsIgnoreCase(sectionName))
				items.add(entry.getKey());
		}
		for (String item : items) {
			deleteRecursive(iniFile, item);
		}
	}

	/**
	 * Checks run in order: a web address or the other-sites label gives Url, and the
	 * other-programs label gives Exe. After that, "notepad.exe" gives Exe, because any dot past
	 * the first character counts unless the name has a '*'. "*games*" gives Group, and "C:\Tools"
	 * gives Folder. An empty name gives None.
	 */
	public static ObjectType guessObjectType(String name) {
		if (!Utils.isEmpty(name)) {
			if (AppHelper.isWebAddress(name))
				return ObjectType.Url;
			if (name.equals(AppHelper.otherSitesLabel))
				return ObjectType.Url;
			if (name.equals(AppHelper.otherProgramsLabel))
				return ObjectType.Exe;
			String sl = name.toLowerCase();
			if ((sl.endsWith(".exe") || sl.endsWith(".bat") || sl.endsWith(".com") || 
					(sl.indexOf('.') > 0)) && (sl.indexOf('*') < 0))
				return ObjectType.Exe;
			else if (sl.startsWith("*") && sl.endsWith("*"))
				return ObjectType.Group;
			else
				return ObjectType.Folder;
		} else
			return ObjectType.None;
	}

	/**
	 * The match is exact and case-sensitive, and any unknown text gives None. It is the inverse of
	 * formatObjectType, so saved values read back unchanged.
	 */
	static ObjectType parseObjectType(String value) {
		if (value.equals("Exe"))
			return ObjectType.Exe;
		else if (value.equals("Folder"))
			return ObjectType.Folder;
		else if (value.equals("Url"))
			return ObjectType.Url;
		else if (value.equals("Group"))
			return ObjectType.Group;
		return ObjectType.None;
	}

	static String formatObjectType(ObjectType value) {
		switch (value) {
		case Exe:
			return "Exe";
		case Folder:
			return "Folder";
		case Url:
			return "Url";
		case Group:
			return "Group";
		default:
			return "None";
		}
	}

	@Override
	public void load(IniFile iniFile, boolean noDateChange) {
		super.load(iniFile, noDateChange);
		// Each default is the current value, so a missing key leaves the field as it was.
		objectType = parseObjectType(iniFile.getString(sectionName, "TloObjectType", formatObjectType(objectType)));
		listType = RuleSet.parseListType(iniFile.getString(sectionName, "TloListType", RuleSet.formatListType(listType)));
		urlInsteadExe = iniFile.getBoolean(sectionName, "IsUrlInsteadExe", urlInsteadExe);
		// Children load for the stored object type, the same field that save writes them by.
		if (objectType == ObjectType.Group)
			children.load(iniFile, noDateChange);
	}

	@Override
	public void save(IniFile iniFile) {
		super.save(iniFile);
		// Needs a non-null parent. This key is what listChildren and deleteRecursive use to
		// rebuild or prune the tree.
		iniFile.putString(sectionName, "Parent", parent.sectionName);
		iniFile.putString(sectionName, "TloListType", RuleSet.formatListType(listType));
		iniFile.putString(sectionName, "TloObjectType", formatObjectType(objectType));
		iniFile.putBoolean(sectionName, "IsUrlInsteadExe", urlInsteadExe);
		if (objectType == ObjectType.Group)
			children.save(iniFile);
	}

	@Override
	public void setRealName(String value) {
		super.setRealName(value);
		objectType = guessObjectType(value);
	}

	public TimeLimitSection getParent() {
		return parent;
	}

	/**
	 * A disabled rule or an empty app never matches. A Group is true only if a child matches, and
	 * otherwise ends in the final else as false. An Exe with urlInsteadExe is tested as a URL
	 * pattern only on program start, and in other cases falls through to false. A plain Exe is
	 * true only when matchesApp accepts it. A Folder matches when the app path starts with the
	 * real name, ignoring case.
	 */
	public boolean matches(String app, String description, boolean isProgramStart) {
		if (!Utils.isEmpty(app)) {
			if (!enabled)
				return false;
			else {
				if (objectType == ObjectType.Group && children.findMatch(app, description, isProgramStart) != null)
					return true;
				else if (objectType == ObjectType.Exe) {
					if (urlInsteadExe) {
						if (isProgramStart)
							return AppHelper.matchesUrlPattern(getRealName(), app);
					} else if (AppHelper.matchesApp(app, description, getRealName(), this.description))
						return true;
				}
				if (objectType == ObjectType.Url)
					return AppHelper.matchesUrlPattern(getRealName(), app);
				else if (objectType == ObjectType.Folder)
					return app.toLowerCase().startsWith(getRealName().toLowerCase());
				else
					return false;
			}
		} else
			return false;
	}

	public void setParent(TimeLimitSection parent) {
		this.parent = parent;
	}

	/**
	 * Compares descriptions ignoring case, so both rules need a non-null description.
	 */
	public static Comparator<Rule> ORDER_BY_TEXT = new Comparator<Rule>() {

		@Override
		public int compare(Rule a, Rule b) {
			if (a == null)
				return -1;
			else if (b == null)
				return -1;
			return a.description.toLowerCase().compareTo(b.description.toLowerCase());
		}
	};

}
