/*
 * Holds one LSM tree level's compaction counters, either decoded from a 136-byte native struct or
 * created as an all-zero placeholder. parse reads the struct's fields in a fixed order into a
 * Builder and returns that builder, so a caller can adjust values before build creates the
 * immutable instance. emptyLevel bypasses the builder for a level with no data. toTableString
 * renders one fixed-width row for a per-level table, while toString lists every field by name.
 */
package com.drasator.starrocks.metrics;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

/**
 * Container for compaction information at a single LSM Tree level
 */
public class NativeLevelCompactionMetrics {

	/**
	 * 136 bytes = 4 ints (16) + 11 longs (88) + 4 doubles (32), which is exactly what parse
	 * consumes; changing the field list means changing this value.
	 */
	static final int NATIVE_SIZE = 136;

	/**
	 * The fields are grouped as ints, then longs, then doubles, the same grouping in which parse
	 * reads them from the native struct.
	 */
	private final int level, numFiles, numFilesCompacting, compactionCount;
	private final long keysDropped, keysInput, read, readAtLevel, readAtNextLevel, written, writtenToNextLevel,
		movedToNextLevel, readThroughput, writeThroughput, size;
	private final double score, writeAmplification, totalCompactionTime, avgCompactionTime;

	/**
	 * Return an empty-ish representation of an empty, non-existent level.
	 * @param level    the level
	 * @return an empty-ish representation of an empty, non-existent level
	 */
	static NativeLevelCompactionMetrics emptyLevel(int level) {
		// Every value except the level is zero; for example, emptyLevel(3) shows in toTableString
		// as level 3 with 0/0 files and a 0.000 score.
		return new NativeLevelCompactionMetrics(level, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0., 0., 0., 0.);
	}

	private NativeLevelCompactionMetrics(int theLevel, int theNumFiles, int theNumFilesCompacting, int theCompactionCount,
	                                     long theKeysDropped, long theKeysInput, long theRead, long theReadAtLevel,
	                                     long theReadAtNextLevel, long theWritten, long theWrittenToNextLevel,
	                                     long theMovedToNextLevel, long theReadThroughput, long theWriteThroughput,
	                                     long theSize, double theScore, double theWriteAmplification,
	                                     double theTotalCompactionTime, double theAvgCompactionTime) {
		level = theLevel;
		numFiles = theNumFiles;
		numFilesCompacting = theNumFilesCompacting;
		compactionCount = theCompactionCount;
		keysDropped = theKeysDropped;
		keysInput = theKeysInput;
		read = theRead;
		readAtLevel = theReadAtLevel;
		readAtNextLevel = theReadAtNextLevel;
		written = theWritten;
		writtenToNextLevel = theWrittenToNextLevel;
		movedToNextLevel = theMovedToNextLevel;
		readThroughput = theReadThroughput;
		writeThroughput = theWriteThroughput;
		size = theSize;
		score = theScore;
		writeAmplification = theWriteAmplification;
		totalCompactionTime = theTotalCompactionTime;
		avgCompactionTime = theAvgCompactionTime;
	}

	public int getLevel() {
		return level;
	}

	public int getNumFiles() {
		return numFiles;
	}

	public int getNumFilesCompacting() {
		return numFilesCompacting;
	}

	public int getCompactionCount() {
		return compactionCount;
	}

	public long getKeysDropped() {
		return keysDropped;
	}

	public long getKeysInput() {
		return keysInput;
	}

	public long getRead() {
		return read;
	}

	public long getReadAtLevel() {
		return readAtLevel;
	}

	public long getReadAtNextLevel() {
		return readAtNextLevel;
	}

	public long getWritten() {
		return written;
	}

	public long getWrittenToNextLevel() {
		return writtenToNextLevel;
	}

	public long getMovedToNextLevel() {
		return movedToNextLevel;
	}

	public long getReadThroughput() {
		return readThroughput;
	}

	public long getWriteThroughput() {
		return writeThroughput;
	}

	public long getSize() {
		return size;
	}

	public double getScore() {
		return score;
	}

	public double getWriteAmplification() {
		return writeAmplification;
	}

	public double getTotalCompactionTime() {
		return totalCompactionTime;
	}

	public double getAvgCompactionTime() {
		return avgCompactionTime;
	}

	/**
	 * Columns run level, files/compacting, compaction count, keys input, keys dropped, then the
	 * byte counters, throughputs, size and the four doubles. keysInput comes before keysDropped,
	 * and readAtNextLevel is left out. For example, level 1 with 3 files, 1 of them compacting,
	 * starts "    1      3/1".
	 */
	public String toTableString() {
		return String.format("%5d %6d/%d %10d %10d %10d %10d %10d %10d %10d %10d %10d %10d %10d %.3f %.3f %11.3f %11.3f",
			level,
			numFiles, numFilesCompacting,
			compactionCount,
			keysInput,
			keysDropped,
			read,
			readAtLevel,
			written,
			writtenToNextLevel,
			movedToNextLevel,
			readThroughput, writeThroughput,
			size,
			score, writeAmplification, totalCompactionTime, avgCompactionTime
		);
	}

