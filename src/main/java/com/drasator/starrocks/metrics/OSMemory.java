package com.drasator.starrocks.metrics;

import com.selrobex.common.base.Memory;
import com.google.errorprone.annotations.Immutable;

import java.nio.ByteBuffer;

/**
 * A POJO class to contain Operating System specific memory statistics of note.  This class is immutable.
 * <p>
 * Notes:
 * </p>
 * <ol>
 * <li>Depending on the platform and existence of statistics, some statistics might not exist and will return a value of {@code -1}.</li>
 * <li>Sizes are in BYTES (and not kB).</li>
 * </ol>
 */
@Immutable
public class OSMemory {

	// Size in bytes of the native struct: 7 longs and 1 int, padded to 64
	static final int NATIVE_SIZE = 64;

	/** The total amount of physical memory installed in your machine */
	private final long vmTotal;
	/** The amount of "free" physical memory (RAM) available. */
	private final long vmAvailable;

	/** Size of the process's memory map. This is essentially "all of the memory we can talk to": our
	 * memory, the kernel, and all relevant demand-loaded libraries. */
	private final long virtualSize;
	/** Size of process's resident set. Essentially "memory in RAM". */
	private final long residentSize;
	/** The peak resident set memory. */
	private final long residentSizePeak;

	/** The size of the kernel page. */
	private final long pageSize;

	/** The number of memory regions a process has. Sometimes, you'll get "Cannot allocate memory"
	 * but we'll show you a large amount of "free" memory. This could be a cause, if you've got
	 * enough memory. */
	private final int regionCount;

	/** (OPTIONAL) The amount of memory that cannot be swapped to disk.  Otherwise known as "locked".  This data might not exist on your system */
	private final long pinnedSize;


	private OSMemory(long theVmTotal, long theVmAvailable, long theVirtualSize, long theResidentSize,
	                 long theResidentSizePeak, long thePageSize, int theRegionCount, long thePinnedSize) {
		vmTotal = theVmTotal;
		vmAvailable = theVmAvailable;
		virtualSize = theVirtualSize;
		residentSize = theResidentSize;
		residentSizePeak = theResidentSizePeak;
		pageSize = thePageSize;
		regionCount = theRegionCount;
		pinnedSize = thePinnedSize;
	}

	public long getTotalSystemMemory() {
		return vmTotal;
	}
	public long getAvailableSystemMemory() {
		return vmAvailable;
	}

	public long getVirtualSize() {
		return virtualSize;
	}
	public long getResidentSize() {
		return residentSize;
	}
	public long getResidentSizePeak() {
		return residentSizePeak;
	}

	public long getPageSize() {
		return pageSize;
	}

	public int getRegionCount() {
		return regionCount;
	}

	/**
	 * Get the amount of virtual memory pinned in the process's heap.
	 * If the amount of pinned memory could not be obtained, this is -1.
	 * @return the amount of memory that cannot be swapped
	 */
	public long getPinnedSize() {
		return pinnedSize;
	}

	@Override
	public String toString() {
		return "OSMemory{" +
			"vmTotal=" + vmTotal +
			",vmAvailable=" + vmAvailable +
			",virtualSize=" + virtualSize +
			", residentSize=" + residentSize +
			", residentSizePeak=" + residentSizePeak +
			", pageSize=" + pageSize +
			", regionCount=" + regionCount +
			", pinnedSize=" + pinnedSize +
			'}';
	}

	/**
	 * Return a user-friendly representation of this instance, similar to the output of a regular memory report.
	 * @return a user-friendly representation of this instance, similar to the output of a regular memory report.
	 */
	public String toFriendlyString() {
		// The three process sizes are always printed. Optional fields come next, and they are
		// skipped when they hold -1.
		String s = "OSMemory{ " +
			"virtualSize=" + Memory.readable(virtualSize) + ", " +
			"residentSize=" + Memory.readable(residentSize) + ", " +
			"residentSizePeak=" + Memory.readable(residentSizePeak);

		// A value of -1 marks a statistic that was not available, so it is left out instead of
		// being shown as a size.
		if (regionCount != -1) {
			s += ", regionCount=" + regionCount;
		}
		if (pinnedSize != -1L) {
			s += ", pinnedSize=" + Memory.readable(pinnedSize);
		}
		s += ", vmTotal=" + Memory.readable(vmTotal) +
			", vmAvailable=" + Memory.readable(vmAvailable) +
			", pageSize=" + Memory.readable(pageSize) +
			'}';
		return s;
	}

	/**
	 * Parse the given, serialized, native (C++) struct version of {@code OSMemory} and return an instance
	 * of this class.
	 *
	 * @param theNativeStruct    the serialized, native (C++) struct version of {@code OSMemory}
	 * @return the corresponding instance of this class
	 */
	static OSMemory parseStruct(ByteBuffer theNativeStruct) {
		// This check only runs with assertions enabled. The eight reads consume 60 of the 64
		// bytes, and the last 4 bytes are padding that is left unread.
		assert theNativeStruct.remaining() >= OSMemory.NATIVE_SIZE;

		final long vmTotal = theNativeStruct.getLong();
		final long vmAvailable = theNativeStruct.getLong();

		final long virtSize = theNativeStruct.getLong();
		final long rss = theNativeStruct.getLong();
		final long rssPeak = theNativeStruct.getLong();
		final long pageSize = theNativeStruct.getLong();

		// In the struct, pinnedSize comes before regionCount, which is the reverse of the
		// constructor's parameter order. The int is read last so that the longs stay aligned on
		// 8-byte boundaries.
		final long pinnedSize = theNativeStruct.getLong();
		final int regionCount = theNativeStruct.getInt();

		// The arguments are reordered to fit the constructor: regionCount goes before pinnedSize.
		return new OSMemory(vmTotal, vmAvailable, virtSize, rss, rssPeak, pageSize, regionCount, pinnedSize);
	}
}
