/*
 * Field annotation kept at runtime, so reflection can read its two flags, tracked and logged; both
 * default to true when omitted.
 */
package com.dorvilor.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Tracked {
    public boolean tracked() default true;
    public boolean logged() default true;
}
