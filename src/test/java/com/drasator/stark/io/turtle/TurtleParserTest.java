/*
 * Tests TurtleParser on short documents. Each document is read with the shared parse helper and
 * the resulting set is checked for specific statements. The tests cover prefixes, rdf:type, lists,
 * blank nodes, embedded triples and annotations, escapes in strings, local names and IRIs,
 * relative IRI resolution, and syntax errors that raise InvalidRDF carrying their line. The
 * private only helper picks the statement for a predicate that occurs once.
 */
package com.drasator.stark.io.turtle;

import static com.drasator.stark.io.RDFTestUtil.parse;
import static com.drasator.stark.io.RDFTestUtil.stmt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Statements;
import com.drasator.stark.Values;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.RDFTestUtil;
import com.drasator.stark.vocabs.RDF;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class TurtleParserTest {

	private static final String EX = "http://example.org/";

	@Test
	void parsesPrefixesTypesListsBlankNodesAndEmbeddedTriples() throws Exception {
		// The shared fixture plus one line with an embedded triple yields 14 statements in all,
		// list cells included.
		final Set<Statement> aGraph = parse(new TurtleParser(), RDFTestUtil.TURTLE + "<< ex:alice ex:knows _:bob >> ex:since 2001 .\n");

		assertEquals(14, aGraph.size());
		assertTrue(aGraph.contains(stmt(EX + "alice", RDF.TYPE.toString(), Values.iri(EX + "Person"))));
		assertTrue(aGraph.contains(stmt(EX + "alice", EX + "name", Values.literal("Alicia", "es"))));
		assertTrue(aGraph.contains(stmt(EX + "alice", EX + "age", Values.literal("42", Datatype.INTEGER))));
		assertTrue(aGraph.contains(stmt(EX + "alice", EX + "knows", Values.bnode("bob"))));
		// The born literal keeps its label as written, and its datatype is reported as
		// Datatype.OTHER.
		final Literal aBorn = (Literal) only(aGraph, EX + "born").object();
		assertEquals("1990-01-02", aBorn.label());
		assertEquals(Datatype.OTHER, aBorn.datatype());
		// The blank node of the fixture keeps its label bob. Its name has the escaped quotes and
		// tab decoded.
		assertEquals("Bob \"B\"\tSmith", ((Literal) aGraph.stream().filter(Statements.matches(Values.bnode("bob"), Values.iri(EX + "name"), null)).findFirst().get().object()).label());
		// The note label holds a real newline, and its subject is a blank node, not a labelled
		// resource.
		assertEquals("two\nlines", ((Literal) only(aGraph, EX + "note").object()).label());
		assertTrue(only(aGraph, EX + "note").subject() instanceof BNode);

		// the list ( "x" 2.5 ): two cells ending in rdf:nil
		final BNode aHead = (BNode) only(aGraph, EX + "tags").object();
		assertTrue(aGraph.contains(Values.statement(aHead, RDF.FIRST, Values.literal("x"))));
		// The second cell is reached by following rdf:rest from the head. The number 2.5 reads as
		// an xsd:decimal with label "2.5".
		final BNode aSecond = (BNode) aGraph.stream().filter(Statements.matches(aHead, RDF.REST, null)).findFirst().get().object();
		assertTrue(aGraph.contains(Values.statement(aSecond, RDF.FIRST, Values.literal("2.5", Datatype.DECIMAL))));
		assertTrue(aGraph.contains(Values.statement(aSecond, RDF.REST, RDF.NIL)));

		// The whole triple alice knows bob is the subject of the ex:since statement.
		final Statement aEmbedded = only(aGraph, EX + "since");
		assertEquals(stmt(EX + "alice", EX + "knows", Values.bnode("bob")), aEmbedded.subject());
	}

	/**
	 * Returns the first statement with the given predicate in the set's stream order, so it suits
	 * only predicates that occur once. If none matches, get(0) throws IndexOutOfBoundsException.
	 */
	private static Statement only(final Set<Statement> theGraph, final String thePredicate) {
		final IRI aPredicate = Values.iri(thePredicate);
		return theGraph.stream().filter(s -> s.predicate().equals(aPredicate)).collect(Collectors.toList()).get(0);
	}
	@Test
	void syntaxErrorsGiveInvalidRDFWithTheirLine() {
		final TurtleParser aParser = new TurtleParser();
		final InvalidRDF aError = assertThrows(InvalidRDF.class, () -> parse(aParser, "@prefix ex: <http://e/> .\nex:a ex:b ex:c .\n# note\nex:a ex:b .\n"));
		assertEquals(4, aError.getLine());
		// No prefix is declared, and the message names the unknown prefix in quotes.
		assertTrue(assertThrows(InvalidRDF.class, () -> parse(aParser, "ex:a ex:b ex:c .")).getMessage().contains("'ex'"));
		assertThrows(InvalidRDF.class, () -> parse(aParser, "<http://e/a> <http://e/b> \"open ."));
		assertThrows(InvalidRDF.class, () -> parse(aParser, "<http://e/a> <http://e/b> \"bad \\q escape\" ."));
		// An annotation block nested inside another annotation block is rejected.
		assertThrows(InvalidRDF.class, () -> parse(aParser, "@prefix ex: <http://e/> .\nex:a ex:p { ex:q { ex:r ex:s } ex:t } ex:b ."));
		// Each name goes in object position after ex has been declared. The cases are a percent
		// sign with one hex digit, the escape \q in a local name, a prefix ending in a dot, \n
		// inside an IRI, a space inside an IRI, and an exponent with no digits.
		for (String aBadName : new String[] { "ex:a%2", "ex:a\\q", "ex.:a", "<http://e/a\\n>", "<http://e/a b>", "1e" }) {
			assertThrows(InvalidRDF.class, () -> parse(aParser, "@prefix ex: <http://e/> .\nex:s ex:p " + aBadName + " ."), aBadName);
		}
	}

	@Test
	void booleansEndAStatementWithTheirDot() throws Exception {
		// In "true." the dot right after the boolean must end the statement and not be read as
		// part of the token.
		assertEquals(Set.of(stmt("http://e/a", "http://e/b", Values.literal("true", Datatype.BOOLEAN)), stmt("http://e/a", "http://e/c", Values.literal("false", Datatype.BOOLEAN))),
		             parse(new TurtleParser(), "@prefix ex: <http://e/> .\nex:a ex:b true. ex:a ex:c false."));
	}

	@Test
	void emptyBracketsWithSpaceInsideAreABlankNode() throws Exception {
		// Each of [ ] and [ with a newline inside ] makes its own fresh blank node, so the set
		// holds two statements.
		final Set<Statement> aGraph = parse(new TurtleParser(), "<http://e/a> <http://e/p> [ ] , [\n] .");
		assertEquals(2, aGraph.size());
		assertTrue(aGraph.stream().allMatch(s -> s.object() instanceof BNode), aGraph.toString());
	}

	@Test
	void localNamesAndIRIsDecodeTheirEscapes() throws Exception {
		assertEquals(Set.of(stmt("http://e/a,b", "http://e/p%41", Values.iri("http://e/\u00e9x"))),
		             parse(new TurtleParser(), "@prefix ex: <http://e/> .\nex:a\\,b ex:p%41 <http://e/\\u00e9x> ."));
	}

	@Test
	void edgePropertiesAnnotateTheirStatementWithoutAssertingIt() throws Exception {
		// Only the annotation is asserted: its subject is the base triple a p b, which does not
		// appear in the set on its own.
		final Set<Statement> aGraph = parse(new TurtleParser(), "@prefix ex: <http://e/> .\nex:a ex:p { ex:q 1 } ex:b .");
		final Statement aBase = stmt("http://e/a", "http://e/p", Values.iri("http://e/b"));
		assertEquals(Set.of(Values.statement(aBase, Values.iri("http://e/q"), Values.literal("1", Datatype.INTEGER))), aGraph);
	}

	@Test
	void relativeIRIsResolveAgainstTheBase() throws Exception {
		final Set<Statement> aGraph = parse(new TurtleParser(), "\uFEFF@base <http://e.org/a/b/c?x> .\nBASE <d/e>\n<../f> <#g> <?q> .\n<> <g;h/./i/../j> <//other/k> .");
		assertEquals(Set.of(stmt("http://e.org/a/b/f", "http://e.org/a/b/d/e#g", Values.iri("http://e.org/a/b/d/e?q")),
		                    stmt("http://e.org/a/b/d/e", "http://e.org/a/b/d/g;h/j", Values.iri("http://other/k"))), aGraph);
	}
}
