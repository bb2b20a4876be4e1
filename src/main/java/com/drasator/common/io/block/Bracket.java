package com.drasator.common.io.block;

/**
 * The marks that open and close a block.
 */
public enum Bracket {
	/**
	 * A block without a bracket has a null marker.
	 */
	SQUARE('[', ']');

	private final char mOpen;

	private final char mClose;

	Bracket(final char theOpen, final char theClose) {
		mOpen = theOpen;
		mClose = theClose;
	}

	public char open() {
		return mOpen;
	}

	public char close() {
		return mClose;
	}
}
