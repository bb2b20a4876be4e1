/*
 * Buffers incoming statements and, at end, writes them as grouped Turtle, with nested [ ] blocks
 * for blank nodes and ( ) syntax for collections. If the buffer grows past the configured limit,
 * every buffered statement goes through the streaming superclass writer, and later statements
 * stream directly. Writing makes two passes over the distinct subjects, in the order they first
 * arrived. The first pass covers IRIs, embedded triples and unreferenced blank nodes; the second
 * covers blank nodes still unwritten. mGraph and mWrittenBNodes are shared by the inlining, cycle
 * and list helpers, and inlined nodes are recorded so the second pass skips them.
 */
package com.drasator.stark.io.turtle;

import com.selrobex.common.base.Options;
import com.google.common.collect.Lists;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;
import com.drasator.common.io.block.BlockSpec;
import com.drasator.common.io.block.Bracket;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Statements;
import com.drasator.stark.Value;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandlerException;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriterFactory;
import com.drasator.stark.io.WriterOptions;
import com.drasator.stark.io.WritingFailed;
import com.drasator.stark.vocabs.RDF;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.function.ToIntFunction;

import javax.annotation.Nonnull;

public class PrettyTurtleWriter extends TurtleWriter implements RDFWriter {
    /**
     * The position of a value in a {@link Statement}
     */
    private enum Position {
        SUBJECT,
        OBJECT
    }

    /**
     * The buffered statements
     */
    private Set<Statement> mGraph = new LinkedHashSet<>();

    /**
     * Blank nodes that have been written
     */
    private final Set<Value> mWrittenBNodes = new HashSet<>();

    /**
     * Limit on the size of the buffer
     */
    private final int mLimit;

    /**
     * If we have written too many triples that we need to switch to streaming
     */
    private boolean tooManyTriples;

    public PrettyTurtleWriter(final OutputStream theWriter, final Options theOptions) {
        super(theWriter, theOptions);
        // With a limit of 0, the first statement already makes the size 1 > 0, so every statement
        // is streamed.
        mLimit = theOptions.get(WriterOptions.BUFFER_SIZE);
    }

    @Override
    public void start() {
        super.start();
        // Resets the buffer so statements from an earlier run are not written again.
        mGraph.clear();
        mWrittenBNodes.clear();
        tooManyTriples = false;
    }

    @Override
    public void handle(@Nonnull final Statement theStmt) {
        if (tooManyTriples) {
            super.handle(theStmt);
        } else {
            // A LinkedHashSet drops duplicate statements and keeps arrival order, which decides
            // the order subjects are written in.
            mGraph.add(theStmt);

            // With a limit of 2, the third statement makes the size 3 > 2, so all three go to
            // super.handle in arrival order and the writer stays in streaming mode.
            tooManyTriples = mGraph.size() > mLimit;

            if (tooManyTriples) {
                mGraph.forEach(s -> super.handle(s));

                mGraph.clear();
            }
        }
    }

    @Override
    public void end() {
        writeModel(mGraph);

        // super.end closes any statement left open by streaming, then flushes and clears mStarted
        // so a later start writes prefixes again.
        super.end();

        mGraph.clear();
        mWrittenBNodes.clear();
    }

    /**
     * Comments are discarded, so none appear in the pretty output.
     */
    @Override
    public void comment(@Nonnull final String theComment) {
        // no-op
    }

    @Override
    public void namespace(@Nonnull final String thePrefix, @Nonnull final String theIRI) {
        super.namespace(thePrefix, theIRI);
    }

    @Nonnull
    @Override
    public RDFFormat format() {
        return RDFFormats.PRETTY_TURTLE;
    }

    private void writeModel(@Nonnull final Set<Statement> graph) throws RDFHandlerException {
        try {
            mGraph = graph;
            mWrittenBNodes.clear();

            mWriter.println();

            // First pass: an IRI or embedded-triple subject is always written here, but a blank
            // node only when no statement refers to it (count 0), as a standalone [ ] block.
            mGraph.stream()
                .map(Statement::subject)
                .distinct()
                .forEach(subj -> {
                    try {
                        if (subj instanceof IRI || subj instanceof Statement) {
                            writeSubject(subj, false);
                        } else if (canInline(subj, Position.SUBJECT)) {
                            writeSubject(subj, true);
                        }
                    } catch (IOException e) {
                        // IOException is checked and cannot leave the lambda, so it is wrapped and
                        // rethrown unchecked.
                        throw new WritingFailed(e);
                    }
                });

            // Second pass: blank nodes neither written nor inlined so far, such as one referenced
            // twice, get a _: label; add returns false for nodes already written, so each is
            // written once.
            mGraph.stream()
                .map(Statement::subject)
                .distinct()
                .forEach(subj -> {
                    if (subj instanceof BNode
                    &&  mWrittenBNodes.add(subj)) {
                        try {
                            writeSubject(subj, false);
                        } catch (IOException e) {
                            throw new WritingFailed(e);
                        }
                    }
                });

            mWriter.flush();

            mWrittenBNodes.clear();
        } catch (IOException e) {
            throw new RDFHandlerException(e);
        }
    }

