/*
 * Holds INI-style data in memory as a map from section name to a map of key/value strings. It
 * parses that data from lines, renders it back to lines, and offers typed getters and setters that
 * store everything as strings. Sections keep insertion order through the LinkedHashMap, but keys
 * inside a section sit in a HashMap, so their order in toLines is not fixed. A typical round trip
 * is decodeLines, parseLines, reads and writes, toLines, then encodeLines, with bytes in UTF-16LE
 * and CRLF line ends.
 */
package app.rules;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class IniFile {

    private DecimalFormatSymbols decimalSymbols =
            new DecimalFormatSymbols(Locale.getDefault());
    /**
     * Public and replaceable by callers; the constructor fills it with a LinkedHashMap so sections
     * keep the order they were added.
     */
    public HashMap<String, HashMap<String, String>> sections = null;
    public
    String comment;

    public IniFile() {
        sections = new LinkedHashMap<String, HashMap<String, String>>();
        comment = "";
    }

    /**
     * Every line, the last one included, gets a CRLF before encoding; the UTF-16LE charset writes
     * no byte-order mark.
     */
    public static byte[] encodeLines(List<String> lines) throws UnsupportedEncodingException {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            sb.append(lines.get(i) + "\r\n");
        }
        return sb.toString().getBytes("UTF-16le");
    }

    /**
     * Splits only on CRLF, and split drops trailing empty strings. So bytes from
     * encodeLines(["a","b"]) decode back to ["a","b"] with no empty last line, and a lone LF stays
     * inside its line.
     */
    public static List<String> decodeLines(byte[] bytes)
            throws UnsupportedEncodingException {
        String text = new String(bytes, "UTF-16le");
        String[] strLines = text.split("\r\n");
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < strLines.length; i++) {
            lines.add(strLines[i]);
        }
        return lines;
    }

    public void clear() {
        sections.clear();
    }

    /**
     * Writes each section header, then key=value for every entry with a non-empty key, then a
     * blank line. Values are not escaped, and a null value prints as key=null.
     */
    public List<String> toLines() {
        List<String> lines = new ArrayList<String>();
        for (Map.Entry<String, HashMap<String, String>> entry : sections.entrySet()) {
            lines.add("[" + entry.getKey() + "]");
            for (Map.Entry<String, String> sectionValues : (entry.getValue()).entrySet()) {
                if (!Utils.isEmpty(sectionValues.getKey())) {
                    lines.add(sectionValues.getKey() + "=" + sectionValues.getValue());
                }
            }
            lines.add("");
        }
        return lines;
    }

    /**
     * Only the exact string "1" is true, so "true" or " 1" read as false. A missing key falls back
     * to defValue through its 1/0 form.
     */
    public boolean getBoolean(String section, String key, boolean defValue) {
        if (getString(section, key, ((defValue) ? "1" : "0")).equals("1")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * When the key is missing, the default is formatted and parsed back rather than returned
     * directly. Any failure, including a null defValue, returns defValue.
     */
    public Date getDate(String section, String key, Date defValue) {
        try {
            String dateStr = getString(section, key, Utils.getDateTimeFormat().format(defValue));
            return Utils.parseDateTime(dateStr);
        } catch (Exception ex) {
            return defValue;
        }
    }

    /**
     * parseLines does not trim values, so " 42" makes parseInt throw and gives defValue, while
     * "42" gives 42. Out-of-range numbers also give defValue.
     */
    public int getInt(String section, String key, int defValue) {
        try {
            return Integer.parseInt(getString(section, key, Integer.toString(defValue)));
        } catch (Exception ex) {
            return defValue;
        }
    }

    public long getLong(String section, String key, long defValue) {
        try {
            return Long.parseLong(getString(section, key, Long.toString(defValue)));
        } catch (Exception ex) {
            return defValue;
        }
    }

    /**
     * Section and key are trimmed to match the trimming in parseLines and putString, and lookups
     * are case-sensitive. A key stored with a null value returns null, not defValue.
     */
    public String getString(String section, String key, String defValue) {
        section = section.trim();
        if (sections.containsKey(section)) {
            HashMap<String, String> sectionValues = sections.get(section);
            key = key.trim();
            if (sectionValues.containsKey(key)) {
                return sectionValues.get(key);
            }
        }
        return defValue;
    }

    public boolean hasSection(String section) {
        section = section.trim();
        return sections.containsKey(section);
    }

    /**
     * The target section is removed first, so keys missing from the source do not survive. Values
     * pass through putString, which strips brackets, so a value "a[1]" is copied as "a1". A source
     * without the section leaves the target as it was.
     */
    public void copySection(String section, IniFile copyTo) {
        if (copyTo == null) {
            return;
        }
        section = section.trim();
        if (hasSection(section)) {
            copyTo.removeSection(section);
            HashMap<String, String> sectionValues = sections.get(section);
            for (Map.Entry<String, String> entry : sectionValues.entrySet()) {
                copyTo.putString(section, entry.getKey(), entry.getValue());
            }
        }
    }

    public void removeSection(String section) {
        if (hasSection(section)) {
            section = section.trim();
            sections.remove(section);
        }
    }

    /**
     * Clears existing content first, so parsing replaces rather than merges. Lines before the
     * first header are ignored, and so are lines where '=' is missing or comes first. Keys are
     * trimmed and values kept as written after the first '=', so "a = b" stores key "a" with value
     * " b".
     */
    public void parseLines(List<String> lines) {
        clear();
        HashMap<String, String> currentSection = null;
        for (int i = 0; i < lines.size(); i++) {
            if (Utils.isEmpty(lines.get(i))) {
                continue;
            }
            String line = lines.get(i).trim();
            if (Utils.isEmpty(line)) {
                continue;
            }
            // Only a lone ';' is skipped; a longer line that starts with ';' and contains '='
            // becomes an entry.
            if (line.equals(";")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                currentSection = new HashMap<String, String>();
                // A repeated header puts a fresh map in place of the earlier one, and "[]" gives a
                // section with an empty name.
                sections.put(line.substring(1, line.length() - 1).trim(), currentSection);
            } else {
                if (currentSection != null) {
                    int equalPos = line.indexOf('=');
                    if (equalPos > 0) {
                        String key = line.substring(0, equalPos).trim();
                        String value = line.substring(equalPos + 1);
                        currentSection.put(key, value);
                    }
                }
            }
        }
    }

    public void putBoolean(String section, String key, boolean value) {
        putString(section, key, ((value) ? "1" : "0"));
    }

    public void putDate(String section, String key, Date value) {
        putString(section, key, (Utils.getDateTimeFormat().format(value)));
    }

    public void putInt(String section, String key, int value) {
        putString(section, key, Integer.toString(value));
    }

    public void putLong(String section, String key, long value) {
        putString(section, key, Long.toString(value));
    }

    /**
     * A null or empty section is ignored, but a section of only spaces becomes the empty name
     * after trimming. The section is created on first use. Brackets are removed from non-empty
     * values, so "x[0]" is stored as "x0".
     */
    public void putString(String section, String key, String value) {
        if ((section == null) || (section.length() <= 0)) {
            return;
        }
        section = section.trim();
        if (!sections.containsKey(section)) {
            sections.put(section, new HashMap<String, String>());
        }
        HashMap<String, String> sectionValues = sections.get(section);
        key = key.trim();
        if (!Utils.isEmpty(value)) {
            //avoid arrays.
            value = value.replace("[", "").replace("]", "");
        }
        sectionValues.put(key, value);
    }

}
