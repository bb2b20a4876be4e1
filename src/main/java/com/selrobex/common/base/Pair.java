package com.selrobex.common.base;

import java.util.Objects;

/**
 * An immutable pair of values.
 */
public final class Pair<A, B> {
	public final A first;

	public final B second;

	private Pair(final A theFirst, final B theSecond) {
		first = theFirst;
		second = theSecond;
	}

	public static <A, B> Pair<A, B> create(final A theFirst, final B theSecond) {
		return new Pair<>(theFirst, theSecond);
	}

	@Override
	public boolean equals(final Object theObj) {
		return theObj instanceof Pair && Objects.equals(first, ((Pair<?, ?>) theObj).first) && Objects.equals(second, ((Pair<?, ?>) theObj).second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
