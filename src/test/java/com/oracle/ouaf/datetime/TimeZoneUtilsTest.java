/*
 * Checks TimeZoneUtils: its ID list keeps region IDs but drops abbreviations such as EST and UTC,
 * filtering by a raw offset in milliseconds keeps only zones with that offset, and the migration
 * SQL rewrites abbreviations to IDs from that same list.
 */
package com.oracle.ouaf.datetime;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class TimeZoneUtilsTest {

    @Test
    void listsOnlyRegionIdsAndMigratesAbbreviations() {
        Set<String> all = TimeZoneUtils.getAvailableIDs();
        assertTrue(all.contains("America/Halifax"));
        assertFalse(all.contains("EST"));
        assertFalse(all.contains("UTC"));

        // 3600000 ms is one hour, so Paris is kept and Halifax, at minus four hours, is not.
        Set<String> plusOne = TimeZoneUtils.getAvailableIDs(3600000);
        assertTrue(plusOne.contains("Europe/Paris"));
        assertFalse(plusOne.contains("America/Halifax"));
        assertTrue(plusOne.stream().allMatch(id -> TimeZone.getTimeZone(id).getRawOffset() == 3600000));

        String sql = TimeZoneUtils.migrateAbbreviatedIds();
        assertTrue(sql.contains("update CI_TIME_ZONE set F1_TIMEZONE_NAME='Asia/Tokyo' where F1_TIMEZONE_NAME='JST';\n"));
        // Etc IDs invert the sign, so Etc/GMT-11 is UTC+11.
        assertTrue(sql.contains("update CI_TIME_ZONE set F1_TIMEZONE_NAME='Etc/GMT-11' where F1_TIMEZONE_NAME='AEDT';\n"));
        // Each target ID in the SQL must be in the list; the ID is also the failure message.
        Matcher ids = Pattern.compile("set F1_TIMEZONE_NAME='([^']*)'").matcher(sql);
        while (ids.find()) {
            assertTrue(all.contains(ids.group(1)), ids.group(1));
        }
    }
}
