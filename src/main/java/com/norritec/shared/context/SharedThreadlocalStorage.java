package com.norritec.shared.context;

import com.norritec.shared.logging.FrameworkLogger;
import com.norritec.shared.logging.Level;

import java.util.HashMap;
import java.util.Map;

/**
 * Values that the shared framework keeps for each thread.
 */
public final class SharedThreadlocalStorage {

    /**
     * Each thread gets its own SharedValues on first use. Nothing here removes it, so a pooled
     * thread keeps its values from task to task.
     */
    private static final ThreadLocal<SharedValues> SHARED_VALUES = ThreadLocal.withInitial(SharedValues::new);

    private SharedThreadlocalStorage() {
    }

    public static SharedValues getSharedValues() {
        return SHARED_VALUES.get();
    }

    /**
     * The current thread's logging levels, by log4j logger name, and its SQL logging state.
     */
    public static final class SharedValues {
        /**
         * Keyed by log4j logger name, so two FrameworkLoggers over the same log4j logger share one
         * level. The map is only touched by its own thread.
         */
        private final Map<String, Level> logLevels = new HashMap<>();
        /**
         * Opaque to this class; it is only stored and returned.
         */
        private Object sqlLogState;

        public Level getLogLevel(FrameworkLogger logger) {
            return logLevels.get(logger.getLog4jLogger().getName());
        }

        /**
         * A null level removes the thread's level for that logger.
         */
        public void setLogLevel(FrameworkLogger logger, Level level) {
            if (level == null) {
                logLevels.remove(logger.getLog4jLogger().getName());
            } else {
                logLevels.put(logger.getLog4jLogger().getName(), level);
            }
        }

        public Object getSQLLogState() {
            return sqlLogState;
        }

        public void setSQLLogState(Object sqlLogState) {
            this.sqlLogState = sqlLogState;
        }
    }
}
