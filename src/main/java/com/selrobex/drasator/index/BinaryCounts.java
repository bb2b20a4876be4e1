package com.selrobex.drasator.index;

import java.util.Objects;

/**
 * Creates binary counts.
 */
public final class BinaryCounts {
	private BinaryCounts() {
	}

	public static BinaryCount create(final long theX, final long theY, final long theCount, final long theContext) {
		return new BinaryCount() {
			@Override
			public long getX() {
				return theX;
			}

			@Override
			public long getY() {
				return theY;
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
				if (!(theObj instanceof BinaryCount)) {
					return false;
				}
				final BinaryCount aCount = (BinaryCount) theObj;
				return aCount.getX() == theX && aCount.getY() == theY && aCount.getContext() == theContext && aCount.getCount() == theCount;
			}

			@Override
			public int hashCode() {
				return Objects.hash(theX, theY, theContext, theCount);
			}

			@Override
			public String toString() {
				return "(" + theX + ", " + theY + ", " + theContext + ": " + theCount + ")";
			}
		};
	}
}
