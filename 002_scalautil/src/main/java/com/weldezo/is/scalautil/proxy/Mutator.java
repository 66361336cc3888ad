/*
 * Runtime-visible method annotation that carries an array of event name strings.
 */
package com.weldezo.is.scalautil.proxy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Mutator {
    /**
     * When omitted, events holds a single entry, the string "!".
     */
    String[] events() default "!";
}
