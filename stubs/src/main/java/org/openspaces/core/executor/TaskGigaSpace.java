/* Stand-in for the data space client API, which can't be had here: marks the field of a task that gets the GigaSpace it runs on. */
package org.openspaces.core.executor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TaskGigaSpace {
}
