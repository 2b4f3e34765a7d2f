package com.norritec.shared.logging;

import java.io.Serializable;
import java.nio.charset.Charset;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginConfiguration;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Batch appender that ignores events passed through the regular log4j append call. Events handed to {@link #appendToLog(LogEvent)} are written to a
 * private file appender, which exists only when an output file path was given.
 *
 */
@Plugin(name = "BatchLogFileAppender", category = "Core", elementType = "appender", printObject = true)
public final class BatchLogFileAppender extends AbstractAppender implements BatchAppender {
    public static final String DEFAULT_PATTERN = "%X{userId} - %X{transactionId} %X{wlECID} %d [%t] %-5p (%c{3}) %m%n";

    private final Configuration config;

    private final FileAppender privateFileAppender;

    /**
     * Factory method for use by the log4j framework.
     *
     * @param name
     *            Appender name
     * @param layout
     *            Log appender layout
     * @param filter
     *            Log filter
     * @param config
     *            Log configuration
     * @return A brand new appender without a private file appender
     */
    @PluginFactory
    public static BatchLogFileAppender createAppender(@PluginAttribute("name") final String name,
            @PluginElement("Layout") final Layout<? extends Serializable> layout, @PluginElement("Filter") final Filter filter,
            @PluginConfiguration final Configuration config) {
        // The factory never passes an output path, so an appender built from configuration writes
        // nothing until createLike or createDefault derives one with a real file.
        return new BatchLogFileAppender(name, null, filter, layout, config);
    }

    /**
     * A null outputFilePath leaves privateFileAppender null, which turns appendToLog and stop into
     * no-ops.
     */
    public BatchLogFileAppender(final String name, final String outputFilePath, final Filter filter, final Layout<?> layout, final Configuration config) {
        super(name, filter, layout);
        this.config = config;

        if (outputFilePath == null) {
            this.privateFileAppender = null;
        } else {
            this.privateFileAppender = createPrivateAppender(outputFilePath, layout, filter);
        }
    }

    /**
     * Creates a file appender with the same parameters as the passed in appender, but forces the name to be the file name passed in.
     *
     * @param configuredAppender
     *            The appender to duplicate
     * @param outputFilePath
     *            File to log in
     */
    public BatchLogFileAppender(final BatchAppender configuredAppender, final String outputFilePath) {
        // The output file path doubles as the appender name, so two copies for the same file share
        // a name.
        super(outputFilePath, configuredAppender.getFilter(), configuredAppender.getLayout());
        this.config = configuredAppender.getConfig();
        // Layout and filter come from the source appender, but config must already be assigned
        // because createPrivateAppender reads the field.
        this.privateFileAppender = createPrivateAppender(outputFilePath, configuredAppender.getLayout(), configuredAppender.getFilter());
    }

    /**
     * Uses the output path as both file name and appender name, appends to an existing file and
     * uses an 8192-byte buffer; the config field must be set before this is called.
     */
    private FileAppender createPrivateAppender(final String outputFilePath, final Layout<?> layout, final Filter filter) {
        return FileAppender.createAppender(outputFilePath, "true", "false", outputFilePath, "true",
                "true", "true", "8192", layout, filter, "false", null, config);
    }

    /**
     * Regular log4j routing is deliberately dropped so that only events handed to appendToLog
     * reach the file.
     */
    @Override
    public void append(final LogEvent event) {
        // Events are only written through appendToLog.
    }

    /**
     * Only the private file appender is stopped; a factory-built instance without one has nothing
     * to release.
     */
    @Override
    public void stop() {
        if (this.privateFileAppender == null) {
            return;
        }

        this.privateFileAppender.stop();
    }

    @Override
    public BatchLogFileAppender createLike(final String outputFilePath) {
        return new BatchLogFileAppender(this, outputFilePath);
    }

    /**
     * Builds a standalone appender from the current logger context's configuration, with the
     * default pattern encoded as UTF-8 and no filter.
     */
    public static BatchLogFileAppender createDefault(final String outputFilePath) {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();
        PatternLayout layout = PatternLayout.createLayout(DEFAULT_PATTERN, null, config, null, Charset.forName("UTF-8"), true, true, "", "");

        // The path is passed as both name and output file, so the private file appender is always
        // created here.
        return new BatchLogFileAppender(outputFilePath, outputFilePath, null, layout, config);
    }

    @Override
    public Configuration getConfig() {
        return this.config;
    }

    @Override
    public void appendToLog(final LogEvent event) {
        if (this.privateFileAppender == null) {
            return;
        }

        this.privateFileAppender.append(event);
    }

    /**
     * This appender does not roll, so strategy, policy and file pattern are all null; a rolling
     * appender copied from it gets nulls too.
     */
    @Override
    public RolloverStrategy getStrategy() {
        return null;
    }

    @Override
    public TriggeringPolicy getPolicy() {
        return null;
    }

    @Override
    public String getFilePattern() {
        return null;
    }
}
