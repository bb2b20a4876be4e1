package com.drasator.stark.io.turtle;

import com.drasator.stark.util.ASCIIUtil;

/**
 * Character classes of the Turtle grammar and the escaping of strings and IRIs.
 */
public final class TurtleUtil {

	/**
	 * The characters a local name may escape with a backslash.
	 */
	public static final char[] LOCAL_ESCAPED_CHARS = "_~.-!$&'()*+,;=/?#@%".toCharArray();

	private TurtleUtil() {
	}

	public static boolean isWhitespace(final int theChar) {
		return theChar == ' ' || theChar == '\t' || theChar == '\r' || theChar == '\n';
	}

	/**
	 * PN_CHARS_BASE of the grammar.
	 */
	private static boolean isPN_CHARS_BASE(final int c) {
		// Takes code points: supplementary characters match only as a whole code point, as lone
		// UTF-16 surrogates fall outside every range.
		return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= 0x00C0 && c <= 0x00D6) || (c >= 0x00D8 && c <= 0x00F6)
		       || (c >= 0x00F8 && c <= 0x02FF) || (c >= 0x0370 && c <= 0x037D) || (c >= 0x037F && c <= 0x1FFF) || (c >= 0x200C && c <= 0x200D)
		       || (c >= 0x2070 && c <= 0x218F) || (c >= 0x2C00 && c <= 0x2FEF) || (c >= 0x3001 && c <= 0xD7FF) || (c >= 0xF900 && c <= 0xFDCF)
		       || (c >= 0xFDF0 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0xEFFFF);
	}

	private static boolean isPN_CHARS_U(final int c) {
		return isPN_CHARS_BASE(c) || c == '_';
	}

	public static boolean isPN_CHARS(final int c) {
		// Beyond PN_CHARS_U, also '-', digits, the middle dot and the two listed ranges, which may
		// follow but not start a name.
		return isPN_CHARS_U(c) || c == '-' || ASCIIUtil.isNumber(c) || c == 0x00B7 || (c >= 0x0300 && c <= 0x036F) || (c >= 0x203F && c <= 0x2040);
	}

	public static boolean isPrefixStartChar(final int theChar) {
		return isPN_CHARS_BASE(theChar);
	}

	public static boolean isPrefixChar(final int theChar) {
		return isPN_CHARS(theChar) || theChar == '.';
	}

	/**
	 * The first character of a local name; '%' and '\\' start a percent-encoding or an escape.
	 */
	public static boolean isNameStartChar(final int theChar) {
		// Unlike a prefix, a local name may start with a digit or ':'.
		return isPN_CHARS_U(theChar) || theChar == ':' || ASCIIUtil.isNumber(theChar) || theChar == '%' || theChar == '\\';
	}

	public static boolean isNameChar(final int theChar) {
		return isPN_CHARS(theChar) || theChar == '.' || theChar == ':' || theChar == '%' || theChar == '\\';
	}

	/**
	 * The last character of a local name, which unlike the others may not be '.'.
	 */
	public static boolean isNameEndChar(final int theChar) {
		return isPN_CHARS(theChar) || theChar == ':' || theChar == '%' || theChar == '\\';
	}

	public static boolean isLocalEscapedChar(final int theChar) {
		// A linear scan over the 20 characters.
		for (char c : LOCAL_ESCAPED_CHARS) {
			if (c == theChar) {
				return true;
			}
		}
		return false;
	}

	public static boolean isBLANK_NODE_LABEL_StartChar(final int theChar) {
		return isPN_CHARS_U(theChar) || ASCIIUtil.isNumber(theChar);
	}

	public static boolean isBLANK_NODE_LABEL_Char(final int theChar) {
		return isPN_CHARS(theChar) || theChar == '.';
	}

	/**
	 * PN_PREFIX of the grammar, e.g. "ex" or "a.b", not "a." or "1a".
	 */
	public static boolean isPN_PREFIX(final String thePrefix) {
		// codePointAt reads a surrogate pair as one code point, so a supplementary first letter is
		// accepted.
		if (thePrefix.isEmpty() || !isPN_CHARS_BASE(thePrefix.codePointAt(0))) {
			return false;
		}
		final int[] aCodePoints = thePrefix.codePoints().toArray();
		for (int i = 1; i < aCodePoints.length; i++) {
			// A '.' passes unless it is last; "a.b" passes, while "a." fails at i = 1.
			if (!isPN_CHARS(aCodePoints[i]) && (aCodePoints[i] != '.' || i == aCodePoints.length - 1)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Where the local name of an IRI begins: after its last '#', '/' or ':', if what follows may be
	 * written unescaped as a local name. -1 if the IRI cannot be split so.
	 */
	public static int findURISplitIndex(final String theURI) {
		final int aIdx = Math.max(theURI.lastIndexOf('#'), Math.max(theURI.lastIndexOf('/'), theURI.lastIndexOf(':'))) + 1;
		if (aIdx <= 0) {
			return -1;
		}
		final int[] aLocal = theURI.substring(aIdx).codePoints().toArray();
		for (int i = 0; i < aLocal.length; i++) {
			final int c = aLocal[i];
			// Characters that would need '%' or '\' escaping make the split fail rather than be
			// escaped.
			final boolean aValid = i == 0 ? isPN_CHARS_U(c) || ASCIIUtil.isNumber(c)
			                               : isPN_CHARS(c) || (c == '.' && i < aLocal.length - 1);
			if (!aValid) {
				return -1;
			}
		}
		return aIdx;
	}

	/**
	 * Decodes the escapes of a Turtle string or IRI: \t \b \n \r \f \" \' \\, \\uXXXX and
	 * \\UXXXXXXXX.
	 *
	 * @throws IllegalArgumentException on an unknown or incomplete escape
	 */
	public static String decodeString(final String theString) {
		// With no backslash, the input is returned as it is.
		int aBackslash = theString.indexOf('\\');
		if (aBackslash == -1) {
			return theString;
		}
		final StringBuilder aResult = new StringBuilder(theString.length());
		int aStart = 0;
		while (aBackslash != -1) {
			aResult.append(theString, aStart, aBackslash);
			// A trailing backslash has no escape letter after it.
			if (aBackslash + 1 >= theString.length()) {
				throw new IllegalArgumentException("Unescaped backslash in: " + theString);
			}
			final char c = theString.charAt(aBackslash + 1);
			// Skip the backslash and its escape letter.
			aStart = aBackslash + 2;
			switch (c) {
				case 't': aResult.append('\t'); break;
				case 'b': aResult.append('\b'); break;
				case 'n': aResult.append('\n'); break;
				case 'r': aResult.append('\r'); break;
				case 'f': aResult.append('\f'); break;
				case '"': aResult.append('"'); break;
				case '\'': aResult.append('\''); break;
				case '\\': aResult.append('\\'); break;
				case 'u':
				case 'U': {
					final int aLength = c == 'u' ? 4 : 8;
					if (aStart + aLength > theString.length()) {
						throw new IllegalArgumentException("Incomplete Unicode escape sequence in: " + theString);
					}
					final String aHex = theString.substring(aStart, aStart + aLength);
					try {
						// A value too large, e.g. \UFFFFFFFF or \U00110000, fails in parseInt or
						// appendCodePoint. Both throw IllegalArgumentException, which
						// NumberFormatException extends.
						aResult.appendCodePoint(Integer.parseInt(aHex, 16));
					}
					catch (IllegalArgumentException e) {
						throw new IllegalArgumentException("Illegal Unicode escape sequence '\\" + c + aHex + "' in: " + theString);
					}
					aStart += aLength;
					break;
				}
				default:
					throw new IllegalArgumentException("Unescaped backslash in: " + theString);
			}
			// The search resumes after the escape, so the second backslash of "\\" is not read
			// again.
			aBackslash = theString.indexOf('\\', aStart);
		}
		aResult.append(theString, aStart, theString.length());
		return aResult.toString();
	}

	/**
	 * Escapes a label for a "..." string.
	 */
	public static String encodeString(final String theString) {
		// Long-string escaping runs first. Replacing line breaks before it would double the
		// backslashes they add, e.g. "\n" would come out as "\\n".
		return encodeLongString(theString).replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
	}

	/**
	 * Escapes a label for a """...""" string, where line breaks may stay.
	 */
	public static String encodeLongString(final String theString) {
		// Backslash before quote; the other order would double the backslash added in front of
		// each quote.
		return theString.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Escapes the characters an IRI between '<' and '>' may not hold as \\uXXXX.
	 */
	public static String encodeURIString(final String theURI) {
		final StringBuilder aResult = new StringBuilder(theURI.length());
		for (int i = 0; i < theURI.length(); i++) {
			final char c = theURI.charAt(i);
			if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) != -1) {
				aResult.append(String.format("\\u%04X", (int) c));
			}
			else {
				aResult.append(c);
			}
		}
		return aResult.toString();
	}
}
