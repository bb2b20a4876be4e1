/*
 * Creates RDF terms and statements and holds their implementations, all compared by value. IRIs
 * compare by their text against any IRI, blank nodes by id, literals by label, datatype IRI and
 * case-insensitive language tag, and statements by all four parts. Fresh blank node ids join a
 * random per-run prefix to a shared atomic counter, so they stay distinct across threads within a
 * run. The toString forms are N-Triples-like, and statements build theirs from their parts' forms.
 */
package com.drasator.stark;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Creates the RDF values and statements.
 */
public final class Values {

	/**
	 * The context of statements in the default graph.
	 */
	public static final Resource DEFAULT_GRAPH = new Resource() {
		// There is no equals override, so the default graph equals only this one instance.
		@Override
		public String toString() {
			return "DEFAULT_GRAPH";
		}
	};

	/**
	 * Fresh blank node ids are this per-run prefix and a counter, letters and digits only.
	 */
	private static final String BNODE_PREFIX = "b" + UUID.randomUUID().toString().replace("-", "").substring(0, 12) + "x";

	/**
	 * incrementAndGet makes the first fresh id end in 1, then 2, and no two threads get the same
	 * number.
	 */
	private static final AtomicLong BNODE_COUNT = new AtomicLong();

	private Values() {
	}

	public static boolean isDefaultGraph(final Resource theContext) {
		// A null context counts as the default graph, matching how StatementImpl replaces a null
		// context.
		return theContext == null || DEFAULT_GRAPH.equals(theContext);
	}

	public static IRI iri(final String theIRI) {
		return new IRIImpl(theIRI);
	}

	public static BNode bnode() {
		return new BNodeImpl(BNODE_PREFIX + BNODE_COUNT.incrementAndGet());
	}

	public static BNode bnode(final String theId) {
		return new BNodeImpl(theId);
	}

	/**
	 * A plain literal, of datatype xsd:string.
	 */
	public static Literal literal(final String theLabel) {
		return literal(theLabel, Datatype.STRING);
	}

	public static Literal literal(final String theLabel, final Datatype theDatatype) {
		// OTHER has no IRI, so passing it here makes LiteralImpl throw a NullPointerException.
		return new LiteralImpl(theLabel, null, theDatatype.iri(), theDatatype);
	}

	public static Literal literal(final String theLabel, final IRI theDatatype) {
		// An unrecognised datatype IRI is kept as given and classified as OTHER.
		return new LiteralImpl(theLabel, null, theDatatype, Datatype.of(theDatatype));
	}

	/**
	 * A language-tagged literal, of datatype rdf:langString.
	 */
	public static Literal literal(final String theLabel, final String theLang) {
		// A language literal always has datatype rdf:langString; a null tag throws here rather
		// than yielding a plain literal.
		return new LiteralImpl(theLabel, Objects.requireNonNull(theLang), Datatype.LANG_STRING.iri(), Datatype.LANG_STRING);
	}

	public static Statement statement(final Resource theSubject, final IRI thePredicate, final Value theObject) {
		return statement(theSubject, thePredicate, theObject, DEFAULT_GRAPH);
	}

	public static Statement statement(final Resource theSubject, final IRI thePredicate, final Value theObject, final Resource theContext) {
		return new StatementImpl(theSubject, thePredicate, theObject, theContext);
	}

	/**
	 * A value as N-Triples writes it, for messages and embedded statements.
	 */
	private static String term(final Value theValue) {
		// IRIs get angle brackets; String.valueOf gives blank nodes "_:id", literals their quoted
		// form and null "null".
		return theValue instanceof IRI ? "<" + theValue + ">" : String.valueOf(theValue);
	}

	static final class IRIImpl implements IRI {
		private final String mIRI;

		IRIImpl(final String theIRI) {
			mIRI = Objects.requireNonNull(theIRI);
		}

		private int split() {
			int aIdx = mIRI.lastIndexOf('#');
			if (aIdx < 0) {
				aIdx = mIRI.lastIndexOf('/');
			}
			if (aIdx < 0) {
				aIdx = mIRI.lastIndexOf(':');
			}
			return aIdx + 1;
		}

		@Override
		public String namespace() {
			return mIRI.substring(0, split());
		}

		@Override
		public String localName() {
			return mIRI.substring(split());
		}

		@Override
		public boolean equals(final Object theObj) {
			// Matches any IRI implementation whose toString is the bare IRI, as this class's own
			// toString is.
			return theObj instanceof IRI && mIRI.equals(theObj.toString());
		}

		@Override
		public int hashCode() {
			return mIRI.hashCode();
		}

		@Override
		public String toString() {
			return mIRI;
		}
	}

	static final class BNodeImpl implements BNode {
		private final String mId;

		BNodeImpl(final String theId) {
			mId = Objects.requireNonNull(theId);
		}

