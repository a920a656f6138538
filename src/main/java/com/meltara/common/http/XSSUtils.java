/*
 * Strips markup and script fragments from a string by deleting every match of a fixed set of
 * patterns, repeated until the text stops changing.
 */
package com.meltara.common.http;

import java.util.regex.Pattern;

/**
 * Removes script and markup injection from form values: script and style blocks, tags, script
 * URLs and event-handler attributes.
 */
public class XSSUtils {

	private static final Pattern[] patterns = new Pattern[] {
			Pattern.compile("<script[^>]*>.*?</script\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL),
			Pattern.compile("<style[^>]*>.*?</style\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL),
			Pattern.compile("</?[a-zA-Z!/][^>]*>", Pattern.DOTALL),
			Pattern.compile("(javascript|vbscript)\\s*:", Pattern.CASE_INSENSITIVE),
			Pattern.compile("\\bon[a-z]+\\s*=", Pattern.CASE_INSENSITIVE),
			Pattern.compile("expression\\s*\\(", Pattern.CASE_INSENSITIVE) };

	public String stripXSS(String pValue) {
		if (pValue == null) return null;
		// Null characters are removed first, so one inside a keyword cannot break a match.
		String lValue = pValue.replace("\0", "");
		String lPrevious;
		// One replaceAll pass does not rescan text that a removal joins together. For example,
		// "javajavascript:script:" becomes "javascript:" after the first pass and "" after the
		// second, and the loop stops once a pass removes nothing.
		do {
			lPrevious = lValue;
			for (Pattern lPattern : patterns) {
				lValue = lPattern.matcher(lValue).replaceAll("");
			}
		} while (!lValue.equals(lPrevious));
		return lValue;
	}

}