    /**
     * An inlined subject comes out as a bare "[ ... ] ." statement; otherwise the subject, a space
     * and its predicate list follow, and both forms end with a dot and a blank line.
     */
    private void writeSubject(@Nonnull final Resource theSubj, final boolean theInlineBNode) throws IOException {
        if (theInlineBNode) {
            writeInlinedBnode(theSubj, Position.SUBJECT);
        }
        else {
            writeValue(theSubj);
            mWriter.write(" ");
            writeSubjectStatements(theSubj, true);
        }
        mWriter.write(" .");
        mWriter.println();
        mWriter.println();
    }

    private void writeInlinedBnode(@Nonnull final Resource theSubj, @Nonnull final Position thePosition) throws IOException {
        // For an object, list syntax is tried first. When it succeeds, getList has already marked
        // every cell as written. A subject is not written as a list, as a bare collection is no
        // statement.
        if (thePosition == Position.OBJECT && writeList(theSubj)) {
            return;
        }

        mWrittenBNodes.add(theSubj);

        // A blank node that is never a subject, only an object, becomes an empty "[]".
        if (mGraph.stream()
                .anyMatch(Statements.matches(theSubj, null, null))) {
            mWriter.beginBlock(BlockSpec.INDENTED.copy()
                    .marker(Bracket.SQUARE)
                    .indentSize(4)
                    .newLineAfterBegin(true)
                    .newLineBeforeEnd(true)
                    .immutable());

            writeSubjectStatements(theSubj, false);

            mWriter.endBlock();
        } else {
            mWriter.write("[]");
        }
    }

    private void writeSubjectStatements(@Nonnull final Resource theSubj,
                                        final boolean theIndentAfterFirstLine) throws IOException {
        boolean indented = false;

        // Cleared because the field is shared with the superclass and with nested calls for
        // inlined objects.
        mLastWrittenPredicate = null;

        // The comparator moves rdf:type statements first and treats all others as equal. The
        // stream is ordered, so the sort is stable. The rest keep arrival order, and only adjacent
        // statements share a predicate via commas: p1 o1, p2 o2, p1 o3 writes p1 twice.
        Iterator<Statement> iter = mGraph.stream()
            .filter(Statements.matches(theSubj, null, null))
            .sorted((s1, s2) -> s1.predicate().equals(RDF.TYPE)
                                ? s2.predicate().equals(RDF.TYPE)
                                  ? 0
                                  : -1
                                : s2.predicate().equals(RDF.TYPE)
                                  ? 1
                                  : 0
            )
            .iterator();

        while (iter.hasNext()) {
            Statement stmt = iter.next();
            IRI pred = stmt.predicate();

            if (mLastWrittenPredicate != null
                    && mLastWrittenPredicate.equals(pred)) {
                mWriter.write(" , ");
            } else {
                if (mLastWrittenPredicate != null) {
                    mWriter.write(" ;");
                    mWriter.println();

                    // Indent once per subject after the first predicate, not once per predicate
                    if (!indented
                            && theIndentAfterFirstLine) {
                        mWriter.beginBlock(BlockSpec.INDENTED.copy().indentSize(4).immutable());
                        indented = true;
                    }
                }

                if (pred.equals(RDF.TYPE)) {
                    mWriter.write("a");
                } else {
                    writeValue(pred);
                }

                mWriter.write(" ");
            }

            writeObject(stmt.object());

            // Also restores the predicate after a nested writeSubjectStatements for an inlined
            // object has overwritten it.
            mLastWrittenPredicate = pred;
        }

        if (indented) {
            mWriter.endBlock();
        }
    }

    private void writeObject(@Nonnull final Value theObj) throws IOException {
        if (canInline(theObj, Position.OBJECT)) {
            writeInlinedBnode((BNode) theObj, Position.OBJECT);
        }
        else {
            writeValue(theObj);
        }
    }

