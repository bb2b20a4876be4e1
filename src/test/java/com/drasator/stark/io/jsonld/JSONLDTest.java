/*
 * Tests the JSON-LD parser and two JSON-LD writers. The parser must read typed and language-tagged
 * literals, blank nodes, named graphs and quoted triples written in @id, and must report the line
 * of a syntax error. Each writer's output is parsed back and must be isomorphic to its input,
 * under small buffers, under every mode, with and without native types, when one writer is reused,
 * and when an empty prefix is declared.
 */
package com.drasator.stark.io.jsonld;

import static com.drasator.stark.io.RDFTestUtil.isomorphic;
import static com.drasator.stark.io.RDFTestUtil.parse;
import static com.drasator.stark.io.RDFTestUtil.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drasator.stark.Datatype;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.RDFTestUtil;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.WriterOptions;
import com.drasator.stark.io.turtle.TurtleParser;
import com.drasator.stark.vocabs.RDF;
import com.selrobex.common.base.Options;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class JSONLDTest {

	private static final String JSONLD = "{\"@context\": {\"ex\": \"http://example.org/\"},\n"
		+ " \"@graph\": [\n"
		+ "  {\"@id\": \"ex:alice\", \"@type\": \"ex:Person\", \"ex:name\": {\"@value\": \"Alice\", \"@language\": \"en\"}, \"ex:age\": 42,\n"
		+ "   \"ex:born\": {\"@value\": \"1990-01-02\", \"@type\": \"http://www.w3.org/2001/XMLSchema#date\"}, \"ex:knows\": {\"@id\": \"_:bob\"}},\n"
		+ "  {\"@id\": \"_:bob\", \"ex:name\": \"Bob\"},\n"
		+ "  {\"@id\": \"ex:g\", \"@graph\": [{\"@id\": \"ex:alice\", \"ex:in\": true}]}\n"
		+ " ]}";

	/**
	 * The shared Turtle sample plus three non-canonical literals ("007" in a named graph, "+5",
	 * "+1.5E0"), kept in insertion order so writers receive a fixed sequence.
	 */
	private static Set<Statement> graph() throws Exception {
		final Set<Statement> aGraph = new LinkedHashSet<>(parse(new TurtleParser(), RDFTestUtil.TURTLE));
		aGraph.add(Values.statement(Values.iri("http://e/a"), Values.iri("http://e/p"), Values.literal("007", Datatype.INTEGER), Values.iri("http://e/g")));
		aGraph.add(Values.statement(Values.iri("http://e/a"), Values.iri("http://e/p"), Values.literal("+5", Datatype.INTEGER)));
		aGraph.add(Values.statement(Values.iri("http://e/a"), Values.iri("http://e/p"), Values.literal("+1.5E0", Datatype.DOUBLE)));
		return aGraph;
	}

	@Test
	void parsesNodesLiteralsBlankNodesAndNamedGraphs() throws Exception {
		final Set<Statement> aGraph = parse(new JSONLDParser(), JSONLD);

		// Only default-graph statements are compared. The blank node is labelled _:bob in the
		// JSON-LD text and _:b in the Turtle, so the check uses isomorphic rather than equality.
		assertTrue(isomorphic(parse(new TurtleParser(), "@prefix ex: <http://example.org/> .\n"
			+ "ex:alice a ex:Person ; ex:name \"Alice\"@en ; ex:age 42 ; ex:born \"1990-01-02\"^^<http://www.w3.org/2001/XMLSchema#date> ; ex:knows _:b .\n"
			+ "_:b ex:name \"Bob\" ."), aGraph.stream().filter(s -> Values.isDefaultGraph(s.context())).toList()), aGraph.toString());
		assertTrue(aGraph.contains(Values.statement(Values.iri("http://example.org/alice"), Values.iri("http://example.org/in"), Values.literal("true", Datatype.BOOLEAN), Values.iri("http://example.org/g"))));

		// The @id text is read as a quoted triple with "a" expanded to rdf:type, and the exact
		// equality means the label _:b1 is kept as written.
		assertEquals(Set.of(Values.statement(Values.statement(Values.iri("http://e/a"), RDF.TYPE, Values.bnode("b1")), Values.iri("http://e/q"), Values.literal("x"))),
		             parse(new JSONLDParser(), "{\"@id\": \"<< <http://e/a> a _:b1 >>\", \"http://e/q\": \"x\"}"));
		// Prefixed names inside the quoted triple are expanded through the document's @context.
		assertEquals(Set.of(Values.statement(Values.statement(Values.iri("http://e/a"), Values.iri("http://e/p"), Values.iri("http://v/b")), Values.iri("http://e/q"), Values.literal("x"))),
		             parse(new JSONLDParser(), "{\"@context\": {\"ex\": \"http://e/\", \"v\": \"http://v/\"}, \"@id\": \"<< ex:a ex:p v:b >>\", \"ex:q\": \"x\"}"));
		assertEquals(2, assertThrows(InvalidRDF.class, () -> parse(new JSONLDParser(), "{\"@id\": \n \"ex:a\" \"x\"}")).getLine());
	}

	@Test
	void streamingWriterOutputParsesBackToTheSameStatements() throws Exception {
		final Set<Statement> aGraph = graph();
		// A buffer size of 2 runs the streaming writer with a very small buffer. The canonical
		// integer 42 must come out as a JSON number, while "+5" and "+1.5E0" keep their lexical
		// form as typed strings, which lets them parse back unchanged.
		final String aText = write(new StreamingJSONLDWriter.StreamingJSONLDWriterFactory(), Options.create().set(WriterOptions.BUFFER_SIZE, 2), aGraph, "ex", "http://example.org/");

		assertTrue(aText.contains("\"ex:age\":{\"@value\":42}"), aText);
		assertTrue(aText.contains("{\"@value\":\"+5\",\"@type\":\"http://www.w3.org/2001/XMLSchema#integer\"}"), aText);
		assertTrue(aText.contains("{\"@value\":\"+1.5E0\",\"@type\":\"http://www.w3.org/2001/XMLSchema#double\"}"), aText);
		assertTrue(isomorphic(aGraph, parse(new JSONLDParser(), aText)), aText);
	}

	@Test
	void jsonldWriterOutputParsesBackToTheSameStatementsInEveryMode() throws Exception {
		final Set<Statement> aGraph = graph();
		for (JSONLDMode aMode : JSONLDMode.values()) {
			// Native types are off so every literal keeps its lexical form; only COMPACT mode
			// shortens IRIs with the ex prefix, which is why "ex:alice" appears only there.
			final String aText = write(new JSONLDWriter.JSONLDWriterFactory(), Options.create().set(JSONLDOptions.JSONLD_MODE, aMode).set(JSONLDOptions.USE_NATIVE_TYPES, false), aGraph, "ex", "http://example.org/");

			assertEquals(aMode == JSONLDMode.COMPACT, aText.contains("\"ex:alice\""), aText);
			assertTrue(isomorphic(aGraph, parse(new JSONLDParser(), aText)), aMode + ": " + aText);
		}
	}

	@Test
	void jsonldWriterAppliesNativeTypes() throws Exception {
		final Set<Statement> aGraph = parse(new TurtleParser(), "<http://e/s> <http://e/age> 42 .");
		for (boolean isNative : new boolean[] { true, false }) {
			final String aText = write(new JSONLDWriter.JSONLDWriterFactory(), Options.create().set(JSONLDOptions.USE_NATIVE_TYPES, isNative), aGraph);

			// With native types the integer is written as a JSON number; without them it is
			// written as a quoted string.
			assertEquals(isNative, aText.contains("\"@value\":42"), aText);
			assertEquals(!isNative, aText.contains("\"@value\":\"42\""), aText);
		}
	}

	@Test
	void jsonldWriterStartsAfreshForASecondDocument() throws Exception {
		final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		final RDFWriter aWriter = new JSONLDWriter.JSONLDWriterFactory().create(aOut, Options.create());
		write(aWriter, graph());
		// The buffer is cleared between documents, so the second write must produce a complete
		// document on its own, carrying nothing over from the first.
		aOut.reset();
		final Set<Statement> aSecond = parse(new TurtleParser(), "<http://e/a> <http://e/p> \"x\"@de .");
		write(aWriter, aSecond);

		assertEquals(aSecond, parse(new JSONLDParser(), aOut.toString(StandardCharsets.UTF_8)));
	}

	@Test
	void anEmptyPrefixBecomesTheVocabularyAndIdsStayAbsolute() throws Exception {
		final Set<Statement> aGraph = parse(new TurtleParser(), "@prefix : <http://e/> .\n:a a :T ; :p :b .");
		final String aStreamed = write(new StreamingJSONLDWriter.StreamingJSONLDWriterFactory(), Options.create(), aGraph, "", "http://e/");
		final String aCompacted = write(new JSONLDWriter.JSONLDWriterFactory(), Options.create().set(JSONLDOptions.JSONLD_MODE, JSONLDMode.COMPACT), aGraph, "", "http://e/");

		for (String aText : new String[] { aStreamed, aCompacted }) {
			// The empty prefix must become @vocab, node ids must stay absolute IRIs, and
			// properties must be written relative to the vocabulary, such as "p".
			assertTrue(aText.contains("\"@vocab\":\"http://e/\"") && aText.contains("\"@id\":\"http://e/a\"") && aText.contains("\"p\":"), aText);
			assertEquals(aGraph, parse(new JSONLDParser(), aText));
		}
	}
}
