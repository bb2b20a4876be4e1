/*
 * Forwards server-key and data-key administration to native methods, passing each one the kernel
 * address captured at construction together with the caller's passwords or pass phrases. No state
 * is kept on the Java side besides that address, so the calls here need no particular order; any
 * sequencing rules sit in the native code. Only fileKeyList does Java-side work, copying the
 * native string array into a new mutable list.
 */
package com.drasator.starrocks.encryption;

import com.selrobex.drasator.DrasatorException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class ServerKeyManager
{
	/**
	 * Set once in the constructor and passed unchanged as the first argument of every native call.
	 */
	private final long nativeKernelAddress;

	public ServerKeyManager(final long nativeKernelAddress) {
		this.nativeKernelAddress = nativeKernelAddress;
	}

	public void addServerKey(final String thePassword) {
		serverKeyAddInternal(nativeKernelAddress, thePassword);
	}

	public void changeServerKey(final String theOldPassword, final String theNewPassword) {
		serverKeyChangeInternal(nativeKernelAddress, theOldPassword, theNewPassword);
	}

	public void removeServerKey(final String thePassword) throws DrasatorException {
		serverKeyRemoveInternal(nativeKernelAddress, thePassword);
	}

	public  void addDataKey(final String thePassPhrase, final String keyName) throws DrasatorException {
		addDataKeyInternal(nativeKernelAddress, thePassPhrase, keyName);
	}

	public  void disableDataEncryption(final String thePassPhrase) throws DrasatorException {
		disableDataEncryptionInternal(nativeKernelAddress, thePassPhrase);
	}

	/**
	 * Collections.addAll copies the array in index order into a fresh ArrayList, so the caller may
	 * modify the result; an empty array yields an empty list.
	 */
	public Collection<String> fileKeyList(final String thePassPhrase) {
		final List<String> list_ret = new ArrayList<>();
		final String[] str_array = fileKeyListInternal(nativeKernelAddress, thePassPhrase);
		Collections.addAll(list_ret, str_array);
		return list_ret;
	}

	private native String[] fileKeyListInternal(final long theNativeKernel, final String thePassPhrase);

	private native void serverKeyAddInternal(final long theNativeKernel, final String thePassword);

	private native void serverKeyChangeInternal(final long theNativeKernel,
	                                            final String theOldPassword,
	                                            final String theNewPassword);

	private native void serverKeyRemoveInternal(final long theNativeKernel, final String thePassword);

	private native void addDataKeyInternal(final long theNativeKernel,
	                                       final String thePassPhrase,
	                                       final String keyName);

	private native void disableDataEncryptionInternal(final long theNativeKernel,
	                                                  final String thePassPhrase);
}
