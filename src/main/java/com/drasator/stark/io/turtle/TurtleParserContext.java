package com.drasator.stark.io.turtle;

import com.selrobex.common.base.Options;
import com.google.common.collect.Lists;
import com.drasator.stark.Statement;
import com.drasator.stark.io.IOParserContext;
import com.drasator.stark.io.RDFHandler;

import java.io.Reader;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Overrides the {@link TurtleParser} context to keep track of properties of embedded triples
 * as they are being parsed so that other consumers can access them, e.g., to reify statements.
 */
public class TurtleParserContext extends IOParserContext {

    /**
     * Package-private and mutable so the Turtle parser in this package can set it. Starts false.
     */
    boolean parsingEdgeProperties = false;

    /**
     * Collects statements for the consumers described in the class comment. Starts empty.
     */
    List<Statement> edgeProperties = Lists.newArrayList();

    /**
     * Creates a new parser context for the specified parameters.
     *
     * @param theReader The input reader that contains the data to be parsed.
     * @param theHandler The handler to pass parsed statements to.
     * @param theOptions The options for the parser.
     */
    public TurtleParserContext(@Nonnull final Reader theReader, @Nonnull final RDFHandler theHandler, @Nonnull final Options theOptions) {
        super(theReader, theHandler, theOptions);
    }
}
