/*
 * Holds one named section of a rule configuration kept in an IniFile: a real name, a description,
 * an enabled flag and a section type, read and written under the section named sectionName.
 * Subclasses set their type in initDefaults, which the no-argument constructor calls, and extend
 * reset, load and save by calling the base versions first. Types are stored as text and converted
 * by parseSectionType and sectionTypeName, while findSectionsOfType scans every section of an
 * IniFile for one type.
 */
package app.rules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Section {
    public String sectionName = "";
    protected String realName = "";
    public String description = "";
    public SectionType sectionType;
    public boolean enabled;


    /**
     * initDefaults is overridable and runs before subclass field initializers, so overrides should
     * only set Section fields.
     */
    public Section() {
        super();
        initDefaults();
    }


    /**
     * reset() here dispatches to a subclass override if one exists.
     */
    public Section(String propName) {
        this();
        sectionName = propName;
        reset();
    }


    /**
     * Returns the names of sections whose SectionType value matches the type's text, ignoring
     * case. Sections without that key are skipped, and the order follows the IniFile's map.
     */
    static public List<String> findSectionsOfType(IniFile properties, SectionType type) {
        List<String> list = new ArrayList<String>();
        String typeName = sectionTypeName(type).toLowerCase();
        for (Map.Entry<String, HashMap<String, String>> s : properties.sections.entrySet()) {
            if (s.getValue().containsKey("SectionType")) {
                if (s.getValue().get("SectionType").toLowerCase().equals(typeName))
                    list.add(s.getKey());
            }
        }
        return list;
    }

    static public String newSectionName() {
        return AppHelper.newUuid();
    }

    /**
     * Matching is exact and case-sensitive; any other text yields None.
     */
    static public SectionType parseSectionType(String value){
       if(value.equals("Tlo"))
           return SectionType.Tlo;
       if(value.equals("Principal"))
           return SectionType.Principal;
       if(value.equals("Prize"))
           return SectionType.Prize;
       if(value.equals("Browser"))
           return SectionType.Browser;
       // The stored text is "Messenger" while the constant is spelled Messanger; sectionTypeName
       // uses the same pairing.
       if(value.equals("Messenger"))
           return SectionType.Messanger;
      if(value.equals("P2SISL"))       // Process that can interfere to stop if session is locked "P2SISL"
           return SectionType.ProcessToStopsIfSessionLocked;
       return SectionType.None;
    }

    static public String sectionTypeName(SectionType type) {
        switch (type) {
            case Tlo:
                return "Tlo";
            case Principal:
                return "Principal";
            case Prize:
                return "Prize";
            case Browser:
                return "Browser";
            case Messanger:
                return "Messenger";
            case ProcessToStopsIfSessionLocked:       // Process that can interfere to stop if session is locked "P2SISL"
                return "P2SISL";
            default:
                return "None";
        }
    }

    protected void initDefaults(){
        sectionType = SectionType.None;
    }

    public void reset() {
        realName = "";
        description = "";
        enabled = true;
    }

    public String getRealName() {
        return realName;
    }

    /**
     * reset() runs first, so keys missing from the file fall back to defaults rather than earlier
     * values. A missing type keeps the current one set by initDefaults. noDateChange is passed
     * through for subclasses.
     */
    public void load(IniFile s, boolean noDateChange){
        reset();
        setRealName( s.getString(sectionName, "RealName", getRealName()));
        enabled = s.getBoolean(sectionName, "Enable", enabled);
        description = s.getString(sectionName, "Description", description);
        sectionType = parseSectionType( s.getString(sectionName, "SectionType", sectionTypeName(sectionType)));
    }

    /**
     * Writes the same four keys that load reads, storing the type as text.
     */
    public void save(IniFile s){
        s.putString(sectionName, "RealName", getRealName());
        s.putBoolean(sectionName, "Enable", enabled);
        s.putString(sectionName, "Description", description);
        s.putString(sectionName, "SectionType", sectionTypeName(sectionType));
    }


    public void setRealName(String realName) {
        this.realName = realName;
    }
}
