package com.drasator.stark.io;

import com.selrobex.common.base.Option;

public final class ParserOptions {

	/**
	 * Whether a line-based parser fails on an invalid line rather than dropping it. Default: false.
	 */
	public static final Option<Boolean> FAIL_ON_INVALID_LINES = Option.create("stark.io.failoninvalidlines", false);

	/**
	 * The IRI relative IRIs are resolved against. Default: "" (none).
	 */
	public static final Option<String> BASE_IRI = Option.create("stark.io.baseiri", "");

	/**
	 * Constants only; the private constructor keeps the class from being instantiated.
	 */
	private ParserOptions() {
	}
}
