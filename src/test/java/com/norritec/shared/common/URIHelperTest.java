/*
 * Drives URIHelper through the configured substitution variables, white list and file-storage
 * rules, and expects URIHelperException for each refusal. The cache test swaps in an empty white
 * list and an empty variables file partway through, and the order of its flushes and sleep shows
 * that values come from the cache until it expires or is flushed.
 */
package com.norritec.shared.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norritec.shared.common.URIHelper.URIHelperException;
import com.norritec.shared.environ.ApplicationProperties;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class URIHelperTest {

    @BeforeAll
    static void configure() {
        // A one-second URI cache TTL, set before initialize, lets the cache test outlive an entry
        // with an 1100 ms sleep.
        System.setProperty(ApplicationProperties.URI_CACHE_TTL_SECS, "1");
        ApplicationProperties.initialize();
    }

    @Test
    void expandsVariablesAndChecksTheWhiteList() throws Exception {
        assertEquals("http://localhost:8001/soa/services/x", URIHelper.getExpandedAndValidatedValue("@SOA@/services/x"));
        assertEquals("http://localhost:8001/soa/ref/y", URIHelper.getExpandedAndValidatedValue("@REF@/y"));
        // TRUSTED expands to a value ending in a slash, so page follows it directly; the result is
        // accepted, though the same URL written out below is refused.
        assertEquals("http://elsewhere.test/page", URIHelper.getExpandedAndValidatedValue("@TRUSTED@page"));
        URIHelper.expandAndValidate("http://localhost:8001/direct");

        assertThrows(URIHelperException.class, () -> URIHelper.expandAndValidate("@ELSEWHERE@page"));
        assertThrows(URIHelperException.class, () -> URIHelper.expandAndValidate("http://elsewhere.test/page"));
        assertThrows(URIHelperException.class, () -> URIHelper.expandAndValidate("http://localhost:8001/a/../b"));
        assertThrows(URIHelperException.class, () -> URIHelper.expandAndValidate("http://localhost:8001/a/./b"));
        assertThrows(URIHelperException.class, () -> URIHelper.expandAndValidate(" "));
    }

    @Test
    void refusesBadSubstitutionVariables() {
        // SELF, LOOP and the unknown NOPE fail, as do a marker after the start, a stray @ after
        // the expansion and an unclosed marker.
        assertThrows(URIHelperException.class, () -> URIHelper.expandAndValidate("@SELF@"));
        assertThrows(URIHelperException.class, () -> URIHelper.expandAndValidate("@LOOP@"));
        assertThrows(URIHelperException.class, () -> URIHelper.expandAndValidate("@NOPE@/x"));
        assertThrows(URIHelperException.class, () -> URIHelper.expandAndValidate("http://localhost:8001/@SOA@"));
        assertThrows(URIHelperException.class, () -> URIHelper.expandAndValidate("@SOA@/a@b"));
        assertThrows(URIHelperException.class, () -> URIHelper.expandAndValidate("@SOA"));
    }

    @Test
    void checksFileStorageValues() throws Exception {
        assertEquals("file-storage://EXPORTS/out/day1.csv", URIHelper.getExpandedAndValidatedValue("file-storage://EXPORTS/out/day1.csv"));
        // STORE expands to the storage root, so both spellings give the same value.
        assertEquals("file-storage://EXPORTS/out/day1.csv", URIHelper.getExpandedAndValidatedValue("@STORE@out/day1.csv"));
        assertThrows(URIHelperException.class, () -> URIHelper.expandAndValidate("file-storage://EXPORTS/../etc/passwd"));
        assertThrows(URIHelperException.class, () -> URIHelper.expandAndValidate("file-storage:///out.csv"));
    }

    @Test
    void servesValidatedValuesFromTheCacheUntilItExpiresOrIsFlushed(@TempDir Path dir) throws Exception {
        Path empty = Files.write(dir.resolve("empty.xml"), "<whiteList/>".getBytes());
        // Both values are validated while the default white list is in force, which puts them in
        // the cache.
        URIHelper.expandAndValidate("http://localhost:8001/cached");
        URIHelper.expandAndValidate("http://localhost:8001/flushed");
        ApplicationProperties.putProperty(ApplicationProperties.OUAF_WHITELIST_FILE, empty.toString());
        URLValidator.flushWhiteList();
        try {
            // This call is still accepted under the empty white list because the entry cached
            // above is served.
            URIHelper.expandAndValidate("http://localhost:8001/cached");
            URIHelper.flushUriCachedEntries();
            // After the flush the value is checked again, and the empty list refuses it.
            assertThrows(URIHelperException.class, () -> URIHelper.expandAndValidate("http://localhost:8001/flushed"));

            URIHelper.expandAndValidate("@TRUSTED@cached");
            // The sleep outlives the one-second TTL, so the entry cached just above has expired
            // and the variable is expanded again from the empty file.
            Thread.sleep(1100);
            ApplicationProperties.putProperty(ApplicationProperties.OUAF_URI_SUBST_VARS_FILE, empty.toString());
            URISubstitutionVariableHelper.flushCachedVariables();
            assertThrows(URIHelperException.class, () -> URIHelper.expandAndValidate("@TRUSTED@cached"));
        } finally {
            // Restores the default properties and empties the caches so that later tests see the
            // shipped configuration.
            ApplicationProperties.initialize();
            URIHelper.flushUriHelperCaches();
        }
    }
}
