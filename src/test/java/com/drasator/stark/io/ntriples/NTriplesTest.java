/*
 * Tests the N-Triples reader and writer. NTParser reads text through the shared parse helper, and
 * the result is compared with statements built from stmt and Values. Each input is parsed twice:
 * once with default options, which skip a malformed line, and once with FAIL_ON_INVALID_LINES,
 * where that line raises InvalidRDF. The writer test turns a Turtle graph into N-Triples with
 * NTWriterFactory and parses the text back, so reader and writer are checked against each other.
 */
package com.drasator.stark.io.ntriples;

import static com.drasator.stark.io.RDFTestUtil.parse;
import static com.drasator.stark.io.RDFTestUtil.stmt;
import static com.drasator.stark.io.RDFTestUtil.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drasator.stark.Datatype;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.ParserOptions;
import com.drasator.stark.io.RDFTestUtil;
import com.drasator.stark.io.WriterOptions;
import com.drasator.stark.io.turtle.TurtleParser;
import com.selrobex.common.base.Options;

import java.util.Set;

import org.junit.jupiter.api.Test;

class NTriplesTest {

	private static final String NT = String.join("\n",
		"# a comment",
		"<http://e/a> <http://e/name> \"Al\\\"ice\\u00e9\"@en .",
		"",
		"<http://e/a> <http://e/age> \"42\"^^<http://www.w3.org/2001/XMLSchema#integer> . # trailing",
		"<http://e/a> <http://e/knows> _:b.1 .",
		"_:b.1 <http://e/name> \"Bob\" .",
		"<http://e/a> <http://e/bad> \"x\"^^<http://e/t> extra .",
		"<< <http://e/a> <http://e/knows> _:b.1 >> <http://e/since> \"2001\" .",
		"");

	@Test
	void parsesTriplesAndDropsABadLineUnlessAskedToFail() throws Exception {
		final Set<Statement> aGraph = parse(new NTParser(), NT);

		// The label keeps the decoded quote and é, the blank node keeps its full label "b.1", and
		// the embedded triple becomes a Statement used as a subject.
		assertEquals(Set.of(stmt("http://e/a", "http://e/name", Values.literal("Al\"ice\u00e9", "en")),
		                    stmt("http://e/a", "http://e/age", Values.literal("42", Datatype.INTEGER)),
		                    stmt("http://e/a", "http://e/knows", Values.bnode("b.1")),
		                    Values.statement(Values.bnode("b.1"), Values.iri("http://e/name"), Values.literal("Bob")),
		                    Values.statement(stmt("http://e/a", "http://e/knows", Values.bnode("b.1")), Values.iri("http://e/since"), Values.literal("2001"))),
		             aGraph);

		// With the flag set, parsing stops at the malformed line, and the error reports its
		// number: 7, with comment and blank lines counted.
		final InvalidRDF aError = assertThrows(InvalidRDF.class, () -> parse(new NTParser(), NT, Options.create().set(ParserOptions.FAIL_ON_INVALID_LINES, true)));
		assertEquals(7, aError.getLine());
	}

	@Test
	void invalidLinesAreDropped() throws Exception {
		final String aValid = "<http://e/a> <http://e/p> <http://e/o> .\n";
		// The cases are, in order: a trailing token, a missing dot, the unknown escape \q, a space
		// in an IRI, a subject that is neither IRI nor blank node, a blank node as predicate, an
		// embedded triple with two terms, an unclosed embedded triple, an empty blank node label
		// and an empty language tag.
		for (String aBad : new String[] { "<http://e/a> <http://e/p> <http://e/o> . extra\n", "<http://e/a> <http://e/p> <http://e/o>\n",
		                                  "<http://e/a> <http://e/p> \"x\\q\" .\n", "<http://e/a b> <http://e/p> <http://e/o> .\n",
		                                  "_x <http://e/p> <http://e/o> .\n", "<http://e/a> _:p <http://e/o> .\n",
		                                  "<< <http://e/a> <http://e/p> >> <http://e/p> <http://e/o> .\n", "<< <http://e/a> <http://e/p> <http://e/o>\n",
		                                  "<http://e/a> <http://e/p> _:\n", "<http://e/a> <http://e/p> \"x\"@\n" }) {
			// The valid line follows the bad one, so a lenient parse must keep exactly that one
			// statement. The bad text doubles as the assertion message, so a failure names its
			// case.
			assertEquals(1, parse(new NTParser(), aBad + aValid).size(), aBad);
			assertThrows(InvalidRDF.class, () -> parse(new NTParser(), aBad, Options.create().set(ParserOptions.FAIL_ON_INVALID_LINES, true)), aBad);
		}
	}

	@Test
	void ntWriterOutputParsesBackToTheSameStatements() throws Exception {
		final Set<Statement> aGraph = parse(new TurtleParser(), RDFTestUtil.TURTLE);
		// A prefix is handed to write, yet the checks below expect IRIs spelled out in full, with
		// each line ending in the platform line separator.
		final String aText = write(new NTWriter.NTWriterFactory(), Options.create(), aGraph, "ex", "http://example.org/");

		assertTrue(aText.contains("<http://example.org/alice> <http://example.org/name> \"Alice\"@en ." + System.lineSeparator()), aText);
		// Quotes and tab in the label come out as the escapes \" and \t.
		assertTrue(aText.contains("_:bob <http://example.org/name> \"Bob \\\"B\\\"\\tSmith\" ."), aText);
		// Plain Set equality passes here because the output keeps blank node labels such as _:bob.
		assertEquals(aGraph, parse(new NTParser(), aText));

		// With XSD_STRING_TO_PLAIN_LITERAL off, the plain literal is written with an explicit
		// xsd:string datatype. The expected text holds one line only, for the first statement; the
		// statement whose subject is an embedded triple adds nothing to it.
		final String aTyped = write(new NTWriter.NTWriterFactory(), Options.create().set(WriterOptions.XSD_STRING_TO_PLAIN_LITERAL, false),
		                            Set.of(stmt("http://e/a", "http://e/p", Values.literal("x")), Values.statement(stmt("http://e/a", "http://e/p", Values.literal("x")), Values.iri("http://e/q"), Values.literal("y"))));
		assertEquals("<http://e/a> <http://e/p> \"x\"^^<http://www.w3.org/2001/XMLSchema#string> ." + System.lineSeparator(), aTyped);
	}
}
