package com.drasator.stark;

/**
 * An RDF term: an {@link IRI}, a {@link BNode}, a {@link Literal} or an embedded {@link Statement}.
 */
public interface Value {
}
