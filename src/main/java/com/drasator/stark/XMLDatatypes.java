package com.drasator.stark;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.regex.Pattern;

/**
 * Lexical forms of the XML Schema datatypes.
 */
public final class XMLDatatypes {

	private static final Pattern INTEGER = Pattern.compile("[+-]?[0-9]+");

	/**
	 * Accepts "5." and ".5", but no exponent.
	 */
	private static final Pattern DECIMAL = Pattern.compile("[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)");

	/**
	 * Infinity may be signed ("+INF", "-INF"), but NaN may not.
	 */
	private static final Pattern DOUBLE = Pattern.compile("[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)([Ee][+-]?[0-9]+)?|[+-]?INF|NaN");

	private XMLDatatypes() {
	}

	/**
	 * The canonical lexical form of a boolean, integer, decimal or double label: "true"/"false",
	 * "-5", "1.0", "1.5E3". A decimal always has a '.' and a double always has an exponent, so
	 * Turtle reads the bare forms back as the same datatype. Other datatypes keep their label.
	 *
	 * @throws IllegalArgumentException if the label is not a valid lexical form of the datatype
	 */
	public static String normalize(final String theLabel, final Datatype theDatatype) {
		// Surrounding whitespace is accepted; error messages show the untrimmed label.
		final String aLabel = theLabel.trim();
		switch (theDatatype) {
			case BOOLEAN:
				// "1" and "0" are accepted, but the output is always a word.
				if (aLabel.equals("true") || aLabel.equals("1")) {
					return "true";
				}
				else if (aLabel.equals("false") || aLabel.equals("0")) {
					return "false";
				}
				throw new IllegalArgumentException("Not a boolean: " + theLabel);
			case INTEGER:
				check(INTEGER, aLabel, theDatatype);
				// "+007" gives "7" and "-0" gives "0".
				return new BigInteger(aLabel.startsWith("+") ? aLabel.substring(1) : aLabel).toString();
			case DECIMAL: {
				check(DECIMAL, aLabel, theDatatype);
				// "1.50" gives "1.5", "100" gives "100.0" (toPlainString avoids "1E+2"), and
				// "0.00" gives "0.0".
				final String aPlain = new BigDecimal(aLabel).stripTrailingZeros().toPlainString();
				return aPlain.indexOf('.') < 0 ? aPlain + ".0" : aPlain;
			}
			case DOUBLE: {
				check(DOUBLE, aLabel, theDatatype);
				// Double.parseDouble reads "Infinity", not "INF"; "-INF" becomes "-Infinity".
				final double aDouble = Double.parseDouble(aLabel.replace("INF", "Infinity"));
				if (Double.isNaN(aDouble) || Double.isInfinite(aDouble)) {
					return Double.isNaN(aDouble) ? "NaN" : aDouble > 0 ? "INF" : "-INF";
				}
				// 1500 becomes 1.5E+3 with unscaled value 15 and scale -2, giving digits "15",
				// exponent 2-1+2 = 3, and "1.5E3". A zero of either sign gives "0.0E0".
				final BigDecimal aValue = new BigDecimal(Double.toString(aDouble)).stripTrailingZeros();
				final String aDigits = aValue.unscaledValue().abs().toString();
				final int aExponent = aDigits.length() - 1 - aValue.scale();
				return (aValue.signum() < 0 ? "-" : "") + aDigits.charAt(0) + "."
				       + (aDigits.length() > 1 ? aDigits.substring(1) : "0") + "E" + aExponent;
			}
			default:
				// The original label is returned, untrimmed.
				return theLabel;
		}
	}

	private static void check(final Pattern thePattern, final String theLabel, final Datatype theDatatype) {
		// matches() requires the whole label to match, not just a part of it.
		if (!thePattern.matcher(theLabel).matches()) {
			throw new IllegalArgumentException("Not a valid " + theDatatype.name().toLowerCase() + ": " + theLabel);
		}
	}
}
