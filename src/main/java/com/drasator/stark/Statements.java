package com.drasator.stark;

import java.util.function.Predicate;

public final class Statements {

	private Statements() {
	}

	/**
	 * A test for statements with the given subject, predicate and object; a null part matches any.
	 */
	public static Predicate<Statement> matches(final Resource theSubject, final IRI thePredicate, final Value theObject) {
		// The context is not compared, so a match is found in any graph. Equality is Literal's, so
		// language tags match in any letter case.
		return aStmt -> (theSubject == null || theSubject.equals(aStmt.subject()))
		                && (thePredicate == null || thePredicate.equals(aStmt.predicate()))
		                && (theObject == null || theObject.equals(aStmt.object()));
	}
}
