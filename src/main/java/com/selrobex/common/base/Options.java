package com.selrobex.common.base;

import java.util.HashMap;
import java.util.Map;

/**
 * A set of {@link Option option} values; an option that was not set has its default value.
 */
public final class Options {
	private final Map<Option<?>, Object> mValues = new HashMap<>();

	public static Options create() {
		return new Options();
	}

	public <T> Options set(final Option<T> theOption, final T theValue) {
		mValues.put(theOption, theValue);
		return this;
	}

	@SuppressWarnings("unchecked")
	public <T> T get(final Option<T> theOption) {
		return mValues.containsKey(theOption) ? (T) mValues.get(theOption) : theOption.getDefaultValue();
	}

	public boolean is(final Option<Boolean> theOption) {
		return Boolean.TRUE.equals(get(theOption));
	}

	public boolean contains(final Option<?> theOption) {
		return mValues.containsKey(theOption);
	}
}
