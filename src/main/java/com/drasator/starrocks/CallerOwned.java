package com.drasator.starrocks;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A context annotation
 * <p/>
 * Indicates that this JNI method is called back in the caller context and
 * therefore the caller method should remain in the stack during the call time
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.PARAMETER)
public @interface CallerOwned {
}
