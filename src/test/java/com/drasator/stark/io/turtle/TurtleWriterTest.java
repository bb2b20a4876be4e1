/*
 * Round-trip tests for TurtleWriter and PrettyTurtleWriter. A graph is parsed, written through a
 * writer factory with given Options, checked for exact text fragments, and then parsed back.
 * Output of the plain writer must equal the source set. Pretty output is compared with isomorphic,
 * because a blank node written as [ ] reads back under a new label. Other tests cover canonical
 * numbers under PRETTY_PRINT, escaping and prefixing rules, and one pretty writer reused for two
 * documents.
 */
package com.drasator.stark.io.turtle;

import static com.drasator.stark.io.RDFTestUtil.isomorphic;
import static com.drasator.stark.io.RDFTestUtil.parse;
import static com.drasator.stark.io.RDFTestUtil.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drasator.stark.Namespace;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFTestUtil;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.WriterOptions;
import com.drasator.stark.vocabs.RDF;
import com.selrobex.common.base.Options;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TurtleWriterTest {

	/**
	 * Appended to the shared fixture, so that both writers must handle an embedded triple as a
	 * subject.
	 */
	private static final String EMBEDDED = "@prefix ex: <http://example.org/> .\n<< ex:alice ex:knows _:bob >> ex:since 2001 .\n";

	@Test
	void turtleWriterOutputParsesBackToTheSameStatements() throws Exception {
		final Set<Statement> aGraph = parse(new TurtleParser(), RDFTestUtil.TURTLE + EMBEDDED);
		// The prefix comes through WriterOptions.NAMESPACES here, not through the extra arguments
		// of write, and it is declared at the very start of the output.
		final String aText = write(new TurtleWriter.TurtleWriterFactory(), Options.create().set(WriterOptions.NAMESPACES, List.of(Namespace.of("ex", "http://example.org/"))), aGraph);

		assertTrue(aText.startsWith("@prefix ex: <http://example.org/> ."), aText);
		// Statements on one subject are grouped: rdf:type is written as a, predicates are
		// separated by " ;" and a three-space indent, and objects share a predicate with " , ".
		assertTrue(aText.contains("ex:alice a ex:Person ;\n   ex:name \"Alice\"@en , \"Alicia\"@es ;"), aText);
		// Exact equality holds only if the plain writer keeps blank node labels.
		assertEquals(aGraph, parse(new TurtleParser(), aText));
	}

	@Test
	void prettyTurtleWriterOutputParsesBackToTheSameStatements() throws Exception {
		final Set<Statement> aGraph = parse(new TurtleParser(), RDFTestUtil.TURTLE + EMBEDDED);
		final String aText = write(new PrettyTurtleWriter.PrettyTurtleWriterFactory(), Options.create(), aGraph, "ex", "http://example.org/");

		// The list comes out in ( ) form. Without PRETTY_PRINT the decimal stays in its quoted
		// typed form.
		assertTrue(aText.contains("ex:tags ( \"x\" \"2.5\"^^<http://www.w3.org/2001/XMLSchema#decimal> )"), aText);
		// The blank node with the note is written as a top-level [ ] block with a four-space
		// indent, and its two-line label is written in triple quotes.
		assertTrue(aText.contains("[\n    ex:note \"\"\"two\nlines\"\"\"\n] ."), aText);
		assertTrue(isomorphic(aGraph, parse(new TurtleParser(), aText)), aText);
	}

	@Test
	void prettyTurtleWriterLabelsBlankNodesOfEmbeddedObjectsAndWritesAnUnreferencedListAsAStatement() throws Exception {
		// Blank nodes b and c also occur inside embedded triples, c two levels deep. The check
		// expects each of them as a labelled subject line, not as an inline [ ] block.
		final Statement aEmbedded = Values.statement(Values.bnode("b"), Values.iri("http://e/r"), Values.iri("http://e/t"));
		final String aText = write(new PrettyTurtleWriter.PrettyTurtleWriterFactory(), Options.create(),
		                           List.of(Values.statement(Values.bnode("b"), Values.iri("http://e/p"), Values.iri("http://e/o")),
		                                   Values.statement(Values.iri("http://e/s"), Values.iri("http://e/q"), aEmbedded),
		                                   Values.statement(Values.bnode("c"), Values.iri("http://e/p"), Values.iri("http://e/o")),
		                                   Values.statement(Values.iri("http://e/s"), Values.iri("http://e/q"), Values.statement(Values.statement(Values.bnode("c"), Values.iri("http://e/r"), Values.iri("http://e/t")), Values.iri("http://e/u"), Values.iri("http://e/v")))));
		assertTrue(aText.contains("_:b <http://e/p> <http://e/o> .") && aText.contains("_:c <http://e/p> <http://e/o> ."), aText);

		// The list head _:h is never used as an object. Its rdf:first and rdf:rest must still be
		// written, in a form that reads back isomorphic.
		final Set<Statement> aList = parse(new TurtleParser(), "_:h <" + RDF.FIRST + "> 1 ; <" + RDF.REST + "> ( 2 ) .");
		final String aListText = write(new PrettyTurtleWriter.PrettyTurtleWriterFactory(), Options.create(), aList);
		assertTrue(isomorphic(aList, parse(new TurtleParser(), aListText)), aListText);
	}

	@Test
	void prettyPrintWritesCanonicalNumbersAndBooleansThatReadBackAsTheirDatatype() throws Exception {
		// Non-canonical lexical forms, plus two labels with no short Turtle form: INF and the
		// non-numeric abc.
		final Set<Statement> aGraph = parse(new TurtleParser(), "@prefix x: <http://www.w3.org/2001/XMLSchema#> .\n"
			+ "<http://e/a> <http://e/p> \"+05\"^^x:integer , \"01.50\"^^x:decimal , \"1500e0\"^^x:double , \"0.001\"^^x:double , \"1\"^^x:boolean , \"INF\"^^x:double , \"abc\"^^x:integer , 7 .");
		// With PRETTY_PRINT on, +05 becomes 5, 01.50 becomes 1.5, 1500e0 becomes 1.5E3, 0.001
		// becomes 1.0E-3 and "1" becomes true. INF and abc keep their quoted typed form.
		final String aText = write(new TurtleWriter.TurtleWriterFactory(), Options.create().set(WriterOptions.PRETTY_PRINT, true), aGraph);

		assertTrue(aText.contains("<http://e/a> <http://e/p> 5 , 1.5 , 1.5E3 , 1.0E-3 , true , \"INF\"^^<http://www.w3.org/2001/XMLSchema#double> , "
		                          + "\"abc\"^^<http://www.w3.org/2001/XMLSchema#integer> , 7 ."), aText);
		// The text reads back with canonical labels, so it is compared with a graph built from
		// those labels, not with the original set.
		assertEquals(parse(new TurtleParser(), "@prefix x: <http://www.w3.org/2001/XMLSchema#> .\n"
			+ "<http://e/a> <http://e/p> \"5\"^^x:integer , \"1.5\"^^x:decimal , \"1.5E3\"^^x:double , \"1.0E-3\"^^x:double , \"true\"^^x:boolean , \"INF\"^^x:double , \"abc\"^^x:integer , 7 ."),
		             parse(new TurtleParser(), aText));
	}

	@Test
	void writersEscapeWhatTheirLabelsAndIRIsHoldAndPrefixOnlyValidLocalNames() throws Exception {
		// The input has an IRI ending in a dot, escaped quote and backslash, a long string ending
		// in a quote, an escaped space inside an IRI, a local name starting with a digit, and an
		// empty local name.
		final String aDoc = "@prefix ex: <http://e/> .\n<http://e/a.> ex:p \"q\\\"uote \\\\ back\\u00e9\" , \"\"\"ends with \\\"\"\"\" , <http://e/sp\\u0020ace> , ex:1x , ex: .";
		final Set<Statement> aGraph = parse(new TurtleParser(), aDoc);
		final String aText = write(new TurtleWriter.TurtleWriterFactory(), Options.create(), aGraph, "ex", "http://e/");

		assertTrue(aText.contains("<http://e/a.> ex:p \"q\\\"uote \\\\ back\u00e9\" , \"ends with \\\"\" , <http://e/sp\\u0020ace> , ex:1x , ex: ."), aText);
		assertEquals(aGraph, parse(new TurtleParser(), aText));
	}

	@Test
	void prettyWriterStartsAfreshForASecondDocument() throws Exception {
		final Set<Statement> aFirst = parse(new TurtleParser(), "<http://e/a> <http://e/p> 1, 2, 3 .");
		final Set<Statement> aSecond = parse(new TurtleParser(), "_:x <http://e/p> 3 . <http://e/b> <http://e/q> _:x .");
		final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		// One writer object is used for two documents, and the stream is reset between them, so
		// aText holds only the second document.
		final RDFWriter aWriter = new PrettyTurtleWriter.PrettyTurtleWriterFactory().create(aOut, Options.create().set(WriterOptions.BUFFER_SIZE, 2));
		write(aWriter, aFirst);
		aOut.reset();
		write(aWriter, aSecond);

		final String aText = aOut.toString(StandardCharsets.UTF_8);
		// _:x of the second document is used once as an object, so it is written inline as a [ ]
		// block under the b statement. This is the form expected from a writer with no earlier
		// document.
		assertTrue(aText.contains("<http://e/b> <http://e/q> [\n    <http://e/p> \"3\"^^<http://www.w3.org/2001/XMLSchema#integer>\n] ."), aText);
	}
}
