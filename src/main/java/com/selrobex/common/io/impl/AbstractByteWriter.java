package com.selrobex.common.io.impl;

import com.selrobex.common.io.ByteWriter;

/**
 * Base of {@link ByteWriter} implementations.
 */
public abstract class AbstractByteWriter implements ByteWriter {
}
