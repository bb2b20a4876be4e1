/*
 * Splits a URI string into scheme, authority, path, query and fragment with one regular
 * expression, and resolves references against it. The public resolve parses the reference and the
 * private resolve picks each component from the reference or this base. merge and
 * removeDotSegments build the result's path, and toString joins the components back into a string.
 * Instances never change after construction, so one base can resolve any number of references.
 */
package com.drasator.stark.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A URI split into its RFC 3986 components, which resolves references against itself as the base
 * (RFC 3986, section 5.2).
 */
public class ParsedURI {

	/**
	 * The regular expression of RFC 3986, appendix B.
	 */
	private static final Pattern URI = Pattern.compile("^(([^:/?#]+):)?(//([^/?#]*))?([^?#]*)(\\?([^#]*))?(#(.*))?");

	/**
	 * An absent component is null; the path is never null, only empty, because its group always
	 * takes part in the match.
	 */
	private final String mScheme;
	private final String mAuthority;
	private final String mPath;
	private final String mQuery;
	private final String mFragment;

	public ParsedURI(final String theURI) {
		final Matcher aMatcher = URI.matcher(theURI);
		// The pattern matches every string, so the result is not checked, but this call must run
		// before group() may be read.
		aMatcher.matches();
		mScheme = aMatcher.group(2);
		mAuthority = aMatcher.group(4);
		mPath = aMatcher.group(5);
		mQuery = aMatcher.group(7);
		mFragment = aMatcher.group(9);
	}

	private ParsedURI(final String theScheme, final String theAuthority, final String thePath, final String theQuery, final String theFragment) {
		mScheme = theScheme;
		mAuthority = theAuthority;
		mPath = thePath;
		mQuery = theQuery;
		mFragment = theFragment;
	}

	/**
	 * Resolves a reference, absolute or relative, against this URI.
	 */
	private ParsedURI resolve(final ParsedURI theRef) {
		// A reference with its own scheme keeps all of its components and only loses dot segments;
		// one with an authority but no scheme borrows just this scheme.
		if (theRef.mScheme != null) {
			return new ParsedURI(theRef.mScheme, theRef.mAuthority, removeDotSegments(theRef.mPath), theRef.mQuery, theRef.mFragment);
		}
		if (theRef.mAuthority != null) {
			return new ParsedURI(mScheme, theRef.mAuthority, removeDotSegments(theRef.mPath), theRef.mQuery, theRef.mFragment);
		}
		// For a reference such as "?y" or "#f", this path is kept, and this query too unless the
		// reference has its own. The fragment always comes from the reference.
		if (theRef.mPath.isEmpty()) {
			return new ParsedURI(mScheme, mAuthority, mPath, theRef.mQuery != null ? theRef.mQuery : mQuery, theRef.mFragment);
		}
		final String aPath = theRef.mPath.startsWith("/") ? theRef.mPath : merge(theRef.mPath);
		return new ParsedURI(mScheme, mAuthority, removeDotSegments(aPath), theRef.mQuery, theRef.mFragment);
	}

	public String resolve(final String theRef) {
		return resolve(new ParsedURI(theRef)).toString();
	}

	private String merge(final String theRefPath) {
		if (mAuthority != null && mPath.isEmpty()) {
			return "/" + theRefPath;
		}
		// Drops the last segment of this path, so "/b/c/d" with "g" gives "/b/c/g". A path without
		// '/' keeps nothing, leaving just the reference path.
		return mPath.substring(0, mPath.lastIndexOf('/') + 1) + theRefPath;
	}

	/**
	 * Consumes the path from the front. For example, "/b/c/../g" copies "/b" and then "/c";
	 * "/../g" becomes "/g" and cuts "/c" from the output; "/g" is then copied, giving "/b/g".
	 */
	private static String removeDotSegments(final String thePath) {
		String aIn = thePath;
		final StringBuilder aOut = new StringBuilder();
		while (!aIn.isEmpty()) {
			if (aIn.startsWith("../")) {
				aIn = aIn.substring(3);
			}
			else if (aIn.startsWith("./")) {
				aIn = aIn.substring(2);
			}
			else if (aIn.startsWith("/./")) {
				aIn = aIn.substring(2);
			}
			else if (aIn.equals("/.")) {
				aIn = "/";
			}
			else if (aIn.startsWith("/../") || aIn.equals("/..")) {
				aIn = "/" + aIn.substring(aIn.length() == 3 ? 3 : 4);
				// Removes the last output segment together with its leading slash, or empties the
				// output if it holds no slash.
				aOut.setLength(Math.max(aOut.lastIndexOf("/"), 0));
			}
			else if (aIn.equals(".") || aIn.equals("..")) {
				aIn = "";
			}
			else {
				// Copies the first segment, with its leading '/' if it has one, up to the next '/'
				// searched from index 1.
				final int aEnd = aIn.indexOf('/', 1);
				final int aSegmentEnd = aEnd < 0 ? aIn.length() : aEnd;
				aOut.append(aIn, 0, aSegmentEnd);
				aIn = aIn.substring(aSegmentEnd);
			}
		}
		return aOut.toString();
	}

	@Override
	public String toString() {
		final StringBuilder aResult = new StringBuilder();
		if (mScheme != null) {
			aResult.append(mScheme).append(':');
		}
		if (mAuthority != null) {
			aResult.append("//").append(mAuthority);
		}
		aResult.append(mPath);
		if (mQuery != null) {
			aResult.append('?').append(mQuery);
		}
		if (mFragment != null) {
			aResult.append('#').append(mFragment);
		}
		return aResult.toString();
	}
}
