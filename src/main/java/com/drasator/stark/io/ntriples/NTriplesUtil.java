package com.drasator.stark.io.ntriples;

import com.drasator.stark.io.turtle.TurtleUtil;
import com.drasator.stark.util.ASCIIUtil;

/**
 * Character classes and string escaping of N-Triples.
 */
final class NTriplesUtil {

	private NTriplesUtil() {
	}

	/**
	 * An ASCII letter.
	 */
	static boolean isLetter(final int theChar) {
		return (theChar >= 'a' && theChar <= 'z') || (theChar >= 'A' && theChar <= 'Z');
	}

	static boolean isLetterOrNumber(final int theChar) {
		return isLetter(theChar) || ASCIIUtil.isNumber(theChar);
	}

	/**
	 * Blank node labels follow Turtle's rules: the first character is PN_CHARS_U or a digit.
	 */
	static boolean isStartingBnodeLabelChar(final int theChar) {
		return TurtleUtil.isBLANK_NODE_LABEL_StartChar(theChar);
	}

	static boolean isBnodeLabelChar(final int theChar) {
		return TurtleUtil.isBLANK_NODE_LABEL_Char(theChar);
	}

	/**
	 * Escapes a label for a "..." string: backslash, quote, line breaks, tab and the other control
	 * characters.
	 */
	static String escapeString(final String theLabel) {
		final StringBuilder aResult = new StringBuilder(theLabel.length());
		for (int i = 0; i < theLabel.length(); i++) {
			final char c = theLabel.charAt(i);
			switch (c) {
				case '\\': aResult.append("\\\\"); break;
				case '"': aResult.append("\\\""); break;
				case '\n': aResult.append("\\n"); break;
				case '\r': aResult.append("\\r"); break;
				case '\t': aResult.append("\\t"); break;
				default:
					if (c < 0x20 || c == 0x7F) {
						aResult.append(String.format("\\u%04X", (int) c));
					}
					else {
						aResult.append(c);
					}
			}
		}
		return aResult.toString();
	}

	/**
	 * Decodes the escapes of a string or IRI.
	 *
	 * @throws IllegalArgumentException on an unknown or incomplete escape
	 */
	static String unescapeString(final String theText) {
		// This uses Turtle's decoder, so \b, \f and \' are accepted here as well.
		return TurtleUtil.decodeString(theText);
	}
}
