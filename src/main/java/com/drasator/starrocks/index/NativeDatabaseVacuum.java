/*
 * Runs as a ForkJoinTask with no result value. Ternary indices are flushed and compacted one after
 * another in this task, then one VacuumTask per binary, unary and context index is created and run
 * through invokeAll, which returns once all of them have finished.
 */
package com.drasator.starrocks.index;

import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.Quad;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ForkJoinTask;

/**
 * Optionally flushes and compacts the ternary indices, then vacuums all counting indices in parallel.
 */
public class NativeDatabaseVacuum extends ForkJoinTask<Void> {

    private final NativeDatabase database;
    private final boolean vacuumTernary;

    public NativeDatabaseVacuum(NativeDatabase theDatabase, boolean vacuumTernary) {
        this.database = theDatabase;
        this.vacuumTernary = vacuumTernary;
    }

    @Override
    protected boolean exec() {
        if (vacuumTernary) {
            // Compaction is requested with wait false, so it may still be running when vacuuming
            // starts.
            Set<TernaryOrder> ternaryOrders = database.ternaryOrders();
            for (TernaryOrder to : ternaryOrders) {
                NativeIndex<Quad> ternaryIndex = database.ternaryIndex(to);
                ternaryIndex.flush();
                ternaryIndex.compact(false);
            }
        }

        Set<BinaryOrder> binaryOrders = database.binaryOrders();
        Set<UnaryOrder> unaryOrders = database.unaryOrders();

        // Presized for binary and unary tasks; a context index adds one more entry.
        List<ForkJoinTask<Void>> vacuumTasks = new ArrayList<>(binaryOrders.size() + unaryOrders.size());
        for (BinaryOrder bo : binaryOrders) {
            vacuumTasks.add(new VacuumTask<>(database.binaryIndex(bo)));
        }
        for (UnaryOrder uo : unaryOrders) {
            vacuumTasks.add(new VacuumTask<>(database.unaryIndex(uo)));
        }
        if (database.hasContextIndex()) {
            NativeCountIndex<ContextCount> ctxIdx = database.contextIndex();
            vacuumTasks.add(new VacuumTask<>(ctxIdx));
        }
        // invokeAll blocks until every subtask completes and rethrows a subtask's exception here.
        invokeAll(vacuumTasks);

        return true;
    }

    @Override
    public Void getRawResult() {
        return null;
    }

    @Override
    protected void setRawResult(Void value) {

    }


    private static class VacuumTask<T> extends ForkJoinTask<Void> {

        private final NativeCountIndex<T> idx;

        VacuumTask(NativeCountIndex<T> theIdx) {
            idx = theIdx;
        }

        @Override
        public Void getRawResult() {
            return null;
        }

        @Override
        protected void setRawResult(Void value) {

        }

        @Override
        protected boolean exec() {
            // try-with-resources closes the vacuumer on every exit, including cancellation and
            // exceptions.
            try (final DirectCountVacuumer vacuum = idx.openVacuum()){
                while(!vacuum.isDone()) {
                    // Cancellation is checked before each batch, so a cancelled task stops at the
                    // next batch boundary and reports false.
                    if (isCancelled()) {
                        return false;
                    }
                    // Each call asks the vacuumer to process a batch of 1024.
                    vacuum.vacuumNext(1024);
                }
            }

            return true;
        }
    }
}
