/*
 * Checks URLValidator.isAllowed against the default white list, against a customer file added on
 * top and with validation switched off, and checks how white list XML is judged. Properties and
 * the cached white list are reset before and after each test, because putProperty changes and a
 * loaded list would otherwise carry over.
 */
package com.norritec.shared.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norritec.shared.common.URLValidator.ConfigurationException;
import com.norritec.shared.environ.ApplicationProperties;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class URLValidatorTest {

    @BeforeEach
    @AfterEach
    void reset() {
        ApplicationProperties.initialize();
        URLValidator.flushWhiteList();
    }

    @Test
    void allowsOnlyWhatTheWhiteListNames() {
        // Only http on localhost port 8001 is expected to pass; another port, no port, another
        // scheme, a relative path and the empty string fail.
        assertTrue(URLValidator.isAllowed("http://localhost:8001/any/path"));
        assertFalse(URLValidator.isAllowed("http://localhost:9999/any/path"));
        assertFalse(URLValidator.isAllowed("http://localhost/any/path"));
        assertFalse(URLValidator.isAllowed("ftp://localhost:8001/file"));
        assertFalse(URLValidator.isAllowed("relative/path"));
        assertFalse(URLValidator.isAllowed(""));
    }

    @Test
    void matchesHostWildcardsPortsAndPaths() {
        assertTrue(URLValidator.isAllowed("https://api.example.com/x"));
        assertTrue(URLValidator.isAllowed("https://api.example.com:8443/x"));
        assertFalse(URLValidator.isAllowed("https://api.example.org/x"));
        // apiXexample.com is refused while api.example.com passes with or without a port, so the
        // host match does not let X stand in for the dot.
        assertFalse(URLValidator.isAllowed("https://apiXexample.com/x"));
        assertTrue(URLValidator.isAllowed("http://docs.test/manual"));
        // A path rule lets /manual through but not /other.
        assertFalse(URLValidator.isAllowed("http://docs.test/other"));
        assertTrue(URLValidator.isAllowed("file:///opt/docs/readme.txt"));
        assertFalse(URLValidator.isAllowed("file:///opt/docs/secret.txt"));
        // JDBC thin URLs pass in both the @host:port:SID and @//host:port/service forms; port 1522
        // fails.
        assertTrue(URLValidator.isAllowed("jdbc:oracle:thin:@dbhost:1521:ORCL"));
        assertTrue(URLValidator.isAllowed("jdbc:oracle:thin:@//dbhost:1521/service"));
        assertFalse(URLValidator.isAllowed("jdbc:oracle:thin:@dbhost:1522/service"));
    }

    @Test
    void addsTheCustomerFileAndAllowsAllWhenValidationIsOff(@TempDir Path dir) throws Exception {
        Path customer = Files.write(dir.resolve("customer.xml"),
                "<whiteList><uri><scheme>http</scheme><host>partner.test</host></uri></whiteList>".getBytes());
        assertFalse(URLValidator.isAllowed("http://partner.test/feed"));
        ApplicationProperties.putProperty(ApplicationProperties.CUST_WHITELIST_FILE, customer.toString());
        // Setting the property alone changes nothing while the white list stays cached; the flush
        // below reloads it.
        assertFalse(URLValidator.isAllowed("http://partner.test/feed"));
        URLValidator.flushWhiteList();
        assertTrue(URLValidator.isAllowed("http://partner.test/feed"));
        // The customer entries are added to the default list and do not replace it.
        assertTrue(URLValidator.isAllowed("http://localhost:8001/still"));

        ApplicationProperties.putProperty(ApplicationProperties.ENABLE_URI_VALIDATION, "false");
        // This switch takes effect without a flush.
        assertTrue(URLValidator.isAllowed("http://anything.test/"));
    }

    @Test
    void validatesWhiteLists() throws Exception {
        URLValidator.validateWhiteList();
        assertTrue(URLValidator.isWhiteListValid("<whiteList><uri><scheme>https</scheme><host>a.test</host></uri></whiteList>"));
        // An empty list or blank text is judged invalid without an exception, while a bad entry or
        // broken XML throws ConfigurationException.
        assertFalse(URLValidator.isWhiteListValid("<whiteList/>"));
        assertFalse(URLValidator.isWhiteListValid(" "));
        // The refused cases are an upper-case scheme, no scheme, a host with a space, a
        // non-numeric port and XML that is not well formed.
        assertThrows(ConfigurationException.class, () -> URLValidator.isWhiteListValid("<whiteList><uri><scheme>HTTP</scheme></uri></whiteList>"));
        assertThrows(ConfigurationException.class, () -> URLValidator.isWhiteListValid("<whiteList><uri><host>a.test</host></uri></whiteList>"));
        assertThrows(ConfigurationException.class, () -> URLValidator.isWhiteListValid("<whiteList><uri><scheme>http</scheme><host>a b</host></uri></whiteList>"));
        assertThrows(ConfigurationException.class, () -> URLValidator.isWhiteListValid("<whiteList><uri><scheme>http</scheme><port>80a</port></uri></whiteList>"));
        assertThrows(ConfigurationException.class, () -> URLValidator.isWhiteListValid("<whiteList>"));

        ApplicationProperties.putProperty(ApplicationProperties.OUAF_WHITELIST_FILE, "no/such/file.xml");
        assertThrows(ConfigurationException.class, URLValidator::validateWhiteList);
        URLValidator.flushWhiteList();
        // With its file missing, the white list allows nothing rather than throwing on each check.
        assertFalse(URLValidator.isAllowed("http://localhost:8001/any/path"));
    }
}
