/*
 * Tests ProgramPackagesHelper, which maps program names to Java packages using programPackages.xml
 * files found for each loaded application. The first test writes a mapping file for cm into a
 * temporary source tree and expects it merged with the CIPBASE, SHARED and CIPAPP mappings, which
 * the test does not write itself. The second test overrides getApplicationNames so that no file is
 * found.
 */
package com.norritec.shared.environ;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProgramPackagesHelperTest {

    @Test
    void readsEachLoadedApplicationsFileInStackOrder(@TempDir Path sources) throws Exception {
        Path cm = Files.createDirectories(sources.resolve("com/norritec/cm/domain"));
        Files.write(cm.resolve("programPackages.xml"), "<mappings><map file=\"CMPROG\" package=\"cm.cobol\"/></mappings>".getBytes());
        // The input directory list names a missing directory first, so the lookup has to skip it
        // and still find the file under the second entry.
        System.setProperty(ApplicationProperties.INPUT_DIR_PROP_NAME, sources.resolve("none") + "," + sources);

        // An anonymous subclass with no overrides uses the default application names.
        ProgramPackagesHelper helper = new ProgramPackagesHelper() {
        };

        assertEquals(Map.of("CIPBASE", "com.norritec.base.cobol", "SHARED", "com.norritec.app.shared",
                "CIPAPP", "com.norritec.app.cobol", "CMPROG", "cm.cobol"), helper.getAllProgramPackages());
        assertEquals("com.norritec.app.shared", helper.getPackage("SHARED"));
        assertNull(helper.getPackage("UNKNOWN"));
        // CIPBASE is reported as not in the last application, while CIPAPP, CMPROG and an unknown
        // name all answer true.
        assertFalse(helper.belongsToLastApplicationInTheStack("CIPBASE"));
        assertTrue(helper.belongsToLastApplicationInTheStack("CIPAPP"));
        assertTrue(helper.belongsToLastApplicationInTheStack("CMPROG"));
        assertTrue(helper.belongsToLastApplicationInTheStack("UNKNOWN"));
    }

    @Test
    void findsNothingWhenNoApplicationHasAFile() {
        ProgramPackagesHelper helper = new ProgramPackagesHelper() {
            @Override
            protected String[] getApplicationNames() {
                // Only a nonexistent application is listed, so no mapping file is read and CIPBASE
                // has no package.
                return new String[] {"none"};
            }
        };
        assertNull(helper.getPackage("CIPBASE"));
    }
}
