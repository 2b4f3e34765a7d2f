/*
 * Checks the JSON events AggregatingLogger writes and how its message factory rejects bad
 * arguments. Tests read target/logs/json.log back and find their own events by message text plus a
 * per-run suffix, since the file can hold lines from earlier runs. The servlet request is a
 * dynamic proxy that answers four methods and returns null for all others.
 */
package com.norritec.shared.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norritec.shared.common.LoggableException;
import com.norritec.shared.common.LoggedException;
import com.norritec.shared.environ.ApplicationProperties;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AggregatingLoggerTest {

    /**
     * The nanoTime suffix keeps this run's message texts distinct from events left in the log by
     * earlier runs.
     */
    private static final String RUN = Long.toString(System.nanoTime());

    @BeforeAll
    static void configure() {
        ApplicationProperties.initialize();
    }

    /** The JSON event logged with the given text in this run. */
    private static JsonNode event(String text) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // Reads the whole file on each call and returns the first line whose messagetext matches.
        for (String line : Files.readAllLines(Paths.get("target/logs/json.log"))) {
            JsonNode node = mapper.readTree(line);
            if ((text + RUN).equals(node.path("messagetext").asText())) {
                return node;
            }
        }
        throw new AssertionError("no event " + text);
    }

    private static HttpServletRequest request() {
        // Two cookie headers differing only in case check that cookies are left out however they
        // are spelled; X-FORWARDED-FROM supplies the address expected as requestip.
        Map<String, String> headers = Map.of("Cookie", "session=1", "cookie", "session=2", "X-FORWARDED-FROM", "10.1.2.3");
        return (HttpServletRequest) Proxy.newProxyInstance(AggregatingLoggerTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getRequestURI": return "/app/page";
                        case "getQueryString": return "a=1";
                        case "getHeaderNames": return Collections.enumeration(headers.keySet());
                        case "getHeader": return headers.get(args[0]);
                        // Every other method returns null.
                        default: return null;
                    }
                });
    }

    @Test
    void writesBasicAndMetricEventsAsJson() throws Exception {
        AggregatingLogger.logBasicMessage(Level.INFO, "basic" + RUN, request());
        // The start time returned here is passed back to logCallCompletion, which turns it into
        // the duration metric; a null first argument is accepted by both calls.
        long start = AggregatingLogger.logCallStart(null, "call" + RUN);
        AggregatingLogger.logCallCompletion(null, "call" + RUN, start,
                new LoggableException("MSG-7", "slow", Level.WARN, null));

        JsonNode basic = event("basic");
        assertEquals("INFO", basic.get("severity").asText());
        assertEquals("tests", basic.get("sourceapp").asText());
        assertEquals("/app/page", basic.get("requesturi").asText());
        assertEquals("10.1.2.3", basic.get("requestip").asText());
        // Neither spelling of the cookie header appears among the logged request headers.
        assertFalse(basic.get("requestHeaders").has("Cookie"));
        assertFalse(basic.get("requestHeaders").has("cookie"));

        // The start and completion events carry the call text with "Start " and "Complete " in
        // front of it.
        assertEquals("INFO", event("Start call").get("severity").asText());
        JsonNode completion = event("Complete call");
        assertEquals("WARN", completion.get("severity").asText());
        assertEquals("MSG-7", completion.get("errorinfo").get("messageid").asText());
        assertFalse(completion.get("metrics").get("duration").asText().isEmpty());
    }

    @Test
    void messageFactoryRefusesBadArguments() {
        // Each call trips a different check: a lone argument, an unknown message type, a
        // non-string text, a fourth argument that is not a Throwable, a metrics argument that is
        // not a map, and an argument that is not a servlet context.
        AggregatingLoggerMessageFactory factory = new AggregatingLoggerMessageFactory();
        assertThrows(LoggedException.class, () -> factory.newMessage("plain text"));
        assertThrows(LoggedException.class, () -> factory.newMessage("ouaf.Unknown", "x"));
        assertThrows(LoggedException.class, () -> factory.newMessage("ouaf.BasicMessage", 42));
        assertThrows(LoggedException.class, () -> factory.newMessage("ouaf.BasicMessage", "text", null, "not a throwable"));
        assertThrows(LoggedException.class, () -> factory.newMessage("ouaf.ServiceCallMetric", "text", "not a map"));
        assertThrows(LoggedException.class, () -> factory.newMessage("ouaf.BasicMessage", "text", "not a servlet context"));
    }
}
