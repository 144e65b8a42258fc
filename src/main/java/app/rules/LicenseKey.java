/*
 * Checks and reads dash-separated license keys using a string hash and digit substitution tables.
 * isValid hashes the first segment six times and compares the result with the fourth segment.
 * matchesCodeHash compares a double hash of an upper-cased code with the key's first segment.
 * readInfo reads a date and an integer from chosen character positions through translateDigits,
 * and permuteSegments translates digits and then reorders segments.
 */
package app.rules;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

public class LicenseKey {

	private static SimpleDateFormat
		dateFormat = new SimpleDateFormat("yyMMdd");

	/**
	 * Indexed by table number 0 to 4. A forward lookup takes the character at the digit's
	 * position, and a reverse lookup finds the digit's position in the table.
	 */
	static final String[] digitTables = {  // must be 10 chars
			"7258641093",
			"2514698073",
			"9215463078",
			"3251409687",
			"4208936175"
	};

	static byte[] asciiBytes(String val) throws UnsupportedEncodingException {
		return val.getBytes("US-ASCII");
	}

	/**
	 * Date digits come from third-segment indices 1, 3, 5 and 7, then every index from 8 on,
	 * because the step is 2 while i is below 7 and 1 after that. For a 10-character segment that
	 * gives indices 1, 3, 5, 7, 8, 9: six digits read as yyMMdd through table 0. The value comes
	 * from the odd indices of the fourth segment through table 1. Any exception sets minDate and
	 * 0.
	 */
	public static void readInfo(String key, CheckResult info) {
		try {
			String[] codes = key.split("-");
			StringBuilder sb2 = new StringBuilder("");
			int i = 1;
			while (i < codes[2].length()) {
				sb2.append(codes[2].charAt(i));
				i += (i < 7) ? 2 : 1;
			}
			// Read date:
			String d3 = translateDigits(sb2.toString(), 0, false);
			// GregorianCalendar is lenient by default, so an out-of-range month or day rolls
			// forward instead of throwing.
			info.date = new GregorianCalendar(2000 + Integer.parseInt(d3.substring(0, 2)),
					Integer.parseInt(d3.substring(2, 4)) - 1,
					Integer.parseInt(d3.substring(4, 6))).getTime();
			// Read value:
			sb2 = new StringBuilder("");
			for (i = 1; i < codes[3].length(); i += 2)
				sb2.append(codes[3].charAt(i));
			String c3 = translateDigits(sb2.toString(), 1, false);
			info.value = Integer.parseInt(c3);
		} catch (Exception ex) {
			info.date = Utils.minDate;
			info.value = 0;
		}
	}

	/**
	 * Shifts in each ASCII byte four bits at a time, folds bits 28 and above back down, then
	 * clears them. The result is therefore below 2^28, at most nine decimal digits. Non-ASCII
	 * characters encode as '?'.
	 */
	static long hashString(String s) {
		long hash = 0;
		try {
			byte [] byteArray = asciiBytes(s);
			long g, h = 0;
			for (int i = 0; i < byteArray.length; i++) {
				h = (h << 4) + (byteArray[i] & 0xff);
				g = h & (~0xfffffffL);
				h = h ^ (g >> 24);
				h = h & (~g);
			}
			hash = h;
		} catch (Exception ex)  {
		}
		return hash;
	}

	/**
	 * Needs at least four segments, and only segments 0 and 3 are used. Each round hashes the
	 * decimal string of the previous result. The fourth segment must equal the sixth result's
	 * decimal string exactly.
	 */
	public static boolean isValid(String key) {
		if (Utils.isEmpty(key))
			return false;
		String[] codes = key.split("-");
		if (codes.length < 4)
			return false;
		String shashS = codes[0];
		for (int i = 0; i < 6; i++)
			shashS = String.valueOf(hashString(shashS));
		return (codes[3].equals(shashS));
	}

	/**
	 * The code is trimmed and upper-cased, so case and surrounding spaces do not matter. The key
	 * fails if it has no dash or starts with one.
	 */
	public static boolean matchesCodeHash(final String code, final String keyToCheck) {
		if (Utils.isEmpty(code) || Utils.isEmpty(keyToCheck))
			return false;
		int scodePos = keyToCheck.indexOf("-");
		if (scodePos <= 0)
			return false;
		String cs2 = String.valueOf(hashString(
				String.valueOf(hashString(code.trim().toUpperCase()))));
		return cs2.equals(keyToCheck.substring(0, scodePos));
	}

	/**
	 * Translates digits with table pos, then reverses segment order for pos 0 or 3, or swaps
	 * adjacent pairs for pos 1, 2 or 4, leaving an odd last segment in place: A-B-C-D-E becomes
	 * B-A-D-C-E. For any other pos, bb stays empty, substring throws, and the translated string is
	 * returned unreordered.
	 */
	public static String permuteSegments(String key, int pos, boolean ltToDig) {
		String lc = translateDigits(key, pos, ltToDig);
		StringBuilder codes = new StringBuilder(lc);
		List<String> codesParts = new ArrayList<String>();
		try {
			Collections.addAll(codesParts, codes.toString().split("-"));
			StringBuilder bb = new StringBuilder("");
			int i = 0;
			// 0, 3: reverse order
			// 1, 2, 4: swap by pairs
			if ((pos == 0) || (pos == 3)) {
				while (i < codesParts.size()) {
					bb.append(codesParts.get(codesParts.size() - 1 - i));
					bb.append("-");
					i++;
				}
			}
			if ((pos == 1) || (pos == 2) || (pos == 4)) {
				while (i < codesParts.size()) {
					if (i != codesParts.size() - 1) {
						bb.append(codesParts.get(i + 1));
						bb.append("-");
					}
					bb.append(codesParts.get(i));
					bb.append("-");
					i += 2;
				}
			}
			lc = bb.toString().substring(0, bb.length() - 1);
		} catch (Exception ex) {
		}
		return lc;
	}

	/**
	 * Dashes are kept, and any character whose translation throws, such as a non-digit, is
	 * dropped, so the output can be shorter than the input.
	 */
	private static String translateDigits(String code, int num, boolean ltTodig) {
		StringBuilder sb = new StringBuilder("");
		int i = 0;
		while (i < code.length()) {
			try {
				String ci = code.charAt(i) == '-' ? "-" : translateDigit(code.substring(i, i + 1), num, ltTodig);
				sb.append(ci);
			} catch (Exception ex) {
			}
			i += 1;
		}
		return sb.toString();
	}

	/**
	 * In reverse mode, a digit missing from the table returns "-1".
	 */
	static String translateDigit(String digit, int tableNumber, boolean ltToDig) {
		int d = Integer.parseInt(digit);
		if (ltToDig)
			return String.valueOf(digitTables[tableNumber].charAt(d));
		else
			return String.valueOf(digitTables[tableNumber].indexOf(String.valueOf(d)));
	}
}
