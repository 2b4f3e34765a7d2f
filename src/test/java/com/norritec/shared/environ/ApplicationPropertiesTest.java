/*
 * Checks how ApplicationProperties builds its property set and answers typed lookups. The first
 * test sets a system property before initialize and expects it in the loaded values alongside
 * values from the test configuration. The last test switches the static run mode to WEB_APP, where
 * values come from spl.properties written into EXT_SPLEBASE, and resets it to STANDALONE in
 * finally.
 */
package com.norritec.shared.environ;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norritec.shared.context.ApplicationMode;
import com.norritec.shared.context.ApplicationRunMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.Context;

import org.junit.jupiter.api.Test;

class ApplicationPropertiesTest {

    @Test
    void readsTheClasspathFileWithSystemPropertiesWinning() {
        // Set before initialize so the loaded properties include it; the numeric lookup then gives
        // 3 instead of its default 1.
        System.setProperty("spl.runtime.cobol.remote.jvmcount", "3");
        ApplicationProperties.initialize();

        assertEquals("250", ApplicationProperties.getProperty(ApplicationProperties.LIST_RESULT_FETCH_SIZE));
        assertEquals(3, ApplicationProperties.getNumericPropertyValue(ApplicationProperties.REMOTE_COBOL_JVM_COUNT, "JVMs", 1));
        assertEquals(10, ApplicationProperties.getNumericPropertyValue(ApplicationProperties.COBOL_SQL_FETCH_SIZE, "fetch size", 10));
        // An unknown key gives the supplied default 7. For the same key getNullableProperty
        // returns null while getProperty throws.
        assertEquals(7, ApplicationProperties.getNumericPropertyValue("no.such.property", "unset", 7));
        assertNull(ApplicationProperties.getNullableProperty("no.such.property"));
        assertThrows(RuntimeException.class, () -> ApplicationProperties.getProperty("no.such.property"));
        assertTrue(ApplicationProperties.getNullableBooleanProperty(ApplicationProperties.IS_DEVELOPMENT_MODE));
        // A non-boolean value such as 250 reads as false even in the defaulted-to-true variant; an
        // absent key reads as true.
        assertFalse(ApplicationProperties.getNullableBooleanPropertyDefaultedToTrue(ApplicationProperties.LIST_RESULT_FETCH_SIZE));
        assertTrue(ApplicationProperties.getNullableBooleanPropertyDefaultedToTrue("no.such.property"));
        assertArrayEquals(new String[] {"alice", "bob", "carol"}, ApplicationProperties.getNullablePropertyList(ApplicationProperties.SUPERUSERS));
        // The loaded applications come back in their configured order: base, app, cm.
        assertArrayEquals(new String[] {"base", "app", "cm"}, ApplicationProperties.getLoadedApplications());

        // putProperty and removeProperty change the live set returned by getProperties, with no
        // reload needed.
        ApplicationProperties.putProperty("com.example.added", "yes");
        assertEquals("yes", ApplicationProperties.getProperties().getProperty("com.example.added"));
        ApplicationProperties.removeProperty("com.example.added");
        assertNull(ApplicationProperties.getNullableProperty("com.example.added"));

        // Compared as sets, so the order in which the JMX connector URLs come back does not
        // matter.
        assertEquals(Set.of("service:jmx:rmi:///jndi/rmi://localhost:6540/one", "service:jmx:rmi:///jndi/rmi://localhost:6541/two"),
                Set.of(ApplicationProperties.getJMXConnectorURLs()));
        assertEquals(Map.of("com.example.CacheBean", "com.example.CacheBeanImpl"), ApplicationProperties.getDeclaredMBeans());
        assertEquals("com/norritec/base/domain/", ApplicationProperties.getRootToDomainRootPath("base"));

        Properties ejb = ApplicationProperties.buildEJBClientProperties();
        assertEquals("t3://localhost:7001", ejb.get(Context.PROVIDER_URL));
        assertEquals("plain-secret", ejb.get(Context.SECURITY_CREDENTIALS));
        // buildGeoCodeClientProperties is expected to return null here rather than an empty
        // Properties.
        assertNull(ApplicationProperties.buildGeoCodeClientProperties());
    }

    @Test
    void refusesAnEmptyApplicationList() {
        ApplicationProperties.initialize();
        // A list made only of commas yields no names, which getLoadedApplications rejects with a
        // RuntimeException instead of returning an empty array.
        ApplicationProperties.putProperty(ApplicationProperties.LOADED_APPLICATIONS_PROP_NAME, ",,");
        assertThrows(RuntimeException.class, ApplicationProperties::getLoadedApplications);
    }

    @Test
    void webModesReadTheOverrideFileInSplebase() throws Exception {
        File splebase = new File(ApplicationProperties.EXT_SPLEBASE);
        splebase.mkdirs();
        // The override file holds a single high-value entry, so any other key found after the
        // WEB_APP reload would have come from elsewhere.
        Files.write(new File(splebase, "spl.properties").toPath(), "spl.runtime.sql.highValue=override\n".getBytes());
        try {
            ApplicationMode.setRunMode(ApplicationRunMode.WEB_APP);
            // In WEB_APP mode no JMX connector URLs are returned, even before the reload.
            assertEquals(0, ApplicationProperties.getJMXConnectorURLs().length);
            ApplicationProperties.initialize();
            assertEquals("override", ApplicationProperties.getNullableProperty(ApplicationProperties.HIGH_VALUES_PROP_NAME));
            // LIST_RESULT_FETCH_SIZE, which the standalone load supplies, is absent, so in this
            // mode the override file replaces the normal source.
            assertNull(ApplicationProperties.getNullableProperty(ApplicationProperties.LIST_RESULT_FETCH_SIZE));
            ApplicationProperties.putProperty(ApplicationProperties.EJB_CONTEXT_FACTORY, "com.example.InitialContextFactory");
            // With a custom context factory set, the EJB properties carry no PROVIDER_URL.
            assertFalse(ApplicationProperties.buildEJBClientProperties().containsKey(Context.PROVIDER_URL));

            ApplicationMode.setRunMode(ApplicationRunMode.STANDALONE);
            // Back in STANDALONE, with no reload, the override file lookup returns null and the
            // high-value entry is no longer found, so these lookups follow the current run mode.
            assertNull(ApplicationProperties.getOverridePropertyFile("spl.properties"));
            assertNull(ApplicationProperties.getNullableProperty(ApplicationProperties.HIGH_VALUES_PROP_NAME));
        } finally {
            // Run mode is static, so it is reset even when an assertion fails and later tests in
            // the same JVM start in STANDALONE.
            ApplicationMode.setRunMode(ApplicationRunMode.STANDALONE);
        }
    }
}
