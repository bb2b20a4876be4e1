/*
 * Checks how the native library name is chosen: selectLinuxLibraryName maps parsed os-release text
 * to a library name or null, and getLibraryName takes the system property first, else the name
 * detected on Linux, else the default.
 */
package com.drasator.starrocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.selrobex.common.LinuxDistribution;
import com.selrobex.common.OS;

import org.junit.jupiter.api.Test;

class StarrocksUtilsTest {

	/**
	 * Parses the raw os-release text and selects from the parsed distribution.
	 */
	private static String select(final String theOsRelease) {
		return StarrocksUtils.selectLinuxLibraryName(LinuxDistribution.parse(theOsRelease));
	}

	@Test
	void selectsTheLibraryByDistributionAndVersion() {
		// Only ID and VERSION_ID decide the result; quoted and unquoted values and CRLF line ends
		// parse alike, and a minor version such as 7.9 maps like 7.
		assertEquals("Starrocks-CentOS-7", select("NAME=\"CentOS Linux\"\nID=\"centos\"\nID_LIKE=\"rhel fedora\"\nVERSION_ID=\"7\"\n"));
		assertEquals("Starrocks-CentOS-7", select("ID=\"rhel\"\nVERSION_ID=\"7.9\"\n"));
		assertEquals("Starrocks", select("NAME=\"Ubuntu\"\nVERSION_ID=\"16.04\"\nID=ubuntu\nID_LIKE=debian\n"));
		assertEquals("Starrocks", select("ID=ubuntu\r\nVERSION_ID=\"18.04\"\r\n"));
		assertEquals("Starrocks", select("NAME=\"Amazon Linux\"\nID=\"amzn\"\nVERSION_ID=\"2\"\n"));

		// Other major versions, other distribution IDs and other releases of a listed distribution
		// select nothing.
		assertNull(select("ID=\"centos\"\nVERSION_ID=\"8\"\n"));
		assertNull(select("ID=\"rhel\"\nVERSION_ID=\"8.6\"\n"));
		assertNull(select("ID=ubuntu\nVERSION_ID=\"18.10\"\n"));
		assertNull(select("ID=ubuntu\nVERSION_ID=\"20.04\"\n"));
		assertNull(select("ID=\"amzn\"\nVERSION_ID=\"2023\"\n"));
		assertNull(select("ID=debian\nVERSION_ID=\"12\"\n"));
		assertNull(select(""));
	}

	@Test
	void theSystemPropertyWinsOverDetection() {
		// The property is cleared in finally so the detection check below and later tests see no
		// override.
		System.setProperty(StarrocksUtils.STARROCKS_LIBRARY_PROPERTY_NAME, "Starrocks-custom");
		try {
			assertEquals("Starrocks-custom", StarrocksUtils.getLibraryName());
		}
		finally {
			System.clearProperty(StarrocksUtils.STARROCKS_LIBRARY_PROPERTY_NAME);
		}

		// The expected name is derived the same way on the running machine, so the assertion holds
		// on any OS.
		final String aDetected = OS.isLinux() ? StarrocksUtils.selectLinuxLibraryName(OS.getLinuxDistribution()) : null;
		assertEquals(aDetected != null ? aDetected : StarrocksUtils.DEFAULT_STARROCKS_LIBRARY_NAME, StarrocksUtils.getLibraryName());
	}
}
