/*
 * Tests ServerKeyManager on a kernel whose key file is mDir/keys: adding and changing the server
 * key, adding data keys, writing files with the newest data key, disabling encryption, opening
 * with a pass phrase and removing the server key. Key state lives in the key file, so a reopened
 * kernel sees what the previous one stored.
 */
package com.drasator.starrocks.encryption;

import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.io.EncryptedFileInputStream;
import com.drasator.starrocks.io.EncryptedFileOutputStream;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.drasator.DrasatorException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServerKeyManagerTest {

	@TempDir
	Path mDir;

	private NativeStorageKernel open(String thePassPhrase) throws IOException {
		// The pass phrase is set only when given; the test opens with null, with an old phrase and
		// with the current one.
		NativeStorageKernel.KernelOptions aOptions = NativeStorageKernel.newOptions(mDir.resolve("data").toString())
		                                                                 .setServerKeyFilename(mDir.resolve("keys").toString());
		if (thePassPhrase != null) {
			aOptions.setServerPassPhrase(thePassPhrase);
		}
		return NativeStorageKernel.open(aOptions, new CancellationManager());
	}

	/**
	 * Writes through the encrypting stream, then returns the raw bytes on disk for inspection.
	 */
	private static byte[] write(Path thePath, String theText) throws IOException {
		try (EncryptedFileOutputStream aOut = new EncryptedFileOutputStream(thePath.toString())) {
			aOut.write(theText.getBytes(StandardCharsets.UTF_8));
		}
		return Files.readAllBytes(thePath);
	}

	private static String read(Path thePath) throws IOException {
		try (EncryptedFileInputStream aIn = new EncryptedFileInputStream(thePath.toString())) {
			return new String(aIn.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void serverKeyAddedChangedAndDataKeysListed() throws Exception {
		NativeStorageKernel aKernel = open(null);
		ServerKeyManager aKeys = aKernel.getServerKeyManager();
		// With no server key yet, the list for "first" is empty.
		assertEquals(List.of(), aKeys.fileKeyList("first"));
		aKeys.addServerKey("first");
		aKeys.addDataKey("first", "k1");
		// After the change "first" is refused everywhere and the data keys added under either
		// server key are listed under "second" in the order added.
		aKeys.changeServerKey("first", "second");
		aKeys.addDataKey("second", "k2");
		assertEquals(List.of("k1", "k2"), aKeys.fileKeyList("second"));
		assertThrows(DrasatorException.class, () -> aKeys.addDataKey("first", "k3"));
		assertThrows(IllegalArgumentException.class, () -> aKeys.fileKeyList("first"));
		assertThrows(IllegalArgumentException.class, () -> aKeys.changeServerKey("first", "third"));
		// A second server key cannot be added while one exists; duplicate data key names and names
		// with a space are refused.
		assertThrows(IllegalStateException.class, () -> aKeys.addServerKey("other"));
		assertThrows(DrasatorException.class, () -> aKeys.addDataKey("second", "k2"));
		assertThrows(DrasatorException.class, () -> aKeys.addDataKey("second", "a name"));

		// the newest data key is in force: the file does not hold the plain text
		Path aFile = mDir.resolve("secret.txt");
		// ISO-8859-1 maps each byte to one character, so any byte sequence decodes and the check
		// finds no plain text in the file.
		assertFalse(new String(write(aFile, "the plain text"), StandardCharsets.ISO_8859_1).contains("plain"));
		assertEquals("the plain text", read(aFile));
		aKeys.disableDataEncryption("second");
		// With encryption disabled, new files are written as their plain UTF-8 bytes, while the
		// earlier file still reads back after reopening.
		assertArrayEquals("plain again".getBytes(StandardCharsets.UTF_8), write(mDir.resolve("plain.txt"), "plain again"));
		aKernel.dispose();

		// Opening with the replaced pass phrase fails; the current one opens.
		assertThrows(IOException.class, () -> open("first"));
		open("second").dispose();
		assertEquals("the plain text", read(aFile));

		NativeStorageKernel aReopened = open(null);
		// Only the current server key can be removed; afterwards the key file is gone, disabling
		// fails and no data keys are listed.
		assertThrows(DrasatorException.class, () -> aReopened.getServerKeyManager().removeServerKey("first"));
		aReopened.getServerKeyManager().removeServerKey("second");
		assertFalse(Files.exists(mDir.resolve("keys")));
		assertThrows(DrasatorException.class, () -> aReopened.getServerKeyManager().disableDataEncryption("second"));
		assertTrue(aReopened.getServerKeyManager().fileKeyList("second").isEmpty());
		aReopened.dispose();
	}
}
