/*
 * Serializes each Log4j event as one JSON document. Log4j builds the layout through the plugin
 * factory, which gathers three named attributes into a property map. The constructor turns that
 * map, the properties flag and any additional fields into a Jackson writer, and picks the line
 * terminator. Each event is copied if mutable, written through that writer and followed by the
 * terminator. The string form wraps the writer-based form.
 */
package com.norritec.shared.logging;

import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.core.util.MinimalPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginConfiguration;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.impl.MutableLogEvent;
import org.apache.logging.log4j.core.layout.AbstractStringLayout;
import org.apache.logging.log4j.core.util.KeyValuePair;
import org.apache.logging.log4j.core.util.StringBuilderWriter;

@Plugin(name = "AggregatingJsonLayout", category = "Core", elementType = "layout", printObject = true)
public final class AggregatingJsonLayout extends AbstractStringLayout {

  /**
   * Used unless compact output without per-event line endings is requested.
   */
  protected static final String DEFAULT_EOL = "\r\n";
  protected static final String COMPACT_EOL = "";

  /**
   * Appended after every serialized event; it is either a carriage return plus line feed, or
   * nothing.
   */
  protected final String eol;

  /**
   * Built once per layout in the constructor and used for every event.
   */
  protected final ObjectWriter objectWriter;

  protected final boolean compact;

  protected final SimpleDateFormat df;

  protected AggregatingJsonLayout(final Configuration config, final boolean properties, final boolean compact, final boolean eventEol,
                                  final Charset charset, Map<String, String> localProperties, final KeyValuePair[] additionalFields) {

    super(config, charset, null, null);

    objectWriter = newWriter(properties, compact, additionalFields, localProperties);

    this.compact = compact;

    // Example: compact=true with eventEol=false gives no terminator, so events run together on one
    // line; compact=false, or eventEol=true, gives a CRLF after each event.
    if (compact && !eventEol) {
      this.eol = COMPACT_EOL;
    } else {
      this.eol = DEFAULT_EOL;
    }

    df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSSX");
    df.setTimeZone(TimeZone.getTimeZone("UTC"));

  }

  /**
   * Called by Log4j with the layout element's attributes. The flags default to false and the
   * charset to UTF-8; the three named string attributes have no default and can reach the map as
   * null.
   */
  @PluginFactory
  public static AggregatingJsonLayout createLayout(@PluginConfiguration final Configuration config,
                                                   @PluginAttribute(value = "properties", defaultBoolean = false) final boolean properties,
                                                   @PluginAttribute(value = "compact", defaultBoolean = false) final boolean compact,
                                                   @PluginAttribute(value = "eventEol", defaultBoolean = false) final boolean eventEol,
                                                   @PluginAttribute(value = "charset", defaultString = "UTF-8") final Charset charset,
                                                   @PluginAttribute("oraclebusinessunit") final String businessUnit,
                                                   @PluginAttribute("sourceapp") final String appName,
                                                   @PluginAttribute("sourceappversion") final String appVersion,
                                                   @PluginElement("AdditionalField") final KeyValuePair[] additionalFields) {
    Map<String, String> localProperties = new HashMap<>();
    localProperties.put("oraclebusinessunit", businessUnit);
    localProperties.put("sourceapp", appName);
    localProperties.put("sourceappversion", appVersion);

    return new AggregatingJsonLayout(config, properties, compact, eventEol, charset, localProperties, additionalFields);
  }

  public void toSerializable(final LogEvent event, final Writer writer) throws IOException {
    // The event is written first and then the terminator, so an empty terminator leaves nothing
    // between consecutive events.
    objectWriter.writeValue(writer, convertMutableToLog4jEvent(event));
    writer.append(eol);

  }

  private static LogEvent convertMutableToLog4jEvent(final LogEvent event) {
    // Log4j may reuse a mutable event object after the call returns, so such an event is copied
    // into an immutable memento first; any other event is written as is.
    return event instanceof MutableLogEvent ? ((MutableLogEvent) event).createMemento() : event;
  }

  @Override
  public String toSerializable(final LogEvent event) {
    final StringBuilderWriter writer = new StringBuilderWriter();
    try {
      toSerializable(event, writer);
      return writer.toString();
    } catch (final IOException e) {
      LOGGER.error(e);
      return "";
    }
  }

  /**
   * Compact mode uses a printer that adds no indentation or line breaks; otherwise the default
   * printer spreads the JSON over indented lines.
   */
  private ObjectWriter newWriter(final boolean properties, final boolean compact, final KeyValuePair[] additionalFields, Map<String, String> localProperties) {
    final Log4jJsonObjectMapper mapper = new Log4jJsonObjectMapper(properties, additionalFields, localProperties);
    return mapper.writer(compact ? new MinimalPrettyPrinter() : new DefaultPrettyPrinter());
  }

}
