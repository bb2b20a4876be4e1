package com.drasator.starrocks;

import com.selrobex.common.LinuxDistribution;
import com.selrobex.common.OS;
import com.selrobex.common.base.Pair;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the binding interface for auxillary native methods.
 */
public final class StarrocksUtils {

	/**
	 * Logger shared by the library selection, loading and version checks below.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(StarrocksUtils.class);

	public static final String DEFAULT_STARROCKS_LIBRARY_NAME = "Starrocks";

	/**
	 * If this environment variable is set, then it is assumed a starrocks native lib from a development environment is being used. This  library bypasses the exact-match checking between the
	 * Java library version and the native library version.
	 */
	public static final String DEBUG_DEVEL_BUILD = "DRASATOR_DEVEL_DEBUG";

	public static final String STARROCKS_LIBRARY_PROPERTY_NAME = "com.drasator.starrocks.library";

	/**
	 * The order in which to check the linux distributions
	 */
	private static final ImmutableList<Pair<Predicate<LinuxDistribution>, String>> librarySelectors = ImmutableList.of(
		Pair.create((Predicate<LinuxDistribution>) StarrocksUtils::isCentos7, "Starrocks-CentOS-7"),
		Pair.create((Predicate<LinuxDistribution>) StarrocksUtils::isRHEL7, "Starrocks-CentOS-7"),
		Pair.create((Predicate<LinuxDistribution>) StarrocksUtils::isSupportedUbuntu, "Starrocks"),
		Pair.create((Predicate<LinuxDistribution>) StarrocksUtils::isSupportedAWSLinux, "Starrocks")
	);


	/**
	 * Matches CentOS major version 7 only, whatever the minor version.
	 */
	private static boolean isCentos7(LinuxDistribution theDistribution) {
		return theDistribution.getDistribution() == LinuxDistribution.Distribution.CENTOS && theDistribution.getMajorVersion() == 7;
	}

	private static boolean isRHEL7(LinuxDistribution theDistribution) {
		return theDistribution.getDistribution() == LinuxDistribution.Distribution.RHEL && theDistribution.getMajorVersion() == 7;
	}

	private static boolean isSupportedUbuntu(LinuxDistribution theDistribution) {
		//ubuntu 16-04 or 18-04
		if (theDistribution.getDistribution() != LinuxDistribution.Distribution.UBUNTU) {
			return false;
		}
		// Only 16.04 and 18.04 qualify; an Ubuntu 18.10 or 20.04 fails here and falls back to the
		// default library.
		return (  theDistribution.getMajorVersion() == 18 || theDistribution.getMajorVersion() == 16) && theDistribution.getMinorVersion() == 4;
	}

	private static boolean isSupportedAWSLinux(LinuxDistribution theDistribution) {
		return theDistribution.getDistribution() == LinuxDistribution.Distribution.AMAZON_LINUX &&
			   theDistribution.getMajorVersion() == 2;
	}

	/**
	 * Walks the selectors in list order and returns the first match, so an earlier entry wins when
	 * two predicates accept the same distribution.
	 */
	@VisibleForTesting
	static String selectLinuxLibraryName(LinuxDistribution theDistribution) {
		for (Pair<Predicate<LinuxDistribution>, String> aEntry : librarySelectors) {
			if (aEntry.first.test(theDistribution)) {
				return aEntry.second;
			}
		}
		// Null means no selector matched; the caller then uses the default library.
		return null;
	}

