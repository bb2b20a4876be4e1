package com.drasator.starrocks;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A file annotation
 */

@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface JniFile {

    /**
     * Define here the native entity type
     *
     * @return the declared native entity type
     */
    public String nativeEntityType() default "";
}
