package com.norritec.shared.common;

/**
 * Checks on strings that may be null.
 */
public final class StringUtilities {

    private StringUtilities() {
    }

    /**
     * @return true if the value is null or holds only whitespace
     */
    public static boolean isBlankOrNull(String value) {
        // trim drops characters up to U+0020, so "\t\n" is blank, but a no-break space U+00A0 is
        // not.
        return value == null || value.trim().isEmpty();
    }

    /**
     * @return true if the value is null or ""
     */
    public static boolean isEmptyOrNull(String value) {
        // Whitespace is not empty: " " returns false here but true from isBlankOrNull.
        return value == null || value.isEmpty();
    }

    /**
     * @return true if the value is neither null nor ""
     */
    public static boolean notEmpty(String value) {
        return !isEmptyOrNull(value);
    }

    /**
     * @return true if the value holds a character that is not whitespace
     */
    public static boolean notEmptyOrBlank(String value) {
        // "" and "  " both return false.
        return !isBlankOrNull(value);
    }
}
