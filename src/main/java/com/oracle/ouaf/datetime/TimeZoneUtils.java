/*
 * Keeps a fixed table from abbreviated time-zone names to Java zone ids, and answers queries for
 * the zone ids that both java.util.TimeZone and java.time.ZoneId know. The static block fills
 * abbreviatedIds once when the class loads, and migrateAbbreviatedIds turns that table into one
 * UPDATE statement per key. getAvailableIDs builds the full id set on its first call and keeps it
 * in tzIds, while the offset form builds a new set on each call. Both forms pass their ids through
 * filterAvailableIds, which keeps only ids known to both APIs and drops any id without a '/'.
 */
package com.oracle.ouaf.datetime;

import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

/**
 * Utility class for Java Time Zone. It also provides abbreviated TimeZone
 * mapping to SQL statements to rectify existent data
 *
 */
public class TimeZoneUtils {
	/**
	 * Java Time Zone Id representation
	 */
	private static Set<String> tzIds = null;

	/**
	 * Mapping between abbreviated DB Time Zones and Java Time Zone ids, used to build the migration SQL.
	 */
	private static Map<String, String> abbreviatedIds;

	/**
	 * Every member is static, and the private constructor stops the class from being instantiated.
	 */
	private TimeZoneUtils() {
	}

	static {
		// Filled once when the class loads. Keys are the abbreviated names held in the database
		// and values are the Java ids that replace them; both are written verbatim into the SQL
		// built by migrateAbbreviatedIds, so quotes or spaces in a key or value end up in the
		// statement.
		// A fixed offset maps to an Etc/GMT id, whose sign is inverted: Etc/GMT-11 is eleven hours
		// ahead of UTC.
		abbreviatedIds = new HashMap<String, String>();

		// Entries are grouped by first letter only for reading. HashMap keeps no insertion order,
		// so the generated SQL lists the keys in hash order, not in this order.
		abbreviatedIds.put("ACDT", "Australia/Adelaide");
		// Values need not be unique. ACDT and ACST both become Australia/Adelaide, so rows that
		// held two different names end up holding the same name after migration.
		abbreviatedIds.put("ACST", "Australia/Adelaide");
		abbreviatedIds.put("ACT", "Brazil/Acre");
		abbreviatedIds.put("ADT", "America/Halifax");
		abbreviatedIds.put("AEDT", "Etc/GMT-11");
		abbreviatedIds.put("AEST", "Etc/GMT-10");
		abbreviatedIds.put("AFT", "Asia/Kabul");
		abbreviatedIds.put("AKDT", "Etc/GMT+8");
		abbreviatedIds.put("AKST", "Etc/GMT+9");
		abbreviatedIds.put("AMST", "Etc/GMT+3");
		abbreviatedIds.put("AMT", "Brazil/West");
		abbreviatedIds.put("ART", "America/Argentina/Buenos_Aires");
		abbreviatedIds.put("AST", "America/Halifax");
		abbreviatedIds.put("AWST", "Australia/Perth");
		abbreviatedIds.put("AZOST", "Atlantic/Azores");
		abbreviatedIds.put("AZOT", "Atlantic/Azores");
		abbreviatedIds.put("AZT", "Asia/Baku");
		abbreviatedIds.put("BDT", "Asia/Brunei");
		abbreviatedIds.put("BIOT", "Etc/GMT-6");
		abbreviatedIds.put("BIT", "Etc/GMT+12");
		abbreviatedIds.put("BOT", "America/La_Paz");
		abbreviatedIds.put("BRST", "America/Sao_Paulo");
		abbreviatedIds.put("BRT", "America/Sao_Paulo");
		abbreviatedIds.put("BST", "Asia/Dhaka");
		abbreviatedIds.put("BTT", "Asia/Thimphu");

		abbreviatedIds.put("CAT", "Etc/GMT-2");
		abbreviatedIds.put("CCT", "Indian/Cocos");
		abbreviatedIds.put("CDT", "Etc/GMT+4");
		abbreviatedIds.put("CEST", "Etc/GMT-2");
		abbreviatedIds.put("CET", "Etc/GMT-1");
		abbreviatedIds.put("CHADT", "Pacific/Chatham");
		abbreviatedIds.put("CHAST", "Pacific/Chatham");
		abbreviatedIds.put("CHOT", "Asia/Choibalsan");
		abbreviatedIds.put("CHOST", "Asia/Choibalsan");
		abbreviatedIds.put("CHST", "Pacific/Guam");
		abbreviatedIds.put("CHUT", "Pacific/Chuuk");
		abbreviatedIds.put("CIST", "Etc/GMT+8");
		abbreviatedIds.put("CIT", "Etc/GMT-8");
		abbreviatedIds.put("CKT", "Pacific/Rarotonga");
		abbreviatedIds.put("CLST", "America/Santiago");
		abbreviatedIds.put("CLT", "America/Santiago");
		abbreviatedIds.put("COST", "America/Bogota");
		abbreviatedIds.put("COT", "America/Bogota");
		abbreviatedIds.put("CST", "Etc/GMT+6");
		abbreviatedIds.put("CT", "Asia/Shanghai");
		abbreviatedIds.put("CVT", "Atlantic/Cape_Verde");
		abbreviatedIds.put("CWST", "Australia/Perth");
		abbreviatedIds.put("CXT", "Indian/Christmas");

		abbreviatedIds.put("DAVT", "Antarctica/Davis");
		abbreviatedIds.put("DDUT", "Antarctica/DumontDUrville");
		abbreviatedIds.put("DFT", "Etc/GMT-1");

		abbreviatedIds.put("EASST", "Pacific/Easter");
		abbreviatedIds.put("EAST", "Pacific/Easter");
		abbreviatedIds.put("EAT", "Etc/GMT-3");
		abbreviatedIds.put("ECT", "America/Guayaquil");
		abbreviatedIds.put("EDT", "Etc/GMT+4");
		abbreviatedIds.put("EEST", "Etc/GMT-3");
		abbreviatedIds.put("EET", "Etc/GMT-2");
		abbreviatedIds.put("EGST", "Etc/UTC");
		abbreviatedIds.put("EGT", "Etc/GMT+1");
		abbreviatedIds.put("EIT", "Etc/GMT-9");
		abbreviatedIds.put("EST", "Etc/GMT+5");

		abbreviatedIds.put("FET", "Etc/GMT-3");
		abbreviatedIds.put("FJT", "Pacific/Fiji");
		abbreviatedIds.put("FKST", "Atlantic/Stanley");
		abbreviatedIds.put("FKT", "Atlantic/Stanley");
		abbreviatedIds.put("FNT", "Etc/GMT+2");

		abbreviatedIds.put("GALT", "Pacific/Galapagos");
		abbreviatedIds.put("GAMT", "Pacific/Gambier");

		abbreviatedIds.put("GET", "Etc/GMT-4");
		abbreviatedIds.put("GFT", "Etc/GMT+3");
		abbreviatedIds.put("GILT", "Etc/GMT-12");
		abbreviatedIds.put("GIT", "Etc/GMT+9");
		// The GMT and UTC keys map to Etc ids that contain a '/', so the replacement names pass
		// isAbbreviatedTimeZone, while the plain GMT and UTC names would be treated as
		// abbreviated.
		abbreviatedIds.put("GMT", "Etc/GMT");
		abbreviatedIds.put("GST", "Etc/GMT+2");
		abbreviatedIds.put("GYT", "Etc/GMT+4");

		abbreviatedIds.put("HADT", "Etc/GMT+9");
		abbreviatedIds.put("HAEC", "Etc/GMT-2");
		abbreviatedIds.put("HAST", "Etc/GMT+10");
		abbreviatedIds.put("HKT", "Etc/GMT-8");
		abbreviatedIds.put("HMT", "Etc/GMT-5");

		abbreviatedIds.put("HOVST", "Etc/GMT-8");
		abbreviatedIds.put("HOVT", "Etc/GMT-7");

		abbreviatedIds.put("ICT", "Etc/GMT-7");
		abbreviatedIds.put("IDT", "Etc/GMT-3");
		abbreviatedIds.put("IOT", "Etc/GMT-3");
		abbreviatedIds.put("IRDT", "Asia/Tehran");
		abbreviatedIds.put("IRKT", "Etc/GMT-8");
		abbreviatedIds.put("IRST", "Asia/Tehran");
		abbreviatedIds.put("IST", "Asia/Kolkata");
		abbreviatedIds.put("JST", "Asia/Tokyo");
		abbreviatedIds.put("KGT", "Etc/GMT-6");

		abbreviatedIds.put("KOST", "Etc/GMT-11");
		abbreviatedIds.put("KRAT", "Etc/GMT-7");
		abbreviatedIds.put("KST", "Asia/Seoul");

		abbreviatedIds.put("LHST", "Australia/Lord_Howe");
		// LHST is put again with the same value, and the map still holds a single LHST entry.
		abbreviatedIds.put("LHST", "Australia/Lord_Howe");
		abbreviatedIds.put("LINT", "Pacific/Kiritimati");
		abbreviatedIds.put("MAGT", "Asia/Magadan");
		abbreviatedIds.put("MART", "Pacific/Marquesas");
		abbreviatedIds.put("MAWT", "Antarctica/Mawson");
		abbreviatedIds.put("MDT", "Etc/GMT+6");
		abbreviatedIds.put("MET", "Etc/GMT-1");
		abbreviatedIds.put("MEST", "Etc/GMT-2");
		abbreviatedIds.put("MHT", "Pacific/Majuro");
		abbreviatedIds.put("MIST", "Antarctica/Macquarie");
		abbreviatedIds.put("MIT", "Pacific/Marquesas");
		abbreviatedIds.put("MMT", "Asia/Rangoon");
		abbreviatedIds.put("MSK", "Europe/Moscow");
		abbreviatedIds.put("MST", "Etc/GMT+7");
		abbreviatedIds.put("MUT", "Indian/Mauritius");
		abbreviatedIds.put("MVT", "Indian/Maldives");
		abbreviatedIds.put("MYT", "Asia/Kuala_Lumpur");

		abbreviatedIds.put("NCT", "Pacific/Noumea");
		abbreviatedIds.put("NDT", "America/St_Johns");
		abbreviatedIds.put("NFT", "Pacific/Norfolk");
		abbreviatedIds.put("NPT", "Asia/Kathmandu");
		abbreviatedIds.put("NST", "America/St_Johns");
		abbreviatedIds.put("NT", "America/St_Johns");
		abbreviatedIds.put("NUT", "Pacific/Niue");
		abbreviatedIds.put("NZDT", "Pacific/Auckland");
		abbreviatedIds.put("NZST", "Pacific/Auckland");

		abbreviatedIds.put("OMST", "Asia/Omsk");
		abbreviatedIds.put("ORAT", "Asia/Oral");

		abbreviatedIds.put("PDT", "Etc/GMT+7");
		abbreviatedIds.put("PET", "America/Lima");
		abbreviatedIds.put("PETT", "Asia/Kamchatka");
		abbreviatedIds.put("PGT", "Pacific/Port_Moresby");
		abbreviatedIds.put("PHOT", "Pacific/Enderbury");
		abbreviatedIds.put("PKT", "Asia/Karachi");
		abbreviatedIds.put("PMDT", "America/Miquelon");
		abbreviatedIds.put("PMST", "America/Miquelon");
		abbreviatedIds.put("PONT", "Pacific/Pohnpei");
		abbreviatedIds.put("PST", "Etc/GMT+8");

		abbreviatedIds.put("PYST", "America/Asuncion");
		abbreviatedIds.put("PYT", "America/Asuncion");

		abbreviatedIds.put("RET", "Indian/Reunion");
		abbreviatedIds.put("ROTT", "Antarctica/Rothera");

		abbreviatedIds.put("SAKT", "Asia/Sakhalin");
		abbreviatedIds.put("SAMT", "Europe/Samara");
		abbreviatedIds.put("SAST", "Africa/Johannesburg");
		abbreviatedIds.put("SBT", "Pacific/Guadalcanal");
		abbreviatedIds.put("SCT", "Indian/Mahe");
		abbreviatedIds.put("SGT", "Asia/Singapore");
		abbreviatedIds.put("SLST", "Asia/Colombo");
		abbreviatedIds.put("SRET", "Asia/Srednekolymsk");
		abbreviatedIds.put("SRT", "America/Paramaribo");
		abbreviatedIds.put("SST", "Pacific/Samoa");
		// A put with a key already present replaces the earlier value. SST therefore keeps
		// Asia/Singapore, and only that update is generated for SST.
		abbreviatedIds.put("SST", "Asia/Singapore");

		abbreviatedIds.put("SYOT", "Antarctica/Syowa");

		abbreviatedIds.put("TAHT", "Pacific/Tahiti");
		abbreviatedIds.put("THA", "Asia/Bangkok");
		abbreviatedIds.put("TFT", "Indian/Kerguelen");
		abbreviatedIds.put("TJT", "Asia/Dushanbe");
		abbreviatedIds.put("TKT", "Etc/GMT-13");
		abbreviatedIds.put("TLT", "Asia/Dili");
		abbreviatedIds.put("TMT", "Asia/Ashgabat");
		abbreviatedIds.put("TOT", "Pacific/Tongatapu");
		abbreviatedIds.put("TVT", "Pacific/Funafuti");

		abbreviatedIds.put("ULAST", "Asia/Ulaanbaatar");
		abbreviatedIds.put("ULAT", "Asia/Ulaanbaatar");
		abbreviatedIds.put("USZ1", "Europe/Kaliningrad");
		abbreviatedIds.put("UTC", "Etc/UTC");
		abbreviatedIds.put("UYST", "America/Montevideo");
		abbreviatedIds.put("UYT", "America/Montevideo");
		abbreviatedIds.put("UZT", "Asia/Tashkent");

		abbreviatedIds.put("VET", "America/Caracas");
		abbreviatedIds.put("VLAT", "Asia/Vladivostok");
		abbreviatedIds.put("VOLT", "Europe/Volgograd");
		abbreviatedIds.put("VOST", "Antarctica/Vostok");
		abbreviatedIds.put("VUT", "Pacific/Efate");

		abbreviatedIds.put("WAKT", "Pacific/Wake");
		abbreviatedIds.put("WAST", "Etc/GMT-2");
		abbreviatedIds.put("WAT", "Etc/GMT-1");
		abbreviatedIds.put("WEST", "Etc/GMT-1");
		abbreviatedIds.put("WET", "Etc/UTC");
		abbreviatedIds.put("WIT", "Asia/Jakarta");
		abbreviatedIds.put("WST", "Australia/Perth");

		abbreviatedIds.put("YAKT", "Asia/Yakutsk");
		abbreviatedIds.put("YEKT", "Asia/Yekaterinburg");

	}

