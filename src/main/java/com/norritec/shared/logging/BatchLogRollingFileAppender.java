package com.norritec.shared.logging;

import java.io.Serializable;
import java.nio.charset.Charset;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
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
 * private rolling file appender, which exists only when an output file path was given.
 *
 */
@Plugin(name = "BatchLogRollingFileAppender", category = "Core", elementType = "appender", printObject = true)
public final class BatchLogRollingFileAppender extends AbstractAppender implements BatchAppender {
    public static final String DEFAULT_PATTERN = "%X{userId} - %X{transactionId} %X{wlECID} %d [%t] %-5p (%c{3}) %m%n";

    private final Configuration config;

    private final String filePattern;

    private final TriggeringPolicy policy;

    private final RolloverStrategy strategy;

    private final RollingFileAppender privateFileAppender;

    /**
     * Factory method for use by the log4j framework.
     *
     * @param name
     *            Appender name
     * @param filePattern
     *            Pattern for rolled-over file names
     * @param policy
     *            Rollover triggering policy
     * @param strategy
     *            Rollover strategy
     * @param layout
     *            Log appender layout
     * @param filter
     *            Log filter
     * @param config
     *            Log configuration
     * @return A brand new appender without a private file appender
     */
    @PluginFactory
    public static BatchLogRollingFileAppender createAppender(@PluginAttribute("name") final String name,
            @PluginAttribute("filePattern") final String filePattern, @PluginElement("Policy") final TriggeringPolicy policy,
            @PluginElement("Strategy") final RolloverStrategy strategy, @PluginElement("Layout") final Layout<? extends Serializable> layout,
            @PluginElement("Filter") final Filter filter, @PluginConfiguration final Configuration config) {
        // As with the plain batch appender, no output path is given, so the rolling settings are
        // only kept as a template for createLike.
        return new BatchLogRollingFileAppender(name, null, filePattern, policy, strategy, layout, filter, config);
    }

    public BatchLogRollingFileAppender(final String name, final String outputFilePath, final String filePattern, final TriggeringPolicy policy,
            final RolloverStrategy strategy, final Layout<? extends Serializable> layout, final Filter filter, final Configuration config) {
        super(name, filter, layout);
        this.filePattern = filePattern;
        this.policy = policy;
        this.strategy = strategy;
        this.config = config;

        // A null path leaves privateFileAppender null, making appendToLog and stop no-ops.
        if (outputFilePath == null) {
            this.privateFileAppender = null;
        } else {
            // The pattern, policy, strategy and config fields are assigned above this call because
            // createPrivateAppender reads them from the fields rather than from parameters.
            this.privateFileAppender = createPrivateAppender(outputFilePath, layout, filter);
        }

    }

    /**
     * Creates a rolling file appender with the same parameters as the passed in appender, but forces the name to be the file name passed in.
     *
     * @param configuredAppender
     *            The appender to duplicate
     * @param outputFilePath
     *            File to log in
     */
    public BatchLogRollingFileAppender(final BatchAppender configuredAppender, final String outputFilePath) {
        // Name, filter, layout and the rolling settings are copied from the source, so every copy
        // made from one configured appender rolls the same way into its own file.
        super(outputFilePath, configuredAppender.getFilter(), configuredAppender.getLayout());
        this.strategy = configuredAppender.getStrategy();
        this.policy = configuredAppender.getPolicy();
        this.config = configuredAppender.getConfig();
        this.filePattern = configuredAppender.getFilePattern();

        // Must stay after the field assignments above, since createPrivateAppender reads
        // filePattern, policy, strategy and config from this instance.
        this.privateFileAppender = createPrivateAppender(outputFilePath, configuredAppender.getLayout(), configuredAppender.getFilter());
    }

    /**
     * The output path is both the file and appender name; the file is appended to, buffered with
     * 8192 bytes, and rolled with this instance's policy and strategy.
     */
    private RollingFileAppender createPrivateAppender(final String outputFilePath, final Layout<?> layout, final Filter filter) {
        return
            RollingFileAppender.createAppender(outputFilePath, this.filePattern, "true", outputFilePath, "true", "8192", "true", this.policy, this.strategy,
                layout, filter, "true", "false", null, this.config);
    }

    /**
     * Regular log4j routing is dropped; only appendToLog writes.
     */
    @Override
    public void append(final LogEvent event) {
        // Events are only written through appendToLog.
    }

    @Override
    public void stop() {
        if (this.privateFileAppender == null) {
            return;
        }

        this.privateFileAppender.stop();
    }

    @Override
    public BatchLogRollingFileAppender createLike(final String outputFilePath) {
        return new BatchLogRollingFileAppender(this, outputFilePath);
    }

    public static BatchLogRollingFileAppender createDefault(final String outputFilePath) {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();
        PatternLayout layout = PatternLayout.createLayout(DEFAULT_PATTERN, null, config, null, Charset.forName("UTF-8"), true, true, "", "");
        // The string "-1" is passed as the max argument, and the final true is passed as the
        // strategy's compression flag.
        RolloverStrategy strategy = DefaultRolloverStrategy.createStrategy(null, null, null, "-1", null, true, config);
        // Rolled files get the date appended, so "batch.log" becomes "batch.log.2020-01-31".
        String filePattern = outputFilePath + ".%d{yyyy-MM-dd}";
        // An interval of "1" with the date pattern above rolls once per day; "true" is the
        // modulate flag.
        TriggeringPolicy policy = TimeBasedTriggeringPolicy.createPolicy("1", "true");
        return new BatchLogRollingFileAppender(outputFilePath, outputFilePath, filePattern, policy, strategy,
            layout, null, config);
    }

    @Override
    public String getFilePattern() {
        return this.filePattern;
    }

    @Override
    public TriggeringPolicy getPolicy() {
        return this.policy;
    }

    @Override
    public RolloverStrategy getStrategy() {
        return this.strategy;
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
}
