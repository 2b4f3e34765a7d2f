package com.norritec.shared.common.cryptography;

import com.norritec.shared.common.cryptography.keystore.IStoreWrapper;
import com.norritec.shared.common.cryptography.keystore.OracleWalletHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;

/**
 * Gives the file, the password and an empty key store of the type that the wrapper properties
 * name; callers load the store themselves.
 */
public class KeyStoreWrapper {

    private final IStoreWrapper.WrapperProperties properties;

    public KeyStoreWrapper(IStoreWrapper.WrapperProperties properties) {
        this.properties = properties;
    }

    public String getFilename() {
        // Cryptography opens this value directly as a file path.
        return properties.getKeystoreFilenameProperty();
    }

    /**
     * The password is read from the wallet when one is configured, else from the password file.
     */
    public char[] getKeyStorePassword() throws IOException {
        if (properties.isWallet()) {
            // Reads the password stored under the configured alias in the wallet at the configured
            // location.
            return OracleWalletHelper.initialize(properties.getWalletFileLocationProperty())
                    .getPassword(properties.getKeystorePasswordAliasProperty());
        }
        // The whole file is decoded as UTF-8. trim drops surrounding whitespace, so "pw\n" gives
        // "pw".
        byte[] content = Files.readAllBytes(Paths.get(properties.getKeystorePasswordFileProperty()));
        return new String(content, StandardCharsets.UTF_8).trim().toCharArray();
    }

    public KeyStore getKeyStore() throws KeyStoreException {
        // The store is not loaded yet. An unsupported type throws KeyStoreException.
        return KeyStore.getInstance(properties.getKeystoreTypeProperty());
    }
}
