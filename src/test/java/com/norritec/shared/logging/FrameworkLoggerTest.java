/*
 * Checks the framework Logger wrapper over Log4j and the per-thread settings kept by
 * LoggerFactory. Output is verified by reading target/logs/tech.log back. Level and SQL-logging
 * changes are read again from a CompletableFuture task on another thread to show that they apply
 * only to the calling thread.
 */
package com.norritec.shared.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norritec.shared.common.LoggedException;
import com.norritec.shared.environ.ApplicationProperties;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FrameworkLoggerTest {

    @BeforeAll
    static void configure() {
        ApplicationProperties.initialize();
    }

    private static String techLog() throws Exception {
        return new String(Files.readAllBytes(Paths.get("target/logs/tech.log")));
    }

    @Test
    void writesThroughLog4jWithTimingAndThreadLevels() throws Exception {
        Logger logger = LoggerFactory.getLogger("com.example.Worker");
        // infoStart returns a start mark that infoTime turns into the elapsed time, logged after
        // ", time ".
        long start = logger.infoStart("worker begins " + System.nanoTime());
        logger.debug("worker debug line");
        double elapsed = logger.infoTime("worker ends", start);

        String log = techLog();
        assertTrue(log.contains("INFO com.example.Worker worker begins"));
        assertTrue(log.contains("worker ends, time "));
        // The debug line is missing because the logger is at INFO at this point.
        assertFalse(log.contains("worker debug line"));
        assertTrue(elapsed >= 0);
        // getElapsedString is expected to include a minutes part for 61500.
        assertTrue(LoggerFactory.getElapsedString(61500).contains("1 min"));

        logger.setLevel(Level.DEBUG);
        assertEquals(Level.DEBUG, logger.getLevel());
        // Another thread still sees INFO, so setLevel changed the level only for the calling
        // thread.
        assertEquals(Level.INFO, CompletableFuture.supplyAsync(logger::getLevel).get());
        logger.setLevel(Level.INFO);
        assertEquals(Level.INFO, logger.getLevel());

        ((FrameworkLogger) logger).setDefaultLevel(Level.WARN);
        // The default level WARN takes effect at once, so the next info call is dropped; resetAll
        // then returns the logger to INFO.
        assertEquals(Level.WARN, logger.getLevel());
        logger.info("hidden by the default level");
        LoggerFactory.resetAll();
        assertEquals(Level.INFO, logger.getLevel());
        assertFalse(techLog().contains("hidden by the default level"));
    }

    @Test
    void sqlLoggingIsPerThreadAndRefusesNestingAndUnmatchedTurnOff() throws Exception {
        // Looks up by its Log4j name the logger that turnOnSQLLogging switches, and saves its
        // level to check that turning off restores it.
        Logger sqlLogger = LoggerFactory.loggerLookupByLog4jName("org.hibernate.SQL");
        Level original = sqlLogger.getLevel();

        // Turning on with parameters enables both flags for this thread only; a second turn-on
        // without a turn-off throws, and so does a turn-off with nothing turned on.
        LoggerFactory.turnOnSQLLogging(true);
        assertTrue(LoggerFactory.isLoggingSQL());
        assertTrue(LoggerFactory.isLoggingSQLParameters());
        assertEquals(Level.DEBUG, sqlLogger.getLevel());
        assertFalse(CompletableFuture.supplyAsync(LoggerFactory::isLoggingSQL).get());
        assertThrows(LoggedException.class, () -> LoggerFactory.turnOnSQLLogging(false));

        LoggerFactory.turnOffSQLLogging();
        assertFalse(LoggerFactory.isLoggingSQL());
        assertEquals(original, sqlLogger.getLevel());
        assertThrows(LoggedException.class, LoggerFactory::turnOffSQLLogging);
    }
}
