/*
 * Checks LogHelper's lookups of Log4j appenders in the test configuration and its ability to
 * attach an appender to a logger. techLog sits on the root logger and json on the
 * AggregatingLogger logger. A logger with no configuration of its own resolves to root's file
 * appender.
 */
package com.norritec.shared.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.norritec.shared.environ.ApplicationProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.junit.jupiter.api.Test;

class LogHelperTest {

    @Test
    void findsAndAttachesAppenders() {
        ApplicationProperties.initialize();
        org.apache.logging.log4j.core.Logger root = (org.apache.logging.log4j.core.Logger) LogManager.getRootLogger();

        FileAppender techLog = LogHelper.getTechLogAppender();
        assertEquals("techLog", techLog.getName());
        assertSame(techLog, LogHelper.getAppenderNamedFrom(root, "techLog"));
        // json is not found on root, since it is configured only on the AggregatingLogger logger.
        assertNull(LogHelper.getAppenderNamedFrom(root, "json"));
        assertEquals("json", LogHelper.getFirstAppenderOfTypeOn(AggregatingLogger.class.getName(), FileAppender.class).getName());
        assertSame(techLog, LogHelper.getFirstAppenderOfTypeOn("com.example.unconfigured", FileAppender.class));

        List<String> received = new ArrayList<>();
        // Collecting appender with no filter or layout and ignoreExceptions true; it has to be
        // started before Log4j will pass it events.
        AbstractAppender echo = new AbstractAppender("echo", null, null, true, null) {
            @Override
            public void append(LogEvent event) {
                received.add(event.getMessage().getFormattedMessage());
            }
        };
        echo.start();
        org.apache.logging.log4j.Logger logger = LogManager.getLogger("com.example.Echo");
        // After addAppend, the echo appender receives the logger's next event as its formatted
        // message.
        LogHelper.addAppend(logger, echo);
        logger.info("echoed");
        assertEquals(List.of("echoed"), received);
    }
}
