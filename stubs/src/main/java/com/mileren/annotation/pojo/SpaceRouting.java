/* Stand-in for the data space client API, which can't be had here: marks the getter of a POJO entry that the space reads. */
package com.mileren.annotation.pojo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SpaceRouting {
}
