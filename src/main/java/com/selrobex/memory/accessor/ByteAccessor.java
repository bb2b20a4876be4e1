package com.selrobex.memory.accessor;

import com.selrobex.memory.accessor.impl.byteaccessors.ByteArrayAccessor;

/**
 * Reads and writes single bytes of a resource at an offset.
 *
 * @param <T> the type of the resource
 */
public interface ByteAccessor<T> {

	/**
	 * Accesses a {@link MemoryAccessor}; the offset is the absolute memory address.
	 */
	ByteAccessor<MemoryAccessor> MEMORY_ACCESSOR_BYTE_ACCESSOR = new ByteAccessor<MemoryAccessor>() {
		@Override
		public void putByte(final MemoryAccessor theResource, final long theOffset, final byte theValue) {
			theResource.putByte(theOffset, theValue);
		}

		@Override
		public byte getByte(final MemoryAccessor theResource, final long theOffset) {
			return theResource.getByte(theOffset);
		}
	};

	ByteAccessor<byte[]> BYTE_ARRAY_BYTE_ACCESSOR = ByteArrayAccessor.INSTANCE;

	void putByte(T theResource, long theOffset, byte theValue);

	byte getByte(T theResource, long theOffset);
}
