package com.fortify.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for a source scanner's annotation, which no package registry serves: marks a parameter
 * as checked for private data. It has no effect at run time.
 */
@Retention(RetentionPolicy.CLASS)
public @interface FortifyPrivacyValidate {
    String value();
}
