package com.norritec.shared.common.cryptography;

import com.norritec.shared.common.cryptography.keystore.IStoreWrapper;

/**
 * Makes the key store wrappers.
 */
public final class KeyStoreWrapperFactory {

    private KeyStoreWrapperFactory() {
    }

    /**
     * @return a new wrapper for the given properties on each call
     */
    public static KeyStoreWrapper getInstance(IStoreWrapper.WrapperProperties properties) {
        // Nothing is cached or read here; files are touched only when the wrapper's methods run.
        return new KeyStoreWrapper(properties);
    }
}
