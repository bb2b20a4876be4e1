/*
 * Exercises an encrypted output and input stream pair over one temporary file: it writes, appends
 * and overwrites at a position, checks that the bytes on disk do not show the plaintext, reads
 * back with positioning and skipping, then covers open, argument and closed-stream errors. The
 * class setup runs once before any stream is opened.
 */
package com.drasator.starrocks.io;

import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.StarrocksUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class EncryptedFileStreamTest {

	@TempDir
	Path mDir;

	@BeforeAll
	static void testKey() throws ClassNotFoundException {
		// Class.forName initializes the kernel class, running its static initializer before the
		// encryption environment is set up.
		Class.forName(NativeStorageKernel.class.getName());
		StarrocksUtils.initTestEncryptionEnvironment("streams");
	}

	@Test
	void writtenReadBackAndPositioned() throws IOException {
		String aPath = mDir.resolve("f").toString();
		try (EncryptedFileOutputStream aOut = new EncryptedFileOutputStream(aPath)) {
			aOut.write("hello plain text".getBytes(StandardCharsets.UTF_8));
			aOut.write('!');
			aOut.flush();
			aOut.sync();
		}
		try (EncryptedFileOutputStream aOut = new EncryptedFileOutputStream(aPath, true)) {
			aOut.write(" more".getBytes(StandardCharsets.UTF_8));
			// Positioning to 0 in append mode and then writing overwrites 'h' with 'H' instead of
			// appending, giving the 22 bytes read back below.
			aOut.position(0);
			aOut.write('H');
		}
		// ISO-8859-1 maps every byte to one char, so any ciphertext decodes and a plain substring
		// check works.
		assertFalse(new String(Files.readAllBytes(mDir.resolve("f")), StandardCharsets.ISO_8859_1).contains("plain"));

		try (EncryptedFileInputStream aIn = new EncryptedFileInputStream(aPath)) {
			assertEquals("Hello plain text! more", new String(aIn.readAllBytes(), StandardCharsets.UTF_8));
			aIn.position(6);
			byte[] aFive = new byte[5];
			assertEquals(5, aIn.read(aFive));
			assertArrayEquals("plain".getBytes(StandardCharsets.UTF_8), aFive);
			// After reading indexes 6 to 10 the position is 11; skipping 3 lands on index 14, the
			// 'x' of "text".
			assertEquals(3, aIn.skip(3));
			assertEquals('x', aIn.read());
			// Skip is clamped at end of file: 22 bytes minus position 15 leaves 7.
			assertEquals(7, aIn.skip(100));
			assertEquals(-1, aIn.read());
			assertEquals(-1, aIn.read(aFive, 0, 5));
		}

		// a new stream without append starts the file again; a gap reads back as zeros
		try (EncryptedFileOutputStream aOut = new EncryptedFileOutputStream(aPath)) {
			aOut.position(2);
			aOut.write(7);
		}
		try (EncryptedFileInputStream aIn = new EncryptedFileInputStream(aPath)) {
			assertArrayEquals(new byte[] {0, 0, 7}, aIn.readAllBytes());
		}
	}

	@Test
	void errorPaths() throws IOException {
		assertThrows(FileNotFoundException.class, () -> new EncryptedFileInputStream(mDir.resolve("missing").toString()));
		assertThrows(FileNotFoundException.class, () -> new EncryptedFileOutputStream(mDir.toString()));
		Files.write(mDir.resolve("f"), new byte[] {1, 2, 3});
		EncryptedFileInputStream aIn = new EncryptedFileInputStream(mDir.resolve("f").toString());
		// Offset 2 plus length 2 runs past the 3-byte array.
		assertThrows(IndexOutOfBoundsException.class, () -> aIn.read(new byte[3], 2, 2));
		assertThrows(IOException.class, () -> aIn.position(-1));
		aIn.close();
		// A second close is expected not to throw, while a read after close is.
		aIn.close();
		assertThrows(IOException.class, aIn::read);
	}
}
