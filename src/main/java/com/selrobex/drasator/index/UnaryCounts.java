package com.selrobex.drasator.index;

/**
 * Creates unary counts.
 */
public final class UnaryCounts {
	private UnaryCounts() {
	}

	public static UnaryCount create(final long theX, final long theCount, final long theContext) {
		return new UnaryCount() {
			@Override
			public long getX() {
				return theX;
			}

			@Override
			public long getContext() {
				return theContext;
			}

			@Override
			public long getCount() {
				return theCount;
			}

			@Override
			public boolean equals(final Object theObj) {
				return theObj instanceof UnaryCount && ((UnaryCount) theObj).getX() == theX && ((UnaryCount) theObj).getContext() == theContext
				       && ((UnaryCount) theObj).getCount() == theCount;
			}

			@Override
			public int hashCode() {
				return Long.hashCode(theX) * 31 * 31 + Long.hashCode(theContext) * 31 + Long.hashCode(theCount);
			}

			@Override
			public String toString() {
				return "(" + theX + ", " + theContext + ": " + theCount + ")";
			}
		};
	}
}
