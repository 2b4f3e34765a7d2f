package com.norritec.shared.common;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves every external entity to empty input, so that no parser fetches one.
 */
public class NoOpEntityResolver implements EntityResolver {

    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // Returns empty content instead of null, because a null return makes the parser open the
        // system id itself.
        return new InputSource(new StringReader(""));
    }
}
