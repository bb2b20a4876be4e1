package com.drasator.common.io.block;

/**
 * How a block is written: its indentation, its bracket if any, and whether a line break follows
 * its opening and precedes its closing. {@link #copy()} gives a spec that can be changed;
 * {@link #immutable()} fixes it.
 */
public class BlockSpec {

	/**
	 * Lines indented by 4, no bracket, no added line breaks.
	 */
	public static final BlockSpec INDENTED = new BlockSpec(4, null, false, false, false);

	private int mIndentSize;

	private Bracket mMarker;

	private boolean mNewLineAfterBegin;

	private boolean mNewLineBeforeEnd;

	/**
	 * Only specs from copy() are mutable; INDENTED and every spec from immutable() reject the
	 * setters.
	 */
	private final boolean mMutable;

	private BlockSpec(final int theIndentSize, final Bracket theMarker, final boolean theNewLineAfterBegin, final boolean theNewLineBeforeEnd, final boolean theMutable) {
		mIndentSize = theIndentSize;
		mMarker = theMarker;
		mNewLineAfterBegin = theNewLineAfterBegin;
		mNewLineBeforeEnd = theNewLineBeforeEnd;
		mMutable = theMutable;
	}

	/**
	 * Always mutable, even when copying an immutable spec; this is the only way to change a shared
	 * spec such as INDENTED.
	 */
	public BlockSpec copy() {
		return new BlockSpec(mIndentSize, mMarker, mNewLineAfterBegin, mNewLineBeforeEnd, true);
	}

	public BlockSpec immutable() {
		// An immutable spec is returned as is; a mutable one gives a new spec, so later changes to
		// the mutable one do not reach it.
		return mMutable ? new BlockSpec(mIndentSize, mMarker, mNewLineAfterBegin, mNewLineBeforeEnd, false) : this;
	}

	public BlockSpec indentSize(final int theSize) {
		checkMutable();
		mIndentSize = theSize;
		return this;
	}

	public BlockSpec marker(final Bracket theBracket) {
		checkMutable();
		mMarker = theBracket;
		return this;
	}

	public BlockSpec newLineAfterBegin(final boolean theValue) {
		checkMutable();
		mNewLineAfterBegin = theValue;
		return this;
	}

	public BlockSpec newLineBeforeEnd(final boolean theValue) {
		checkMutable();
		mNewLineBeforeEnd = theValue;
		return this;
	}

	int getIndentSize() {
		return mIndentSize;
	}

	Bracket getMarker() {
		return mMarker;
	}

	boolean isNewLineAfterBegin() {
		return mNewLineAfterBegin;
	}

	boolean isNewLineBeforeEnd() {
		return mNewLineBeforeEnd;
	}

	/**
	 * Every setter calls this before assigning.
	 */
	private void checkMutable() {
		if (!mMutable) {
			throw new UnsupportedOperationException("Immutable block spec; change a copy()");
		}
	}
}
