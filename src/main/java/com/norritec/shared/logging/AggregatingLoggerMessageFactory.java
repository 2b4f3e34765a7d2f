/*
 * Turns a message type string and its arguments into a JSON message object for the aggregating
 * logger. Only the varargs form is usable. The two single-argument forms always throw, and the
 * varargs form dispatches on the type string to a builder that checks the argument count and types
 * before constructing the message. Each rejected call raises a LoggedException whose text names
 * the expected arguments.
 */
package com.norritec.shared.logging;

import com.norritec.shared.common.LoggedException;

import java.util.Map;

import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.MessageFactory;

public class AggregatingLoggerMessageFactory implements MessageFactory {

  private static final Logger logger = LoggerFactory.getLogger(AggregatingLoggerMessageFactory.class);

  private static final String ILLEGAL_MESSAGE_TYPE = "Unknown message type requested.";
  private static final String ILLEGAL_BASIC_MESSAGE_ARGUMENTS = "Basic messages requires one String parameter, optionally a context object, and optionally a throwable";
  private static final String ILLEGAL_METRIC_MESSAGE_ARGUMENTS = "Metric messages requires two parameters (String, Map<String, Object>) an optional context, and optional throwable.";

  public Message newMessage(final Object message){
    // Lacks the appropriate semantics for accepting arguments.
    throw LoggedException.raised(logger, ILLEGAL_MESSAGE_TYPE);
  }

  public Message newMessage(final String message){
    // Lacks the appropriate semantics for accepting arguments.
    throw LoggedException.raised(logger, ILLEGAL_MESSAGE_TYPE);
  }

  /**
   * Any type string other than the basic or the metric one, including null, is rejected.
   */
  public Message newMessage(final String messageType, final Object... params){
    if("ouaf.BasicMessage".equals(messageType)){
      return newBasicMessage(params);
    }else if("ouaf.ServiceCallMetric".equals(messageType)){
      return newMetricMessage(params);
    }
    throw LoggedException.raised(logger, ILLEGAL_MESSAGE_TYPE);
  }

  private static BasicJsonMessage newBasicMessage(final Object[] params){
    // Accepts one to three arguments: text, an optional context and an optional throwable.
    // Example: {"Start x", request, null} passes, while {"x", null, "oops"} fails the third-slot
    // check.
    if(null == params || params.length < 1 || params.length > 3){
      throw LoggedException.raised(logger, ILLEGAL_BASIC_MESSAGE_ARGUMENTS);
    }
    if(!(params[0] instanceof String)){
      throw LoggedException.raised(logger, ILLEGAL_BASIC_MESSAGE_ARGUMENTS);
    }
    // A null third argument is allowed and becomes a null throwable.
    if(params.length > 2 && null != params[2] && !Throwable.class.isAssignableFrom(params[2].getClass())){
      throw LoggedException.raised(logger, ILLEGAL_BASIC_MESSAGE_ARGUMENTS);
    }
    final String action = (String) params[0];
    final Object optionalContext = params.length > 1 ? params[1] : null;
    final Throwable throwable = params.length > 2 ? (Throwable) params[2] : null;
    return new BasicJsonMessage(action, optionalContext, throwable);
  }

  private static MetricJsonMessage newMetricMessage(final Object[] params){
    // Accepts two to four arguments: text, a measurement map, an optional context and an optional
    // throwable; a null fourth argument is allowed.
    if(null == params || params.length < 2 || params.length > 4){
      throw LoggedException.raised(logger, ILLEGAL_METRIC_MESSAGE_ARGUMENTS);
    }
    if(!(params[0] instanceof String) || !(params[1] instanceof Map)){
      throw LoggedException.raised(logger, ILLEGAL_METRIC_MESSAGE_ARGUMENTS);
    }
    if(params.length > 3 && null != params[3] && !Throwable.class.isAssignableFrom(params[3].getClass())){
      throw LoggedException.raised(logger, ILLEGAL_METRIC_MESSAGE_ARGUMENTS);
    }
    final String action = (String) params[0];
    Map<String,Object> measurements;
    try{
      measurements = (Map) params[1];
    }catch (ClassCastException e){
      throw LoggedException.raised(logger, ILLEGAL_METRIC_MESSAGE_ARGUMENTS);
    }
    // Missing trailing arguments default to null, so a two-element call yields a message with no
    // context and no throwable.
    final Object optionalContext = params.length > 2 ? params[2] : null;
    final Throwable throwable = params.length > 3 ? (Throwable) params[3] : null;

    return new MetricJsonMessage(action, measurements, optionalContext, throwable);
  }
}
