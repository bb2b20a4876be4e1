package com.selrobex.common;

import com.selrobex.common.io.Files2;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

/**
 * The operating system this JVM runs on.
 */
public final class OS {

	private static final Path OS_RELEASE = Paths.get("/etc/os-release");

	private OS() {
	}

	public static boolean isLinux() {
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("linux");
	}

	/**
	 * The distribution read from {@code /etc/os-release}; a machine without that file gives an
	 * {@link LinuxDistribution.Distribution#OTHER OTHER} distribution of version 0.0.
	 */
	public static LinuxDistribution getLinuxDistribution() {
		if (!Files.isReadable(OS_RELEASE)) {
			return LinuxDistribution.parse("");
		}
		try {
			return LinuxDistribution.parse(Files2.toString(OS_RELEASE, StandardCharsets.UTF_8));
		}
		catch (IOException aEx) {
			throw new UncheckedIOException(aEx);
		}
	}
}
