/**
 * Text helpers for numbers and substitutions.
 */
public final class Formatter {
	/**
	 * Groups the digits of a whole number by thousands with '.', as the game shows amounts:
	 * "1234567" gives "1.234.567" and "-1500" gives "-1.500". Text that is not a whole number is
	 * returned unchanged.
	 */
	public static String formatNumber(String value) {
		if (value == null)
			return "";
		// A leading minus is kept as a prefix and never grouped. A lone "-" has no digits, so it
		// is returned unchanged.
		int start = value.startsWith("-") ? 1 : 0;
		int len = value.length();
		if (len == start)
			return value;
		for (int i = start; i < len; i++) {
			char c = value.charAt(i);
			if (c < '0' || c > '9')
				return value;
		}
		// This leaves room for the digits plus one dot per three digits. For "1234567" (len 7) it
		// reserves 9 characters.
		StringBuffer sb = new StringBuffer(len + len / 3);
		sb.append(value.substring(0, start));
		int digits = len - start;
		for (int i = 0; i < digits; i++) {
			// A dot goes before each digit whose count of remaining digits is a multiple of three.
			// For 7 digits that is at i = 1 and i = 4.
			if (i > 0 && (digits - i) % 3 == 0)
				sb.append('.');
			sb.append(value.charAt(start + i));
		}
		return sb.toString();
	}

	/**
	 * Replaces every occurrence of target in text, scanning left to right.
	 */
	public static String replace(String text, String target, String replacement) {
		// An empty target would match at every position, so the text is returned as it is.
		if (text == null || target == null || target.length() == 0)
			return text;
		int found = text.indexOf(target);
		if (found < 0)
			return text;
		StringBuffer sb = new StringBuffer();
		int from = 0;
		while (found >= 0) {
			sb.append(text.substring(from, found)).append(replacement);
			// The scan resumes after the whole match, so matches never overlap. "aaa" with target
			// "aa" is replaced once.
			from = found + target.length();
			found = text.indexOf(target, from);
		}
		sb.append(text.substring(from));
		return sb.toString();
	}
}
