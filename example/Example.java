/*
 * Runs three independent demonstrations in order. First it streams a Turtle snippet through a
 * parser into a JSON-LD writer on standard output. Next it writes three quads through a native
 * storage kernel in a committed transaction, then reads them back and counts them under a later
 * transaction. Last it prints one parameter entry.
 */
import com.drasator.http.docs.swagger.Parameters;
import com.drasator.stark.io.jsonld.StreamingJSONLDWriter;
import com.drasator.stark.io.turtle.TurtleParser;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.index.NativePipelineWriter;
import com.drasator.starrocks.index.NativeReader;
import com.drasator.starrocks.index.NativeIndex;
import com.drasator.starrocks.index.NativeWriterOptions;
import com.drasator.starrocks.index.TernaryOrder;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.MutableTransactionStore;
import com.selrobex.mvcc.api.Txn;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The library in use: Turtle to JSON-LD, quads through the storage kernel, one OpenAPI parameter.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		// 1. Parse a few lines of Turtle and write them as JSON-LD.
		String aTurtle = "@prefix ex: <http://example.org/> .\n"
		                 + "ex:alice a ex:Person ; ex:name \"Alice\"@en ; ex:knows [ ex:age 42 ] .\n";
		// The parser drives the writer directly, so JSON-LD is printed while the Turtle is read
		// and nothing is collected in between.
		new TurtleParser().parse(new ByteArrayInputStream(aTurtle.getBytes(StandardCharsets.UTF_8)),
		                         new StreamingJSONLDWriter.StreamingJSONLDWriterFactory().create(System.out, Options.create()));
		// Ends the JSON-LD output's line so the quad lines that follow start on their own lines.
		System.out.println();

		// 2. Open a kernel on a temporary directory, create a database, write quads, read and count them.
		Path aDir = Files.createTempDirectory("kernel");
		// The kernel's data lives in a subdirectory of the fresh temporary directory, so each run
		// starts with no existing database.
		NativeStorageKernel aKernel = NativeStorageKernel.open(
			NativeStorageKernel.newOptions(aDir.resolve(NativeStorageKernel.DATA_DIR_NAME).toString()), new CancellationManager());
		// The finally block disposes of the kernel even if creating, writing or reading throws.
		try {
			MutableTransactionStore aStore = aKernel.getTransactionStore();
			Txn aWriter = aStore.recordNewTxn(1, IsolationLevel.SNAPSHOT_ISOLATION, true);
			NativeDatabase aDb = aKernel.createDatabase("example", aWriter);
			try (NativeWriterOptions aWriterOptions = new NativeWriterOptions();
			     NativePipelineWriter aPipe = aDb.newPipeline(aWriter, false, aWriterOptions)) {
				aPipe.write(Quads.create(1, 2, 3, 0), Quads.create(1, 2, 4, 0), Quads.create(5, 2, 3, 0));
				// Terminating the pipeline inside the block comes before both closing it and
				// committing at 2, so the quads are part of the commit.
				aPipe.terminate();
			}
			aStore.commit(aWriter, 2);

			// The reader is recorded with 3, a number after the commit's 2.
			Txn aReader = aStore.recordNewTxn(3, IsolationLevel.SNAPSHOT_ISOLATION, false);
			NativeIndex<Quad> anIndex = aDb.ternaryIndex(TernaryOrder.SPOC);
			try (NativeReader<Quad> aQuads = anIndex.newReader(aReader)) {
				while (aQuads.hasNext()) {
					System.out.println("quad " + aQuads.next());
				}
			}
			// The size is taken under the same reader transaction as the iteration above.
			System.out.println("count " + anIndex.size(aReader));
		}
		finally {
			aKernel.dispose();
		}

		// 3. One entry of the OpenAPI parameter map.
		var anEntry = Parameters.PARAMETER_MAP.entrySet().iterator().next();
		// Takes whichever entry the map's iterator yields first, so which parameter prints depends
		// on the map's own ordering.
		System.out.println(anEntry.getKey() + ": in " + anEntry.getValue().getIn() + ", " + anEntry.getValue().getDescription());
	}
}