	/**
	 * The first call builds the set from every TimeZone id and stores it in tzIds. Later calls
	 * return that same set object, so a change made to it by one caller is seen by every later
	 * caller.
	 */
	public static Set<String> getAvailableIDs() {
		if (tzIds == null) {
			String[] ids = TimeZone.getAvailableIDs();
			tzIds = filterAvailableIds(ids);
		}
		return tzIds;
	}
	/**
	 * rawOffset is in milliseconds, as TimeZone.getAvailableIDs expects, so 3600000 asks for zones
	 * whose standard offset is one hour ahead of UTC. The result goes through the same filter as
	 * the full list.
	 */
	public static Set<String> getAvailableIDs(int rawOffset) {
		// Offset-specific results are not cached, so they never mix with the full list
		String[] ids = TimeZone.getAvailableIDs(rawOffset);
		return filterAvailableIds(ids);
	}

	/**
	 * Returns the ids that are present both in the given array and in ZoneId's available set,
	 * minus those flagged by isAbbreviatedTimeZone. An id with no '/', such as EST, is dropped
	 * even when both APIs know it, while Europe/Paris is kept when both know it. An empty array
	 * gives an empty set.
	 */
	private static Set<String> filterAvailableIds(String[] ids){
		Set<String> javaIds = new HashSet<String>(Arrays.asList(ids));
		// The ZoneId ids are copied into a local HashSet, so retainAll and the filter below act
		// only on that local set.
		Set<String> availableIds = new HashSet<String>(ZoneId.getAvailableZoneIds());	
		availableIds.retainAll(javaIds);
		// CollectionUtils.filter removes in place every element for which evaluate returns false,
		// so only ids that are not abbreviated remain.
		CollectionUtils.filter(availableIds, new Predicate() {
			public boolean evaluate(Object input) {
				return !isAbbreviatedTimeZone((String) input);
			}
		});
		return availableIds;
	}

