/*
 * Checks conversions between XSD forms, with a T, colons and an optional offset, and the dotted
 * OUAF form, such as 2024-07-01-10.15.30, in both directions.
 */
package com.oracle.ouaf.datetime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.ZoneId;
import java.time.format.DateTimeParseException;

import org.junit.jupiter.api.Test;

class XsdDateTimeFormatterTest {

    private static final ZoneId PARIS = ZoneId.of("Europe/Paris");
    private static final ZoneId UTC = ZoneId.of("UTC");

    @Test
    void convertsBothWays() {
        // An explicit offset beats the Paris default: 10:15 at +01:00 is 09:15 UTC, and the .250
        // fraction is dropped.
        assertEquals("2024-07-01-09.15.30", XsdDateTimeFormatter.convertXsdDatetimetoOuaf("2024-07-01T10:15:30.250+01:00", PARIS, UTC));
        // With no offset, Paris in July is +02:00, so 10:15 becomes 08:15 UTC.
        assertEquals("2024-07-01-08.15.30", XsdDateTimeFormatter.convertXsdDatetimetoOuaf("2024-07-01T10:15:30", PARIS, UTC));
        // The offset follows Paris daylight saving: +02:00 in July, +01:00 in January.
        assertEquals("2024-07-01T10:15:30+02:00", XsdDateTimeFormatter.convertOuafDateTimeToXsd("2024-07-01-10.15.30", PARIS));
        assertEquals("2024-01-01T10:15:30+01:00", XsdDateTimeFormatter.convertOuafDateTimeToXsd("2024-01-01-10.15.30", PARIS));

        // Offsets on a date or a time alone are dropped without shifting the value.
        assertEquals("2024-07-01", XsdDateTimeFormatter.convertXsdDateToOuaf("2024-07-01+02:00"));
        assertEquals("10.15.30", XsdDateTimeFormatter.convertXsdTimeToOuaf("10:15:30+05:00"));
        assertEquals("10.15.30", XsdDateTimeFormatter.convertXsdTimeToOuaf("10:15:30"));
        assertEquals("10:15:30", XsdDateTimeFormatter.convertOuafTimeToXsd("10.15.30"));

        // Each side's separator is required, so dots in XSD input or colons in OUAF input fail to
        // parse.
        assertThrows(DateTimeParseException.class, () -> XsdDateTimeFormatter.convertXsdTimeToOuaf("10.15.30"));
        assertThrows(DateTimeParseException.class, () -> XsdDateTimeFormatter.convertOuafTimeToXsd("10:15:30"));
    }
}
