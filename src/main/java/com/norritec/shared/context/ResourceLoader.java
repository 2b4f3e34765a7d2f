package com.norritec.shared.context;

import java.io.InputStream;

/**
 * Loads resources through the class loader of the current thread's context.
 */
public final class ResourceLoader {

    private final ClassLoader classLoader;

    private ResourceLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public static ResourceLoader getCurrentLoader() {
        // Captures the loader when called. A ResourceLoader used on another thread still uses the
        // first thread's loader.
        return new ResourceLoader(Thread.currentThread().getContextClassLoader());
    }

    /**
     * Returns null when the resource is not found or the thread has no context class loader.
     */
    public InputStream getResourceAsStream(String path) {
        // The path is in class loader form: "/"-separated, with no leading slash.
        return classLoader == null ? null : classLoader.getResourceAsStream(path);
    }
}
