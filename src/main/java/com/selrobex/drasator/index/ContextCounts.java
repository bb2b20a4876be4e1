package com.selrobex.drasator.index;

/**
 * Creates context counts.
 */
public final class ContextCounts {
	private ContextCounts() {
	}

	public static ContextCount create(final long theCount, final long theContext) {
		return new ContextCount() {
			@Override
			public long getContext() {
				return theContext;
			}

			@Override
			public long getCount() {
				return theCount;
			}

			@Override
			public int compareTo(final ContextCount theOther) {
				return Long.compare(theContext, theOther.getContext());
			}

			@Override
			public boolean equals(final Object theObj) {
				return theObj instanceof ContextCount && ((ContextCount) theObj).getContext() == theContext && ((ContextCount) theObj).getCount() == theCount;
			}

			@Override
			public int hashCode() {
				return Long.hashCode(theContext) * 31 + Long.hashCode(theCount);
			}

			@Override
			public String toString() {
				return "(" + theContext + ": " + theCount + ")";
			}
		};
	}
}
