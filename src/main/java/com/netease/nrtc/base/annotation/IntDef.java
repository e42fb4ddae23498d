/*
 * A source-only marker annotation; the compiler discards it, so only source tools can read it.
 */
package com.netease.nrtc.base.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lists the int values an annotated element may hold.
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.ANNOTATION_TYPE, ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
public @interface IntDef {
    // The allowed values; the default is empty, which lists none.
    int[] value() default {};
}
