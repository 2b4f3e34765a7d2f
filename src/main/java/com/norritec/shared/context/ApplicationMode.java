package com.norritec.shared.context;

/**
 * Holds the run mode that the application set for this JVM; a plain JVM until one is set.
 */
public final class ApplicationMode {

    /**
     * volatile, so a mode set on one thread is seen at once by every other thread.
     */
    private static volatile ApplicationRunMode runMode = ApplicationRunMode.STANDALONE;

    private ApplicationMode() {
    }

    public static ApplicationRunMode getRunMode() {
        return runMode;
    }

    public static void setRunMode(ApplicationRunMode mode) {
        // null is stored as given.
        runMode = mode;
    }
}
