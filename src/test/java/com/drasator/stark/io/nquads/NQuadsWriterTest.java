/*
 * Checks that the N-Quads writer prints default-graph statements as triple lines and named-graph
 * statements with a fourth term, whether that term is an IRI or a blank node. Parsing the output
 * back with the N-Triples parser must return exactly the default graph.
 */
package com.drasator.stark.io.nquads;

import static com.drasator.stark.io.RDFTestUtil.parse;
import static com.drasator.stark.io.RDFTestUtil.stmt;
import static com.drasator.stark.io.RDFTestUtil.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFTestUtil;
import com.drasator.stark.io.ntriples.NTParser;
import com.drasator.stark.io.turtle.TurtleParser;
import com.selrobex.common.base.Options;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class NQuadsWriterTest {

	@Test
	void writesTheDefaultGraphAsTriplesAndNamedGraphsAsQuads() throws Exception {
		final Set<Statement> aDefault = parse(new TurtleParser(), RDFTestUtil.TURTLE);
		final Set<Statement> aGraph = new LinkedHashSet<>(aDefault);
		// A quad whose graph is an IRI, then one whose graph is a blank node, then a default-graph
		// statement whose subject is a quoted triple.
		aGraph.add(Values.statement(Values.bnode("bob"), Values.iri("http://e/p"), Values.literal("v", "fr"), Values.iri("http://e/g")));
		aGraph.add(Values.statement(Values.iri("http://e/a"), Values.iri("http://e/p"), Values.iri("http://e/b"), Values.bnode("g2")));
		aGraph.add(Values.statement(stmt("http://e/a", "http://e/p", Values.iri("http://e/b")), Values.iri("http://e/q"), Values.literal("1")));

		final String aText = write(new NQuadsWriter.NQuadsWriterFactory(), Options.create(), aGraph, "ex", "http://example.org/");
		final List<String> aLines = aText.lines().toList();

		// The declared ex namespace produces no line; exactly two lines must follow the default
		// graph's triples.
		assertEquals(aDefault.size() + 2, aLines.size(), aText);
		// The last two lines must be the two quads, in insertion order.
		assertEquals(List.of("_:bob <http://e/p> \"v\"@fr <http://e/g> .", "<http://e/a> <http://e/p> <http://e/b> _:g2 ."), aLines.subList(aDefault.size(), aLines.size()));
		// the triples of the default graph read back as N-Triples, which drops the quad lines
		assertEquals(aDefault, parse(new NTParser(), aText));
	}
}
