package com.drasator.stark.io;

import com.drasator.stark.Namespace;
import com.drasator.stark.Statement;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class RDFHandlers {

	private RDFHandlers() {
	}

	/**
	 * A handler that collects the statements and namespaces it is given.
	 */
	public static GraphBuilder toGraph() {
		return new GraphBuilder();
	}

	public static final class GraphBuilder extends AbstractRDFHandler {

		/**
		 * The LinkedHashSet drops duplicate statements and keeps first-arrival order.
		 */
		private final Set<Statement> mGraph = new LinkedHashSet<>();

		private final Map<String, String> mNamespaces = new LinkedHashMap<>();

		/**
		 * A later binding of a prefix replaces an earlier one.
		 */
		@Override
		public void namespace(final String thePrefix, final String theIRI) {
			mNamespaces.put(thePrefix, theIRI);
		}

		@Override
		public void handle(final Statement theStatement) {
			mGraph.add(theStatement);
		}

		/**
		 * The distinct statements, in the order they first came.
		 */
		public Set<Statement> graph() {
			// The live set, not a copy; changes made through it show in the builder.
			return mGraph;
		}

		public Iterable<Namespace> namespaces() {
			// A new list on each call. A rebound prefix keeps its first position but takes its
			// last IRI.
			return mNamespaces.entrySet().stream().map(e -> Namespace.of(e.getKey(), e.getValue())).collect(Collectors.toList());
		}
	}
}
