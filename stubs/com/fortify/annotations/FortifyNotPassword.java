package com.fortify.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for a source scanner's annotation, which no package registry serves: marks a field
 * whose name looks like a password but holds none. It has no effect at run time.
 */
@Retention(RetentionPolicy.CLASS)
public @interface FortifyNotPassword {
}
