package com.selrobex.common.base;

import java.util.Objects;

/**
 * A named, typed option with a default value. Options are identified by their name.
 *
 * @param <T> the type of the option's value
 */
public final class Option<T> {
	private final String mName;

	private final T mDefaultValue;

	private Option(final String theName, final T theDefaultValue) {
		mName = Objects.requireNonNull(theName);
		mDefaultValue = theDefaultValue;
	}

	public static <T> Option<T> create(final String theName, final T theDefaultValue) {
		return new Option<>(theName, theDefaultValue);
	}

	public T getDefaultValue() {
		return mDefaultValue;
	}

	@Override
	public boolean equals(final Object theObj) {
		return theObj instanceof Option && mName.equals(((Option<?>) theObj).mName);
	}

	@Override
	public int hashCode() {
		return mName.hashCode();
	}
}