    /**
     * In subject position, a node may be inlined only when no statement has it as object. In
     * object position it needs exactly one such reference and no blank node reached twice from it.
     * A mention inside an embedded triple, as subject or object, adds Integer.MAX_VALUE instead of 1.
     */
    private boolean canInline(@Nonnull final Value theValue, @Nonnull final Position thePosition) {

        if (!(theValue instanceof BNode)) {
            return false;
        }

        // Example: a blank node that is the object of two statements sums to 2 and is not inlined.
        // One mention inside an embedded triple adds Integer.MAX_VALUE, which always blocks
        // inlining.
        ToIntFunction<Statement> counter = stmt -> (stmt.subject() instanceof Statement && statementContains((Statement) stmt.subject(), theValue))
                || (stmt.object() instanceof Statement && statementContains((Statement) stmt.object(), theValue))
                ? Integer.MAX_VALUE
                : stmt.object().equals(theValue) ? 1 : 0;

        // The sum is taken as long because two such mentions give 2 × (2^31 − 1), which would wrap
        // around as an int.
        long count = mGraph.stream()
                .mapToInt(counter)
                .asLongStream()
                .sum();

        return thePosition == Position.SUBJECT
               ? count == 0
               : count == 1 && ! isCyclic((BNode) theValue);
    }

    /**
     * Recurses into nested embedded triples on both sides; predicates are not checked.
     */
    private boolean statementContains(@Nonnull final Statement theStmt, @Nonnull final Value theValue) {
        return theStmt.subject().equals(theValue)
                || theStmt.object().equals(theValue)
                || (theStmt.subject() instanceof Statement && statementContains((Statement) theStmt.subject(), theValue))
                || (theStmt.object() instanceof Statement && statementContains((Statement) theStmt.object(), theValue));
    }

    /**
     * Walks breadth-first through blank-node objects starting from this node. It returns true as
     * soon as a node is dequeued twice, which covers both a real cycle and two paths to the same
     * node. For example, b1→b2, b1→b3, b2→b4, b3→b4 returns true.
     */
    private boolean isCyclic(@Nonnull final BNode theBNode) {
        BNode bnode = theBNode;
        Queue<Value> queue = Queues.newArrayDeque();
        Set<BNode> visited = Sets.newHashSet();

        queue.add(bnode);

        while (!queue.isEmpty()) {
            bnode = (BNode) queue.remove();
            // The visited set grows each round, so a cycle ends the loop rather than spinning.
            if (!visited.add(bnode)) {
                return true;
            }

            mGraph.stream()
                    .filter(Statements.matches(bnode, null, null))
                    .map(Statement::object)
                    .filter(v -> v instanceof BNode)
                    .forEach(queue::add);
        }

        return false;
    }

    private boolean writeList(@Nonnull final Resource theSubj) throws IOException {
        List<Value> list = getList(theSubj);
        if (list == null) {
            return false;
        }

        // Each element goes through writeObject, so blank-node elements may be inlined too; the
        // output looks like "( x y )", with a space before the closing bracket.
        mWriter.write("( ");
        for (Value value : list) {
            writeObject(value);
            mWriter.write(" ");
        }
        mWriter.write(")");
        return true;
    }

    private List<Value> getList(@Nonnull final Resource theSubj) {
        List<Value> list = Lists.newArrayList();
        Set<Value> visited = Sets.newHashSet();
        // Seeding with rdf:nil ends the walk when a rest points to rdf:nil, without treating nil
        // as a cell.
        visited.add(RDF.NIL);
        Resource subj = theSubj;
        while (visited.add(subj)) {
            subj = addToList(subj, list);
            if (subj == null) {
                return null;
            }
        }
        // Cells are marked written only on success. A failed list marks nothing, so it can still
        // be written as [ ] blocks.
        mWrittenBNodes.addAll(visited);
        return list;
    }

    private Resource addToList(@Nonnull final Resource theSubj,
                               @Nonnull final List<Value> theList) {
        Value first = null;
        Resource rest = null;

        final Iterator<Statement> iter = mGraph.stream()
                .filter(Statements.matches(theSubj, null, null))
                .iterator();

        while (iter.hasNext()) {
            final Statement stmt = iter.next();
            final IRI pred = stmt.predicate();
            final Value obj = stmt.object();

            // A cell qualifies only when its sole statements are one rdf:first and one rdf:rest. A
            // cell that also has rdf:type, or has a second rdf:first, returns null.
            if (pred.equals(RDF.FIRST) && first == null) {
                first = obj;
            } else if (pred.equals(RDF.REST)
                    && rest == null
                    && (obj.equals(RDF.NIL) || canInline(obj, Position.OBJECT))) {
                rest = (Resource) stmt.object();
            } else {
                return null;
            }
        }

        // A cell lacking either link does not form a list.
        if (first == null || rest == null) {
            return null;
        }

        theList.add(first);
        return rest;
    }

    public static final class PrettyTurtleWriterFactory implements RDFWriterFactory {
        @Nonnull
        @Override
        public RDFFormat format() {
            return RDFFormats.PRETTY_TURTLE;
        }

        @Nonnull
        @Override
        public RDFWriter create(@Nonnull final OutputStream theStream, @Nonnull final Options theOptions) {
            // Each call returns a new writer, so buffers and written-node sets are never shared
            // between streams.
            return new PrettyTurtleWriter(theStream, theOptions);
        }
    }
}
