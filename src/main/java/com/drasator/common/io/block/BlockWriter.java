package com.drasator.common.io.block;

import java.io.IOException;

/**
 * Writes text in nested blocks; each line is indented by the blocks open when it is begun.
 */
public interface BlockWriter {

	void write(String theText) throws IOException;

	void write(char theChar) throws IOException;

	/**
	 * The next text written starts a new line, indented by the blocks open at that moment.
	 */
	void println() throws IOException;

	void flush() throws IOException;

	/**
	 * Opens a block: writes its opening bracket, and indents the lines that follow.
	 */
	void beginBlock(BlockSpec theSpec) throws IOException;

	/**
	 * Closes the innermost block: ends its indentation and writes its closing bracket.
	 */
	void endBlock() throws IOException;
}
