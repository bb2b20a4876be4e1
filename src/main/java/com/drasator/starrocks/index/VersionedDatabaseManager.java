/*
 * Keeps every physical version of one named database in a map ordered by the begin timestamp of
 * the creating transaction, each key also holding the transaction that dropped that version, if
 * any. Reads walk the versions newest first and stop at the first drop or creation the caller's
 * transaction can see. Creation adds a version under the caller's own key, and drop marks the
 * newest live version. Vacuum, and the listener drop returns, later delete the physical data.
 * Transaction states cached on the keys are re-read from the transaction store while active and
 * replaced once settled.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.mvcc.api.TransactionStore;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.WriteConflictException;
import com.selrobex.mvcc.api.oracle.TransactionStateListener;
import com.google.common.base.Preconditions;
import com.drasator.starrocks.ThreadSafeNativeObject;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionedDatabaseManager implements Disposable {

    private static final Logger LOGGER = LoggerFactory.getLogger(VersionedDatabaseManager.class);

    /**
     * Set once, by dispose or renameAndDispose; compareAndSet makes a second dispose a no-op and a
     * later renameAndDispose an exception.
     */
    private final AtomicBoolean disposed=new AtomicBoolean(false);

    /**
     * Keys order only by the creating transaction's begin timestamp, so a lookup with a fresh key
     * for the same transaction finds its entry. A ConcurrentSkipListMap is used, so entries can be
     * removed while a view of it is being iterated.
     */
    private final NavigableMap<TxnMapKey, NativeDatabase> vdbMap;

    private final NativeDatabaseManager dbMngr;

    private final String name;

    private final TransactionStore txnStore;

    /**
     * Passed to every newNativeDatabase call.
     */
    private final String mTmpSstLocation;

    private final CancellationManager mCancellationManager;

    public VersionedDatabaseManager(final String dbName,
                                    final TransactionStore theTxnStore,
                                    final NativeDatabaseManager theDbMngr,
                                    final String theTmpSstLocation,
                                    final CancellationManager theCancellationManager) {
        mCancellationManager = theCancellationManager;
        this.vdbMap = new ConcurrentSkipListMap<>();
        this.dbMngr = theDbMngr;
        this.name = dbName;
        this.txnStore = theTxnStore;
        this.mTmpSstLocation = theTmpSstLocation;
        Disposables.markCreated(this);
    }

    /**
     * Rebuilds the versions from databases already present, inside an exclusive operation on this
     * database name.
     */
    public VersionedDatabaseManager(final String theName,
                                    final TransactionStore theTxnStore,
                                    final NativeDatabaseManager theDbMngr,
                                    final Collection<NativeDatabase> existingDbs,
                                    final String sst_location,
                                    final CancellationManager theCancellationManager) {
        this.txnStore = theTxnStore;
        this.dbMngr = theDbMngr;
        this.name = theName;
        mTmpSstLocation = sst_location;
        mCancellationManager = theCancellationManager;
        this.vdbMap = mCancellationManager.executeExclusiveDatabaseOperation(theName, "Build database", () -> buildMap(existingDbs));
        Disposables.markCreated(this);
    }

    /**
     * Used only by renameAndDispose, which hands over its own map rather than a copy.
     */
    private VersionedDatabaseManager(final String theName,
                                     final TransactionStore theTxnStore,
                                     final NativeDatabaseManager theDbMngr,
                                     final NavigableMap<TxnMapKey, NativeDatabase> theMap,
                                     final String sst_location,
                                     final CancellationManager theCancellationManager) {

        this.txnStore = theTxnStore;
        this.dbMngr = theDbMngr;
        this.name = theName;
        mTmpSstLocation=sst_location;
        this.vdbMap = theMap;
        mCancellationManager = theCancellationManager;
        Disposables.markCreated(this);
    }

    /**
     * Example with versions created at 10 and 20, where 20 is dropped by 30: a snapshot reader at
     * 25 sees keys 10 and 20 and checks 20 first. Unless it can see 30, it gets the database
     * created at 20.
     */
    public NativeDatabase getSnapshot(final Txn theTxn) throws IOException {
        Preconditions.checkState(!disposed.get(), "This DbManager is disposed!");
        synchronized (this) {
            NavigableMap<TxnMapKey, NativeDatabase> possibleDbs = getTransactionMap(theTxn);

            for (final Map.Entry<TxnMapKey, NativeDatabase> dbEntry : possibleDbs.entrySet()) {
                final TxnMapKey key = dbEntry.getKey();

                // A visible drop ends the search with null; older versions are not consulted,
                // because the newest version's drop hides them.
                if (key.dropTxn != null) {
                    Txn dTxn = getUpdatedTxn(key.dropTxn);
                    if (dTxn.isRolledback()) {
                        // A rolled-back drop is cleared, so the version is live again for later
                        // callers.
                        key.dropTxn = null;
                    } else if (dTxn.currentState() != key.dropTxn.currentState()) {
                        //cache the fact that this transaction is committed
                        //Note currentState can only go from active to something else.
                        key.dropTxn = dTxn;
                    }
                    if (theTxn.canSee(dTxn)) {
                        return null;
                    }
                }

                // Entries are visited newest first, so a rolled-back creator is dropped and
                // removed, and the walk moves on to the next older version.
                Txn cTxn = getUpdatedTxn(key.createTxn);
                if (cTxn.isRolledback()) {
                    removeEntry(dbEntry);
                } else if (cTxn.currentState() != key.createTxn.currentState()) {
                    key.createTxn = cTxn;
                }
                // The first creator this transaction can see is the version it reads.
                if (theTxn.canSee(cTxn)) {
                    return dbEntry.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Returns the visible version if one exists; otherwise it creates one keyed by this
     * transaction, or reuses one the transaction already made.
     */
    public NativeDatabase createDatabase(final Txn theTxn, final NativeDatabaseOptions dbOptions) throws IOException {
        Preconditions.checkState(!disposed.get(), "This DbManager is disposed!");
        Preconditions.checkArgument(theTxn.isWritable(), "Cannot create a database with a read-only transaction");
        NativeDatabase ndb = getSnapshot(theTxn);
        if (ndb == null) {
            // The lookup and the insert share the map's monitor, so repeated calls by one
            // transaction cannot both insert.
            synchronized (vdbMap) {
                TxnMapKey aTxnMapKey=new TxnMapKey(theTxn);
                NativeDatabase existingDb = vdbMap.get(aTxnMapKey);
                if (existingDb == null) {
                    ndb = dbMngr.newNativeDatabase(name, theTxn, dbOptions, mTmpSstLocation);
                    vdbMap.put(aTxnMapKey, ndb);
                } else {
                    // The tail starting at this key holds this transaction's own slot first. If
                    // that slot was dropped by the same transaction, the old physical database is
                    // dropped, disposed and replaced, and the slot is live again. Any other hit
                    // means this transaction has already created it.
                    NavigableMap<TxnMapKey, NativeDatabase> tail = vdbMap.tailMap(aTxnMapKey, true);
                    TxnMapKey key = tail.firstKey();
                    if (theTxn.equals(key.dropTxn)) {
                        dbMngr.drop(existingDb);
                        existingDb.dispose();
                        key.dropTxn = null;
                        //there is an existing database that we dropped
                        ndb = dbMngr.newNativeDatabase(name, theTxn, dbOptions, mTmpSstLocation);
                        vdbMap.put(aTxnMapKey, ndb);
                    } else {
                        //this is already created
                        ndb = existingDb;
                    }
                }
            }
        }
        return ndb;
    }

    /**
     * Returns null when this transaction already dropped the version, when a committed drop
     * already exists, or when no candidate remains. Throws WriteConflictException on a conflicting
     * create or drop; otherwise it marks the newest live version.
     */
    public TransactionStateListener drop(final Txn theTxn) throws IOException, WriteConflictException {
        Preconditions.checkState(!disposed.get(), "This DbManager is disposed!");
        Preconditions.checkArgument(theTxn.isWritable(), "Cannot drop with a read-only transaction");
        synchronized (this) {
            NavigableMap<TxnMapKey, NativeDatabase> possibleDbs = getTransactionMap(theTxn);

            for (final Map.Entry<TxnMapKey, NativeDatabase> dbEntry : possibleDbs.entrySet()) {
                final TxnMapKey key = dbEntry.getKey();
                final NativeDatabase ndb = dbEntry.getValue();
                if (key.dropTxn != null) {
                    //already dropped, no op
                    if (key.dropTxn.equals(theTxn)) {
                        return null;
                    }
                    // A drop by another transaction that is not rolled back either conflicts, or,
                    // once committed, means there is nothing to drop; if it is still active and
                    // does not conflict, the creator check below still runs.
                    Txn dTxn = getUpdatedTxn(key.dropTxn);
                    if (!dTxn.isRolledback()) {
                        if (theTxn.conflicts(dTxn)) {
                            throw new WriteConflictException("Conflicts with other drop operation");
                        }
                        if (dTxn.isCommitted()) {
                            return null;
                        }
                    } else {
                        key.dropTxn = null;
                    }
                }

                // A rolled-back creator's version is removed, and the loop goes on to the next
                // older one.
                Txn cTxn = getUpdatedTxn(key.createTxn);
                if (cTxn.isRolledback()) {
                    remove(key, ndb);
                } else {
                    if (theTxn.conflicts(cTxn)) {
                        throw new WriteConflictException("Drop conflicts with other create operation");
                    }
                    //first committer wins.
                    key.dropTxn=theTxn;
                    // The physical database is kept until commit has happened and the minimum
                    // active transaction has moved past, so readers that can still see this
                    // version keep it.
                    return new TransactionStateListener() {

                        // Volatile, so a commit flagged on one thread is seen by the thread that
                        // reports the minimum active transaction.
                        volatile boolean doRemove=false;

                        @Override
                        public Txn getAssociatedTransaction() {
                            return theTxn;
                        }

                        @Override
                        public void onCommit() {
                            doRemove=true;
                        }

                        @Override
                        public void minimumActiveTransactionExceeded() {
                            // a create by the same transaction may have replaced the dropped one
                            if(doRemove && vdbMap.get(key) == ndb) {
                                VersionedDatabaseManager.this.remove(key, ndb);
                            }
                        }
                    };

                }
           }
        }
        return  null;
    }

    @Override
    public void dispose() {
        // Only the first caller proceeds; the physical databases are disposed but not dropped.
        if (!disposed.compareAndSet(false, true)) {
            return;
        }
        Disposables.markReleased(this);
        vdbMap.values().forEach(ThreadSafeNativeObject::dispose);
        vdbMap.clear();
    }

    /**
     * Counts every version still held, including dropped ones not yet vacuumed.
     */
    public int size() {
        return vdbMap.size();
    }
    /**
     * Both fields are volatile and mutable so settled transaction states can be cached on a key
     * already in the map; ordering ignores dropTxn.
     */
    private static class TxnMapKey implements Comparable<TxnMapKey> {
        private volatile Txn createTxn;
        private volatile Txn dropTxn;

        private TxnMapKey(Txn theCreateTxn) {
            this.createTxn = theCreateTxn;
        }

        @Override
        public int compareTo(final TxnMapKey o) {
            // Ordering uses only beginTimestamp, while equals uses createTxn; the sorted map
            // relies on this comparison.
            return Long.compare(this.createTxn.beginTimestamp(), o.createTxn.beginTimestamp());
        }

        @Override
        public boolean equals(final Object theO) {
            if (this == theO) {
                return true;
            }
            if (!(theO instanceof TxnMapKey)) {
                return false;
            }
            TxnMapKey aThat=(TxnMapKey)theO;
            return createTxn.equals(aThat.createTxn);
        }

        @Override
        public int hashCode() {
            return createTxn.hashCode();
        }

        @Override
        public String toString() {
            return createTxn.toString();
        }
    }
    /**
     * Snapshot isolation sees only versions whose creator began at or before the caller, so keys
     * 10, 20 and 30 with a caller at 25 give 20, then 10. Read committed and read uncommitted
     * consider all versions. The view is reversed so callers meet the newest first.
     */
    private NavigableMap<TxnMapKey, NativeDatabase> getTransactionMap(final Txn theTxn) {
        NavigableMap<TxnMapKey, NativeDatabase> possibleDbs;
        switch (theTxn.isolationLevel()) {
            case SNAPSHOT_ISOLATION:
                possibleDbs = vdbMap.headMap(new TxnMapKey(theTxn), true);
                break;
            case READ_UNCOMMITTED:
            case READ_COMMITTED:
                possibleDbs = vdbMap;
                break;
            default:
                //this should never happen
                throw new IllegalStateException("Unexpected Isolation level");
        }
        return possibleDbs.descendingMap();
    }

    /**
     * Looks only at versions created at or before the given transaction. It deletes those whose
     * drop that transaction can see, and those whose creator rolled back, then returns how many
     * versions remain in the whole map.
     */
    public int vacuum(final Txn theActiveTransaction) throws IOException {
        try (CancellationPoint aCancellationPoint = mCancellationManager.registerCancellationPoint("Database vacuum", name)) {
            synchronized(this) {
                Map<TxnMapKey, NativeDatabase> map = vdbMap.headMap(new TxnMapKey(theActiveTransaction), true);
                Iterator<Map.Entry<TxnMapKey, NativeDatabase>> iter = map.entrySet().iterator();
                if (map.size() > 1) {
                    LOGGER.error("Vacuuming " + map.size() + " databases");
                }
                while (iter.hasNext()) {
                    final Map.Entry<TxnMapKey, NativeDatabase> entry = iter.next();
                    TxnMapKey key = entry.getKey();
                    // A rolled-back drop is only cleared here; the version stays.
                    if (key.dropTxn != null) {
                        Txn dropTxn = getUpdatedTxn(key.dropTxn);
                        if (dropTxn.isRolledback()) {
                            key.dropTxn = null;
                        } else if (theActiveTransaction.canSee(dropTxn)) {
                            LOGGER.trace("Deleting physical data for db {}", entry.getValue().name());
                            // Checked before each physical drop, so a cancellation stops before
                            // deleting more data.
                            aCancellationPoint.check();
                            dbMngr.drop(entry.getValue());
                            entry.getValue().dispose();
                            // Removing through the head view's iterator also removes the entry
                            // from vdbMap.
                            iter.remove();
                        }
                    } else {
                        //if the transaction is rolled back, delete the index
                        Txn createTxn = getUpdatedTxn(key.createTxn);
                        if (createTxn.isRolledback()) {
                            aCancellationPoint.check();
                            dbMngr.drop(entry.getValue());
                            entry.getValue().dispose();
                            iter.remove();
                        }
                    }
                }
                return vdbMap.size();
            }
        }
    }

    private void removeEntry(final Map.Entry<TxnMapKey, NativeDatabase> dbEntry) {
        NativeDatabase abortedDb = dbEntry.getValue();
        TxnMapKey aKey = dbEntry.getKey();
        remove(aKey, abortedDb);
    }

    /**
     * The cancellation check runs only after the map entry is removed, so the map never keeps a
     * key pointing at a dropped database.
     */
    private void remove(final TxnMapKey theKey, final NativeDatabase theAbortedDb) {
        try (CancellationPoint aCancellationPoint = mCancellationManager.registerCancellationPoint("Database remove", name)) {
            dbMngr.drop(theAbortedDb);
            theAbortedDb.dispose();
            vdbMap.remove(theKey);
            aCancellationPoint.check();
        }
    }

    /**
     * Only active transactions are re-read from the store by begin timestamp; settled ones are
     * returned unchanged, since a state only ever leaves active.
     */
    private Txn getUpdatedTxn(final Txn theTxn)
            throws IOException {
        Txn cTxn = theTxn;
        if (cTxn.isActive()) {
            cTxn = txnStore.getTransaction(cTxn.beginTimestamp());
        }
        return cTxn;
    }

    /**
     * The creator id is the text after the first underscore that follows the first dot: for a name
     * like a.b_42, the dot is at 1, the underscore at 3 and the id is 42. Long.parseLong throws
     * NumberFormatException if that text is not a number.
     */
    private NavigableMap<TxnMapKey, NativeDatabase> buildMap(Collection<NativeDatabase> theExistingDbs) throws IOException {
        NavigableMap<TxnMapKey, NativeDatabase> map = new ConcurrentSkipListMap<>();

        for (final NativeDatabase ndb : theExistingDbs) {
            String dictName = ndb.dictionary().getName();
            // With no dot this is -1, and indexOf then searches for the underscore from the start.
            int dictStart = dictName.indexOf(".");
            int txnIdStart = dictName.indexOf("_", dictStart);
            // A name with no underscore after its dot, or with neither, yields an index of -1, at
            // or before the dot's. Such a database is discarded.
            if (txnIdStart <= dictStart) {
                dbMngr.drop(ndb);
                ndb.dispose();
                continue;
            }
            long txnId = Long.parseLong(dictName.substring(txnIdStart + 1));
            // Databases whose creator rolled back are dropped instead of mapped.
            Txn createTxn = txnStore.getTransaction(txnId);
            if (createTxn.isRolledback()) {
                dbMngr.drop(ndb);
                ndb.dispose();
                continue;
            }
            TxnMapKey mapKey = new TxnMapKey(createTxn);
            map.put(mapKey, ndb);
        }
        // Each older version is marked as dropped by the next newer creator; with creators 10, 20
        // and 30, key 10 gets 20, key 20 gets 30, and only 30 stays live.
        TxnMapKey previous=null;
        for (TxnMapKey key : map.keySet()) {
            if (previous != null) {
                previous.dropTxn = key.createTxn;
            }
            previous=key;
        }
        return map;
    }

    /**
     * Marks this manager disposed without disposing its databases, renames each one, and passes
     * the same map to a new manager. A second call throws IllegalStateException.
     */
    public VersionedDatabaseManager renameAndDispose(final String theNewDatabaseName) {
        if(!disposed.compareAndSet(false, true)) {
            throw new IllegalStateException("Database manager has been disposed");
        }
        for (NativeDatabase aNativeDatabase : vdbMap.values()) {
            aNativeDatabase.setName(theNewDatabaseName);
        }

        Disposables.markReleased(this);

        return new VersionedDatabaseManager(theNewDatabaseName, txnStore, dbMngr, vdbMap, mTmpSstLocation, mCancellationManager);
    }
}
