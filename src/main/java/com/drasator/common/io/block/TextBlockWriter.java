package com.drasator.common.io.block;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A {@link BlockWriter} on a character stream. A line's indentation is written with its first
 * text, so a block begun at the start of an empty line indents that line too. Line breaks are
 * "\n".
 */
public class TextBlockWriter implements BlockWriter {

	private final Writer mWriter;

	private final Deque<BlockSpec> mBlocks = new ArrayDeque<>();

	private int mIndent = 0;

	/**
	 * Stays true until the first text of the line, which is when the indentation is written.
	 */
	private boolean mLineStart = true;

	public TextBlockWriter(final Writer theWriter) {
		mWriter = theWriter;
	}

	private void indent() throws IOException {
		if (mLineStart) {
			mLineStart = false;
			for (int i = 0; i < mIndent; i++) {
				mWriter.write(' ');
			}
		}
	}

	@Override
	public void write(final String theText) throws IOException {
		// An empty string writes nothing, not even the indentation, so the line still counts as
		// not begun.
		if (!theText.isEmpty()) {
			indent();
			mWriter.write(theText);
		}
	}

	@Override
	public void write(final char theChar) throws IOException {
		indent();
		mWriter.write(theChar);
	}

	@Override
	public void println() throws IOException {
		mWriter.write('\n');
		mLineStart = true;
	}

	@Override
	public void flush() throws IOException {
		mWriter.flush();
	}

	@Override
	public void beginBlock(final BlockSpec theSpec) throws IOException {
		if (theSpec.getMarker() != null) {
			write(theSpec.getMarker().open());
		}
		mBlocks.push(theSpec);
		// Raised after the opening bracket is written, so the bracket keeps the outer indentation.
		mIndent += theSpec.getIndentSize();
		if (theSpec.isNewLineAfterBegin()) {
			println();
		}
	}

	@Override
	public void endBlock() throws IOException {
		// Throws NoSuchElementException if there is no open block.
		final BlockSpec aSpec = mBlocks.pop();
		if (aSpec.isNewLineBeforeEnd()) {
			println();
		}
		// Lowered before the closing bracket. With a size-4 bracketed block at indent 0, inner
		// lines start at column 4 and a "]" on its own line at column 0.
		mIndent -= aSpec.getIndentSize();
		if (aSpec.getMarker() != null) {
			write(aSpec.getMarker().close());
		}
	}
}