	@Override
	public String toString() {
		return "NativeLevelCompactionMetrics{" +
			"level=" + level +
			", numFiles=" + numFiles +
			", numFilesCompacting=" + numFilesCompacting +
			", compactionCount=" + compactionCount +
			", keysDropped=" + keysDropped +
			", keysInput=" + keysInput +
			", read=" + read +
			", readAtLevel=" + readAtLevel +
			", readAtNextLevel=" + readAtNextLevel +
			", written=" + written +
			", writtenToNextLevel=" + writtenToNextLevel +
			", movedToNextLevel=" + movedToNextLevel +
			", readThroughput=" + readThroughput +
			", writeThroughput=" + writeThroughput +
			", size=" + size +
			", score=" + score +
			", writeAmplification=" + writeAmplification +
			", totalCompactionTime=" + totalCompactionTime +
			", avgCompactionTime=" + avgCompactionTime +
			'}';
	}

	public static Builder parse(ByteBuffer theNativeBytes) {
		// Unlike the assert-based checks elsewhere, this check always runs and throws
		// IllegalArgumentException with "Insufficient size!". Bytes beyond the first 136 are
		// allowed and left unread.
		Preconditions.checkArgument(theNativeBytes.remaining() >= NATIVE_SIZE, "Insufficient size!");

		// Each get advances the buffer position, so the order of the setters is the struct layout,
		// decoded in the buffer's byte order. On return the position sits 136 bytes further on,
		// ready for a following struct.
		return new Builder().setLevel(theNativeBytes.getInt())
			.setNumFiles(theNativeBytes.getInt())
			.setNumFilesCompacting(theNativeBytes.getInt())
			.setCompactionCount(theNativeBytes.getInt())
			.setKeysDropped(theNativeBytes.getLong())
			.setKeysInput(theNativeBytes.getLong())
			.setRead(theNativeBytes.getLong())
			.setReadAtLevel(theNativeBytes.getLong())
			.setReadAtNextLevel(theNativeBytes.getLong())
			.setWritten(theNativeBytes.getLong())
			.setWrittenToNextLevel(theNativeBytes.getLong())
			.setMovedToNextLevel(theNativeBytes.getLong())
			.setReadThroughput(theNativeBytes.getLong())
			.setWriteThroughput(theNativeBytes.getLong())
			.setSize(theNativeBytes.getLong())
			.setScore(theNativeBytes.getDouble())
			.setWriteAmplification(theNativeBytes.getDouble())
			.setTotalCompactionTime(theNativeBytes.getDouble())
			.setAvgCompactionTime(theNativeBytes.getDouble())
			;
	}

	/**
	 * The builder is mutable, and any field that is never set stays at Java's default of zero.
	 * build can be called more than once, each time producing a separate instance from the current
	 * values.
	 */
	public static class Builder {
		private int level, numFiles, numFilesCompacting, compactionCount;
		private long keysDropped, keysInput, read, readAtLevel, readAtNextLevel, written, writtenToNextLevel,
			movedToNextLevel, readThroughput, writeThroughput, size;
		private double score, writeAmplification, totalCompactionTime, avgCompactionTime;

		public Builder setLevel(int theLevel) {
			level = theLevel;
			return this;
		}

		public Builder setNumFiles(int theNumFiles) {
			numFiles = theNumFiles;
			return this;
		}

		public Builder setNumFilesCompacting(int theNumFilesCompacting) {
			numFilesCompacting = theNumFilesCompacting;
			return this;
		}

		public Builder setCompactionCount(int theCompactionCount) {
			compactionCount = theCompactionCount;
			return this;
		}

		public Builder setKeysDropped(long theKeysDropped) {
			keysDropped = theKeysDropped;
			return this;
		}

		public Builder setKeysInput(long theKeysInput) {
			keysInput = theKeysInput;
			return this;
		}

		public Builder setRead(long theRead) {
			read = theRead;
			return this;
		}

		public Builder setReadAtLevel(long theReadAtLevel) {
			readAtLevel = theReadAtLevel;
			return this;
		}

		public Builder setReadAtNextLevel(long theReadAtNextLevel) {
			readAtNextLevel = theReadAtNextLevel;
			return this;
		}

		public Builder setWritten(long theWritten) {
			written = theWritten;
			return this;
		}

		public Builder setWrittenToNextLevel(long theWrittenToNextLevel) {
			writtenToNextLevel = theWrittenToNextLevel;
			return this;
		}

		public Builder setMovedToNextLevel(long theMovedToNextLevel) {
			movedToNextLevel = theMovedToNextLevel;
			return this;
		}

		public Builder setReadThroughput(long theReadThroughput) {
			readThroughput = theReadThroughput;
			return this;
		}

		public Builder setWriteThroughput(long theWriteThroughput) {
			writeThroughput = theWriteThroughput;
			return this;
		}

		public Builder setSize(long theSize) {
			size = theSize;
			return this;
		}

		public Builder setScore(double theScore) {
			score = theScore;
			return this;
		}

		public Builder setWriteAmplification(double theWriteAmplification) {
			writeAmplification = theWriteAmplification;
			return this;
		}

		public Builder setTotalCompactionTime(double theTotalCompactionTime) {
			totalCompactionTime = theTotalCompactionTime;
			return this;
		}

		public Builder setAvgCompactionTime(double theAvgCompactionTime) {
			avgCompactionTime = theAvgCompactionTime;
			return this;
		}

		/**
		 * Fields are passed in constructor order. The constructor takes 19 positional values of
		 * only three types, so a swapped pair of longs would still compile.
		 */
		public NativeLevelCompactionMetrics build() {
			return new NativeLevelCompactionMetrics(level, numFiles, numFilesCompacting, compactionCount, keysDropped,
				keysInput, read, readAtLevel, readAtNextLevel, written, writtenToNextLevel, movedToNextLevel,
				readThroughput, writeThroughput, size, score, writeAmplification, totalCompactionTime,
				avgCompactionTime);
		}
	}
}
