package com.oracle.ouaf.datetime;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class TimeZoneUtilsTest {

    @Test
    void listsOnlyRegionIdsAndMigratesAbbreviations() {
        Set<String> all = TimeZoneUtils.getAvailableIDs();
        assertTrue(all.contains("America/Halifax"));
        assertFalse(all.contains("EST"));
        assertFalse(all.contains("UTC"));

        Set<String> plusOne = TimeZoneUtils.getAvailableIDs(3600000);
        assertTrue(plusOne.contains("Europe/Paris"));
        assertFalse(plusOne.contains("America/Halifax"));
        assertTrue(plusOne.stream().allMatch(id -> TimeZone.getTimeZone(id).getRawOffset() == 3600000));

        String sql = TimeZoneUtils.migrateAbbreviatedIds();
        assertTrue(sql.contains("update CI_TIME_ZONE set F1_TIMEZONE_NAME='Asia/Tokyo' where F1_TIMEZONE_NAME='JST';\n"));
    }
}
