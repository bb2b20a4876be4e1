/*
 * Static native entry points that back up a database to a backup path and restore it from there,
 * optionally from a given backup version, each with an encryption key. All three methods are
 * static synchronized, so they lock RocksBackUp.class and never overlap with one another.
 */
package com.drasator.starrocks;

/**
 * Backup utility
 *
 */
public final class RocksBackUp {

    public static synchronized native int backUp(long theDatabaseAddress, final String theRocksDbPath, final String theBackUpPath,
                                     final String theEncryptionKey, final int theMaxNumberOfBackups);

    public static synchronized native void restore(final String theRocksDbPath,
                                                   final String theBackUpPath,
                                                   final String theEncryptionKey);

    public static synchronized native void restoreFromBackup(final int theBackUpVersion,
                                                             final String theRocksDbPath,
                                                             final String theBackUpPath,
                                                             final String theEncryptionKey);

}
