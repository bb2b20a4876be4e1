package com.selrobex.common.io;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * File helpers.
 */
public final class Files2 {
	private Files2() {
	}

	public static String toString(final Path thePath, final Charset theCharset) throws IOException {
		return new String(Files.readAllBytes(thePath), theCharset);
	}
}
