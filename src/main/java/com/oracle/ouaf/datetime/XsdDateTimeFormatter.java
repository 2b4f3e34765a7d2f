/*
 * Converts date, time and date-time text in both directions between the ISO-8601 forms used by XML
 * Schema and the fixed patterns in the three OUAF formatters. Every method is static and keeps no
 * state. The ZoneId arguments set the zone of the output, or the zone assumed for input that has
 * no offset.
 */
package com.oracle.ouaf.datetime;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;

public final class XsdDateTimeFormatter {
    /**
     * The date and the hour are joined by a hyphen and the time fields by dots, and there is no
     * zone or fraction, so any fraction of a second is dropped on output.
     */
    public static final DateTimeFormatter OUAF_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH.mm.ss");
    public static final DateTimeFormatter OUAF_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    public static final DateTimeFormatter OUAF_TIME = DateTimeFormatter.ofPattern("HH.mm.ss");
    
    private XsdDateTimeFormatter(){}

    public static String convertXsdDatetimetoOuaf(final String xsdDateTime, final ZoneId inputTz, final ZoneId tz) {
        final DateTimeFormatter xsdDateTimeFormatter = DateTimeFormatter.ISO_DATE_TIME;
        final DateTimeFormatter ouafDateTimeFormatter = XsdDateTimeFormatter.OUAF_DATE_TIME.withZone(tz);
        // parseBest tries ZonedDateTime first, so input that carries an offset keeps its instant
        // and is shifted to tz by the formatter's withZone. Input without an offset falls back to
        // LocalDateTime and is placed in inputTz.
        TemporalAccessor accessor = xsdDateTimeFormatter.parseBest(xsdDateTime, ZonedDateTime::from, LocalDateTime::from);
        ZonedDateTime zdt = null;
        if (accessor instanceof ZonedDateTime) {
            zdt = (ZonedDateTime) accessor;
        } else {
            zdt = ((LocalDateTime)accessor).atZone(inputTz);
        }

        return zdt.format(ouafDateTimeFormatter);
    }

    public static String convertXsdDateToOuaf(final String xsdDate) {
        final LocalDate date = LocalDate.parse(xsdDate, DateTimeFormatter.ISO_DATE);       
        return date.format(XsdDateTimeFormatter.OUAF_DATE);
    }

    public static String convertXsdTimeToOuaf(String xsdTime) {
        final DateTimeFormatter xsdTimeFormatter = DateTimeFormatter.ISO_TIME;
        TemporalAccessor accessor = xsdTimeFormatter.parseBest(xsdTime, OffsetTime::from, LocalTime::from);
        LocalTime time;
        // An offset, if present, is discarded rather than applied, so the clock fields are kept
        // exactly as written.
        if (accessor instanceof OffsetTime) {
            time = ((OffsetTime)accessor).toLocalTime();
        } else {
            time = (LocalTime) accessor;
        }

        return time.format(XsdDateTimeFormatter.OUAF_TIME);
    }
    
    public static String convertOuafDateTimeToXsd(final String ouafDateTime, final ZoneId tz) {
        final DateTimeFormatter xsdDateTimeFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(tz);
        final DateTimeFormatter ouafDateTimeFormatter = XsdDateTimeFormatter.OUAF_DATE_TIME.withZone(tz);
        // The OUAF text has no zone, so withZone supplies tz for parsing, and the output carries
        // tz's offset at that instant.
        final ZonedDateTime dt = ZonedDateTime.parse(ouafDateTime, ouafDateTimeFormatter);        
        return dt.format(xsdDateTimeFormatter);
    }
    
    public static String convertOuafTimeToXsd(String ouafTime) {
        final DateTimeFormatter xsdTimeFormatter = DateTimeFormatter.ISO_TIME;
        final LocalTime dt = LocalTime.parse(ouafTime, OUAF_TIME);
        
        // The dots become colons, so 13.05.09 becomes 13:05:09. No offset is added, because
        // LocalTime has none.
        return dt.format(xsdTimeFormatter);
    }
}
