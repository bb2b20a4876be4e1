package com.drasator.stark;

/**
 * The datatypes a literal is told apart by; every other datatype is {@link #OTHER}.
 */
public enum Datatype {
	STRING("http://www.w3.org/2001/XMLSchema#string"),
	LANG_STRING("http://www.w3.org/1999/02/22-rdf-syntax-ns#langString"),
	BOOLEAN("http://www.w3.org/2001/XMLSchema#boolean"),
	INTEGER("http://www.w3.org/2001/XMLSchema#integer"),
	DECIMAL("http://www.w3.org/2001/XMLSchema#decimal"),
	DOUBLE("http://www.w3.org/2001/XMLSchema#double"),
	OTHER(null);

	private final IRI mIRI;

	Datatype(final String theIRI) {
		// Each constant's IRI is built once, when the enum is initialized.
		mIRI = theIRI == null ? null : new Values.IRIImpl(theIRI);
	}

	/**
	 * The datatype's IRI; null for {@link #OTHER}.
	 */
	public IRI iri() {
		return mIRI;
	}

	public static Datatype of(final IRI theIRI) {
		for (Datatype aType : values()) {
			// Calls equals on the argument, so a null IRI throws NullPointerException; OTHER's
			// null IRI never matches, and it is returned only after the loop.
			if (theIRI.equals(aType.mIRI)) {
				return aType;
			}
		}
		return OTHER;
	}
}
