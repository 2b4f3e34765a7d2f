/*
 * Carries one log line's text, an optional throwable, its creation time and an optional servlet
 * request or response for JSON output. The constructor classifies the context object, and
 * writeJson later emits request or response details from whichever one was stored. The Log4j
 * Message methods expose only the text and the throwable, with no format or parameters.
 */
package com.norritec.shared.logging;

import com.fasterxml.jackson.core.JsonGenerator;
import com.norritec.shared.common.LoggedException;

import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.TimestampMessage;

public class BasicJsonMessage implements Message, TimestampMessage, JsonMessage, AggregatableMessage {

  private static final Logger logger = LoggerFactory.getLogger(BasicJsonMessage.class);

  private String messageText;
  /**
   * Fixed for every instance; nothing in this class changes it.
   */
  private String messageType = "ouaf.Application";
  private long timeStamp;
  private HttpServletRequest servletRequest;
  private HttpServletResponse servletResponse;
  private Throwable throwable;

  public BasicJsonMessage(String messageText, Object optionalContext) {

    this(messageText, optionalContext, null);
  }

  public BasicJsonMessage(String messageText, Object optionalContext, Throwable throwable) {

    this.messageText = messageText;
    this.throwable = throwable;

    // Taken at construction, so the reported timestamp is the time the message object was built.
    this.timeStamp = System.currentTimeMillis();

    // Only a request or a response is accepted. Any other non-null context, e.g. a String, throws,
    // and a null context leaves both fields unset.
    if (null != optionalContext) {
      if (HttpServletRequest.class.isAssignableFrom(optionalContext.getClass())) {
        servletRequest = (HttpServletRequest) optionalContext;
      } else if (HttpServletResponse.class.isAssignableFrom(optionalContext.getClass())) {
        servletResponse = (HttpServletResponse) optionalContext;
      } else {
        throw LoggedException.raised(logger, "Invalid optional context type: " + optionalContext.getClass().getName());
      }
    }
  }

  @Override
  public String getFormattedMessage() {

    return messageText;
  }

  @Override
  public String getFormat() {

    // No format support
    return null;
  }

  @Override
  public String getMessageType() {

    return messageType;
  }

  @Override
  public Object[] getParameters() {

    // No parameter support
    return null;
  }

  @Override
  public Throwable getThrowable() {

    return throwable;
  }

  @Override
  public long getTimestamp() {
    return timeStamp;
  }

  @Override
  public void writeJson(JsonGenerator jgen) throws IOException {

    writeOptionalContext(jgen);
  }

  /**
   * Writes fields into an object that the caller has already opened. At most one of request and
   * response is set, and the request is checked first.
   */
  private void writeOptionalContext(JsonGenerator jgen) throws IOException {

    if (null != servletRequest) {

      jgen.writeStringField("requesturi", servletRequest.getRequestURI());
      jgen.writeStringField("queryString", servletRequest.getQueryString());

      final Enumeration<String> headerNames = servletRequest.getHeaderNames();
      // Starts from the address in the thread context and is replaced by the X-FORWARDED-FROM
      // header value when a header with exactly that name is present.
      String requestip = ThreadContext.get("remoteIPAddress");
      if (headerNames != null && headerNames.hasMoreElements()) {
        jgen.writeObjectFieldStart("requestHeaders");
        while (headerNames.hasMoreElements()) {
          final String headerName = headerNames.nextElement();
          // Cookie and Authorization headers are left out of the log, in any case.
          if (!"Cookie".equalsIgnoreCase(headerName) && !"Authorization".equalsIgnoreCase(headerName)) {
            jgen.writeStringField(headerName, servletRequest.getHeader(headerName));
            if ("X-FORWARDED-FROM".equals(headerName)) {
              requestip = servletRequest.getHeader(headerName);
            }
          }
        }
        jgen.writeEndObject();
        // Written only inside the header branch, so a request with no headers produces no
        // requestip field.
        jgen.writeStringField("requestip", requestip);

      }
    } else if (null != servletResponse) {

      final Collection<String> headerNames = servletResponse.getHeaderNames();
      if (headerNames != null && !headerNames.isEmpty()) {
        jgen.writeObjectFieldStart("responseHeaders");
        for (String headerName : headerNames) {
          // Set-Cookie values are left out of the response headers, matched case-insensitively.
          if (!"Set-Cookie".equalsIgnoreCase(headerName)) {
            jgen.writeStringField(headerName, servletResponse.getHeader(headerName));
          }
        }
        jgen.writeEndObject();
      }

    }
  }
}
