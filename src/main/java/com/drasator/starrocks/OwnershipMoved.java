package com.drasator.starrocks;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A context annotation
 * <p/>
 * Indicates that this JNI method is called with an argument whose pointer object will be released
 * by the target java method and therefore the source method should not dispose it during the call time
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.PARAMETER)
public @interface OwnershipMoved {
}
