/*
 * Checks that overrideLog4JProperties reconfigures Log4j from a log4j.properties file found in an
 * override directory under EXT_SPLEBASE in WEB_APP mode, so that the next events go to the file
 * that configuration names.
 */
package com.norritec.shared.logging;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norritec.shared.context.ApplicationMode;
import com.norritec.shared.context.ApplicationRunMode;
import com.norritec.shared.environ.ApplicationProperties;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class LoggerFactoryOverrideTest {

    @Test
    void overrideFileRedirectsTheNextEvents() throws Exception {
        Path dir = Files.createDirectories(new File(ApplicationProperties.EXT_SPLEBASE, "log4jOverride").toPath());
        Path logFile = dir.resolve("override.log");
        // Deleting the log file first means the final check can only pass on output from this run.
        Files.deleteIfExists(logFile);
        // A File appender named over with layout "%p %m%n" on an INFO root logger, so an info call
        // is written as "INFO " followed by the message.
        Files.write(dir.resolve("log4j.properties"), String.join("\n",
                "appender.over.type=File",
                "appender.over.name=over",
                "appender.over.fileName=" + logFile,
                "appender.over.layout.type=PatternLayout",
                "appender.over.layout.pattern=%p %m%n",
                "rootLogger.level=info",
                "rootLogger.appenderRef.over.ref=over").getBytes());
        // The run mode and the override directory name are set before initialize and the override
        // call so both see them; the run mode is left as WEB_APP afterwards.
        ApplicationMode.setRunMode(ApplicationRunMode.WEB_APP);
        ApplicationProperties.setOverridePropsDir("log4jOverride");
        ApplicationProperties.initialize();

        LoggerFactory.overrideLog4JProperties();
        LoggerFactory.getLogger(LoggerFactoryOverrideTest.class).info("after the override");

        assertTrue(new String(Files.readAllBytes(logFile)).contains("INFO after the override"));
    }
}
