/*
 * Checks that a value is a file-storage URI with a non-blank storage name and a path free of dot
 * segments, and reports every failure, syntax errors included, as MalformedURLException.
 */
package com.norritec.shared.common;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Validates file-storage values: file-storage://NAME/path, where NAME names the configured
 * storage and the path has no "." or ".." segment.
 */
public final class FileAdapterSharedValidator {

    private static final String SCHEME = "file-storage";

    private FileAdapterSharedValidator() {
    }

    public static void validate(String value) throws MalformedURLException {
        URI uri;
        try {
            uri = new URI(value);
        } catch (URISyntaxException e) {
            throw new MalformedURLException("Invalid file-storage value " + value + ": " + e.getMessage());
        }
        if (!SCHEME.equals(uri.getScheme()) || StringUtilities.isBlankOrNull(uri.getAuthority())) {
            throw new MalformedURLException("The value " + value + " is not of the form " + SCHEME + "://NAME/path");
        }
        String path = uri.getPath();
        if (path != null) {
            // getPath returns the decoded path, so %2E%2E is caught as ..; the empty segments from
            // a leading or doubled slash pass.
            for (String segment : path.split("/")) {
                if (".".equals(segment) || "..".equals(segment)) {
                    throw new MalformedURLException("There should be no \".\" or \"..\" segment in " + value);
                }
            }
        }
    }
}
