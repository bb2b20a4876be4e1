package com.selrobex.common.base;

/**
 * An object holding resources (usually native memory) that must be released explicitly.
 */
public interface Disposable {
	void dispose();
}
