/*
 * Shared helpers for parser and writer tests. Text is parsed into a statement set through a
 * graph-building handler. A collection is written through a writer after declaring prefix and IRI
 * pairs. Two graphs are compared up to blank-node relabelling by a backtracking search, which
 * pairs each statement of the first graph with one of the second while growing a blank-node map
 * that must stay one-to-one. Quoted statements are matched term by term, recursively.
 */
package com.drasator.stark.io;

import com.drasator.stark.BNode;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.selrobex.common.base.Options;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parsing, writing and comparing graphs for the tests of the parsers and writers.
 */
public final class RDFTestUtil {

	/**
	 * A document with several statements, a prefix, blank nodes, a list, a language-tagged and
	 * typed literals.
	 */
	public static final String TURTLE = String.join("\n",
		"@prefix ex: <http://example.org/> .",
		"ex:alice a ex:Person ;",
		"  ex:name \"Alice\"@en , \"Alicia\"@es ;",
		"  ex:age 42 ;",
		"  ex:born \"1990-01-02\"^^<http://www.w3.org/2001/XMLSchema#date> ;",
		"  ex:knows _:bob .",
		"_:bob ex:name \"Bob \\\"B\\\"\\tSmith\" ; ex:tags ( \"x\" 2.5 ) .",
		"[] ex:note \"\"\"two",
		"lines\"\"\" .",
		"");

	private RDFTestUtil() {
	}

	/**
	 * The text is encoded as UTF-8, and the result is whatever set the graph builder collected.
	 */
	public static Set<Statement> parse(final RDFParser theParser, final String theText, final Options theOptions) throws IOException {
		final RDFHandlers.GraphBuilder aGraph = RDFHandlers.toGraph();
		theParser.parse(new ByteArrayInputStream(theText.getBytes(StandardCharsets.UTF_8)), aGraph, theOptions);
		return aGraph.graph();
	}

	public static Set<Statement> parse(final RDFParser theParser, final String theText) throws IOException {
		return parse(theParser, theText, Options.create());
	}

	/**
	 * Writes the statements as one document, with the given namespaces first.
	 */
	public static String write(final RDFWriterFactory theFactory, final Options theOptions, final Collection<Statement> theGraph, final String... thePrefixIRIs) {
		// The writer targets an in-memory buffer, which is decoded as UTF-8 once end() has run.
		final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		final RDFWriter aWriter = theFactory.create(aOut, theOptions);
		write(aWriter, theGraph, thePrefixIRIs);
		return aOut.toString(StandardCharsets.UTF_8);
	}

	public static void write(final RDFWriter theWriter, final Collection<Statement> theGraph, final String... thePrefixIRIs) {
		theWriter.start();
		for (int i = 0; i < thePrefixIRIs.length; i += 2) {
			theWriter.namespace(thePrefixIRIs[i], thePrefixIRIs[i + 1]);
		}
		// Statements are written in the collection's iteration order.
		theGraph.forEach(theWriter::handle);
		theWriter.end();
	}

	/**
	 * Whether the graphs are the same up to the labels of their blank nodes.
	 */
	public static boolean isomorphic(final Collection<Statement> theFirst, final Collection<Statement> theSecond) {
		final Set<Statement> aFirst = new HashSet<>(theFirst);
		final Set<Statement> aSecond = new HashSet<>(theSecond);
		// Duplicates are dropped first. Because non-blank terms must be equal and the blank-node
		// map is one-to-one, two distinct statements can never match the same candidate, so equal
		// sizes plus a full match make a one-to-one pairing.
		return aFirst.size() == aSecond.size() && match(new ArrayList<>(aFirst), 0, aSecond, new HashMap<>());
	}

	/**
	 * Depth-first search over candidates for the statement at theIndex; the worst case is
	 * exponential in the number of statements, which is acceptable for small test graphs.
	 */
	private static boolean match(final List<Statement> theFirst, final int theIndex, final Set<Statement> theSecond, final Map<Value, Value> theMap) {
		if (theIndex == theFirst.size()) {
			return true;
		}
		final Statement aStmt = theFirst.get(theIndex);
		for (Statement aCandidate : theSecond) {
			// Each candidate works on a copy of the bindings, so a failed branch leaves the
			// caller's map untouched for the next candidate.
			final Map<Value, Value> aMap = new HashMap<>(theMap);
			// The context also goes through bind, so named graphs labelled by blank nodes are
			// matched by mapping too.
			if (bind(aStmt.subject(), aCandidate.subject(), aMap) && aStmt.predicate().equals(aCandidate.predicate())
			    && bind(aStmt.object(), aCandidate.object(), aMap) && bind(aStmt.context(), aCandidate.context(), aMap)
			    && match(theFirst, theIndex + 1, theSecond, aMap)) {
				return true;
			}
		}
		return false;
	}

	private static boolean bind(final Value theFirst, final Value theSecond, final Map<Value, Value> theMap) {
		// Quoted statements match when their subject, predicate and object match; a quoted
		// statement has no context to compare.
		if (theFirst instanceof Statement && theSecond instanceof Statement) {
			final Statement a = (Statement) theFirst, b = (Statement) theSecond;
			return bind(a.subject(), b.subject(), theMap) && a.predicate().equals(b.predicate()) && bind(a.object(), b.object(), theMap);
		}
		// Terms that are not both blank nodes must be equal, so a blank node never matches an IRI
		// or a literal.
		if (!(theFirst instanceof BNode) || !(theSecond instanceof BNode)) {
			return theFirst.equals(theSecond);
		}
		final Value aBound = theMap.get(theFirst);
		if (aBound != null) {
			return aBound.equals(theSecond);
		}
		// Keeps the map one-to-one: if _:a is already bound to _:x, then _:b cannot also bind to
		// _:x.
		if (theMap.containsValue(theSecond)) {
			return false;
		}
		theMap.put(theFirst, theSecond);
		return true;
	}

	/**
	 * Builds a statement whose subject and predicate are IRIs made from the given strings.
	 */
	public static Statement stmt(final String theSubject, final String thePredicate, final Value theObject) {
		return Values.statement(Values.iri(theSubject), Values.iri(thePredicate), theObject);
	}
}