	/**
	 * Return the Starrocks library name to load.  If an override has been configured as a system property then it will be used.  If the system is Linux it will attempt to determine the specific
	 * linux distribution and version and load a matching library.  If none can be found, it will request the generic default library which can work in some cases.  If the platform is not linux then
	 * it will return the <code>DEFAULT_STARROCKS_LIBRARY_NAME</code>.
	 *
	 * @return String
	 */
	@VisibleForTesting
	static String getLibraryName() {
		// A set system property wins over any distribution detection, including on non-Linux
		// platforms.
		String aName = System.getProperty(STARROCKS_LIBRARY_PROPERTY_NAME);
		if (aName != null) {
			LOGGER.info("Using starrock {} from the System property {}.", aName, STARROCKS_LIBRARY_PROPERTY_NAME);
			return aName;
		}

		// Distribution detection runs only on Linux; other platforms go straight to the default
		// name.
		if (OS.isLinux()) {
			String aLibName = selectLinuxLibraryName(OS.getLinuxDistribution());
			if (aLibName != null) {
				return aLibName;
			}
			else {
				LOGGER.warn("No explicitly supported Linux distribution was found.  Proceeding with the default native library.");
			}
		}

		// Also reached on Linux when no selector matched, after the warning above.
		return DEFAULT_STARROCKS_LIBRARY_NAME;
	}

	/**
	 * Loads the chosen native library through the JVM search path; any failure is logged and
	 * rethrown unchanged.
	 */
	public static void loadLibrary() {
		String libName = getLibraryName();

		try {
			LOGGER.debug("Attempting to load the library {}", libName);
			System.loadLibrary(libName);
		}
		catch (Throwable e) {
			dumpLibraryInformation(libName, e);
			LOGGER.error("Unable to load native library" + "(native library name =" + libName + ")", e);
			throw e;
		}
	}

	public static native String getLibVersion();

	/**
	 * Throws IllegalStateException when the native version is absent, null or, unless the devel
	 * environment variable is set, not exactly equal to the given version.
	 */
	public static void checkLibraryVersion(String theVersion) {
		String aNativeLibVersion;
		try {
			// Must run after loadLibrary; otherwise the call raises UnsatisfiedLinkError and is
			// reported as a library too old to carry a version.
			aNativeLibVersion = getLibVersion();
		}
		catch (UnsatisfiedLinkError ule) {
			// This means that the native library was so old that does not have even a version number
			LOGGER.error("The native library failed to load", ule);
			throw new IllegalStateException(
				"The linked Native Library is too old to be used. It should be <" + theVersion + ">, but is too old even to have a version");
		}
		if (aNativeLibVersion == null) {
			throw new IllegalStateException("Unknown native library version: Should be <" + theVersion + ">");
		}

		// allow a starrocks native lib from a devel environment be loaded and bypass the exact-match version test
		// between the native lib and the java one
		if (System.getenv(DEBUG_DEVEL_BUILD) == null) {
			if (!aNativeLibVersion.equals(theVersion)) {
				throw new IllegalStateException(
					"Native Library version does not match the version set by Java. It should be <" + theVersion + ">, but is <" + aNativeLibVersion + ">. Drasator cannot run in this environment");
			}
		}
		// Also logged when the devel bypass skipped the comparison.
		LOGGER.debug("Native and Java library versions match");
	}

	/**
	 * Logs both search paths so a load failure shows where the JVM and the loader looked; null
	 * values print as "null".
	 */
	private static void dumpLibraryInformation(String theLibraryName, Throwable theError) {
		String libraryPath = System.getProperty("java.library.path");
		String ldLibraryPath = System.getenv("LD_LIBRARY_PATH");

		String errorMsg = "Unable to load native library" + "(" + theLibraryName + "):" + "\njava.library.path = <" + libraryPath + ">\nLD_LIBRARY_PATH = {" + ldLibraryPath + "}";

		LOGGER.error(errorMsg, theError);
	}

	@VisibleForTesting
	public static native void initTestEncryptionEnvironment(String theDbname);

	@VisibleForTesting
	public static native void mangleIndex(long theDBAddress, long theIndexAddress);

	@VisibleForTesting
	public static native void dropIndex(long theDBAddress, long theIndexAddress);

	@VisibleForTesting
	public static native void dropIndexFull(long theDBAddress, long theIndexAddress);

	@VisibleForTesting
	public static native void mangleDictionary(long theDBAddress, long theDictionaryAddress);

	@VisibleForTesting
	public static native void mangleIndexFull(long theDBAddress, long theIndexAddress);

}