		@Override
		public String id() {
			return mId;
		}

		@Override
		public boolean equals(final Object theObj) {
			return theObj instanceof BNode && mId.equals(((BNode) theObj).id());
		}

		@Override
		public int hashCode() {
			// Can never equal an IRIImpl hash of the same text, because h*31+1 == h would need 30h
			// == -1, which is odd.
			return mId.hashCode() * 31 + 1;
		}

		@Override
		public String toString() {
			return "_:" + mId;
		}
	}

	static final class LiteralImpl implements Literal {
		private final String mLabel;
		private final String mLang;
		private final IRI mDatatypeIRI;
		private final Datatype mDatatype;

		LiteralImpl(final String theLabel, final String theLang, final IRI theDatatypeIRI, final Datatype theDatatype) {
			mLabel = Objects.requireNonNull(theLabel);
			mLang = theLang;
			mDatatypeIRI = Objects.requireNonNull(theDatatypeIRI);
			mDatatype = theDatatype;
		}

		@Override
		public String label() {
			return mLabel;
		}

		@Override
		public Optional<String> lang() {
			return Optional.ofNullable(mLang);
		}

		@Override
		public Datatype datatype() {
			return mDatatype;
		}

		@Override
		public IRI datatypeIRI() {
			return mDatatypeIRI;
		}

		@Override
		public boolean equals(final Object theObj) {
			if (!(theObj instanceof Literal)) {
				return false;
			}
			final Literal aOther = (Literal) theObj;
			// Language tags compare case-insensitively, so "en" equals "EN"; the datatype IRI must
			// match exactly.
			return mLabel.equals(aOther.label()) && mDatatypeIRI.equals(aOther.datatypeIRI())
			       && lang().map(String::toLowerCase).equals(aOther.lang().map(String::toLowerCase));
		}

		@Override
		public int hashCode() {
			// The tag is left out, so literals that are equal despite tag case still hash alike.
			return Objects.hash(mLabel, mDatatypeIRI);
		}

		@Override
		public String toString() {
			// A language literal prints its tag and no datatype, as in "Alice"@en; any other
			// prints as "42"^^<datatype IRI>.
			return "\"" + mLabel + "\"" + (mLang != null ? "@" + mLang : "^^<" + mDatatypeIRI + ">");
		}
	}

	static final class StatementImpl implements Statement {
		private final Resource mSubject;
		private final IRI mPredicate;
		private final Value mObject;
		private final Resource mContext;

		StatementImpl(final Resource theSubject, final IRI thePredicate, final Value theObject, final Resource theContext) {
			mSubject = Objects.requireNonNull(theSubject, "subject");
			mPredicate = Objects.requireNonNull(thePredicate, "predicate");
			mObject = Objects.requireNonNull(theObject, "object");
			// Storing DEFAULT_GRAPH in place of null keeps equals and hashCode from ever seeing a
			// null context.
			mContext = theContext == null ? DEFAULT_GRAPH : theContext;
		}

		@Override
		public Resource subject() {
			return mSubject;
		}

		@Override
		public IRI predicate() {
			return mPredicate;
		}

		@Override
		public Value object() {
			return mObject;
		}

		@Override
		public Resource context() {
			return mContext;
		}

		@Override
		public boolean equals(final Object theObj) {
			if (!(theObj instanceof Statement)) {
				return false;
			}
			final Statement aOther = (Statement) theObj;
			return mSubject.equals(aOther.subject()) && mPredicate.equals(aOther.predicate())
			       && mObject.equals(aOther.object()) && mContext.equals(aOther.context());
		}

		@Override
		public int hashCode() {
			return Objects.hash(mSubject, mPredicate, mObject, mContext);
		}

		@Override
		public String toString() {
			return "<< " + term(mSubject) + " " + term(mPredicate) + " " + term(mObject) + " >>"
			       + (isDefaultGraph(mContext) ? "" : " " + term(mContext));
		}
	}

	static final class NamespaceImpl implements Namespace {
		private final String mPrefix;
		private final String mIRI;

		NamespaceImpl(final String thePrefix, final String theIRI) {
			mPrefix = Objects.requireNonNull(thePrefix);
			mIRI = Objects.requireNonNull(theIRI);
		}

		@Override
		public String prefix() {
			return mPrefix;
		}

		@Override
		public String iri() {
			return mIRI;
		}

		@Override
		public boolean equals(final Object theObj) {
			return theObj instanceof Namespace && mPrefix.equals(((Namespace) theObj).prefix()) && mIRI.equals(((Namespace) theObj).iri());
		}

		@Override
		public int hashCode() {
			return Objects.hash(mPrefix, mIRI);
		}

		@Override
		public String toString() {
			return mPrefix + ": <" + mIRI + ">";
		}
	}
}
