/* Stand-in for the data space client API, which can't be had here: a marker annotation for task classes. */
package com.mileren.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SupportCodeChange {
    String id();
}