	/**
	 * A Time Zone ID is treated as abbreviated when it is null or has no '/' separator.
	 * 
	 * @param id
	 *            Time Zone ID to check
	 * @return true if it is an abbreviated Time Zone, false otherwise.
	 */
	private static boolean isAbbreviatedTimeZone(String id) {
		// "Asia/Tokyo" has '/' at index 4, so it is not abbreviated. "UTC" gives -1, so it is
		// treated as abbreviated. A null id counts as abbreviated, so it is filtered out instead
		// of causing an error.
		return id == null || id.indexOf('/') == -1;
	}

	/**
	 * Builds one string holding one statement per map key, each ending with a semicolon and a
	 * newline. Nothing is executed here. The entry JST to Asia/Tokyo produces: update CI_TIME_ZONE
	 * set F1_TIMEZONE_NAME='Asia/Tokyo' where F1_TIMEZONE_NAME='JST'; Because the table is filled
	 * in the static block and is never empty, the result is never empty.
	 */
	public static String migrateAbbreviatedIds() {
		String sqlCommands = "";
		for (Map.Entry<String, String> entry : abbreviatedIds.entrySet()) {
			// No key contains a '/' and every value does, so a value never matches another key's
			// where clause. Running the script a second time therefore matches no rows that the
			// first run changed.
			sqlCommands = sqlCommands + "update CI_TIME_ZONE set F1_TIMEZONE_NAME='" + entry.getValue()
					+ "' where F1_TIMEZONE_NAME='" + entry.getKey() + "';\n";
		}

		// The statements follow the map's iteration order. The order does not affect the outcome,
		// because each statement matches a different name.
		return sqlCommands;
	}
}
