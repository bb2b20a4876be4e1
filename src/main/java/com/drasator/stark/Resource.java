package com.drasator.stark;

/**
 * A value that can be the subject or the context of a statement.
 */
public interface Resource extends Value {
}
