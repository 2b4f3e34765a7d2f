/*
 * Checks the batch appenders that write log output to files of their own. The first test takes the
 * plain and rolling file appenders configured on the batch logger as templates and uses createLike
 * to make copies that write to new files; the second test builds appenders with createDefault.
 * written() appends one event, stops the appender so its output reaches disk, and reads the whole
 * file back.
 */
package com.norritec.shared.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norritec.shared.environ.ApplicationProperties;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BatchLogAppenderTest {

    /**
     * Instance field, so each test method gets a fresh directory and starts from empty files.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void configure() {
        ApplicationProperties.initialize();
    }

    private static LogEvent event(String text) {
        // Minimal event with logger name batch, level INFO and the given text; the layouts below
        // format these fields.
        return Log4jLogEvent.newBuilder().setLoggerName("batch").setLevel(org.apache.logging.log4j.Level.INFO)
                .setMessage(new SimpleMessage(text)).build();
    }

    private static String written(BatchAppender appender, Path file, String text) throws Exception {
        appender.appendToLog(event(text));
        // Stopping before reading makes sure buffered output has been written; the appender is not
        // used again afterwards.
        appender.stop();
        return new String(Files.readAllBytes(file));
    }

    @Test
    void configuredTemplatesMakeAppendersThatWriteTheirOwnFiles() throws Exception {
        BatchAppender plain = LogHelper.getFirstAppenderOfTypeOn("batch", BatchLogFileAppender.class);
        BatchAppender rolling = LogHelper.getFirstAppenderOfTypeOn("batch", BatchLogRollingFileAppender.class);

        Path plainFile = dir.resolve("thread1.log");
        // The configured template's layout writes only the message and a newline.
        assertEquals("plain line\n", written(plain.createLike(plainFile.toString()), plainFile, "plain line"));

        Path rollingFile = dir.resolve("thread2.log");
        BatchAppender rollingCopy = rolling.createLike(rollingFile.toString());
        // The copy keeps the template's roll pattern instead of deriving one from its new file
        // name.
        assertEquals("rolled-%d{yyyy-MM-dd}.log", rollingCopy.getFilePattern());
        assertEquals("rolling line\n", written(rollingCopy, rollingFile, "rolling line"));
    }

    @Test
    void defaultAppendersUseTheDefaultPattern() throws Exception {
        Path plainFile = dir.resolve("default.log");
        // The default layout puts the level and the logger name in parentheses before the message.
        assertTrue(written(BatchLogFileAppender.createDefault(plainFile.toString()), plainFile, "default line")
                .contains("INFO  (batch) default line"));

        Path rollingFile = dir.resolve("default-rolling.log");
        BatchAppender rolling = BatchLogRollingFileAppender.createDefault(rollingFile.toString());
        // createDefault derives the roll pattern from the file name plus a daily date suffix, for
        // example default-rolling.log.%d{yyyy-MM-dd}.
        assertEquals(rollingFile + ".%d{yyyy-MM-dd}", rolling.getFilePattern());
        assertTrue(written(rolling, rollingFile, "rolling default").contains("(batch) rolling default"));
    }
}
