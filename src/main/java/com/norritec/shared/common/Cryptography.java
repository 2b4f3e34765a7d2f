package com.norritec.shared.common;

import com.norritec.shared.common.cryptography.KeyStoreWrapper;
import com.norritec.shared.common.cryptography.KeyStoreWrapperFactory;
import com.norritec.shared.common.cryptography.keystore.IKeyStoreWrapper;
import com.norritec.shared.environ.ApplicationProperties;
import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * Decrypts configured values. An encrypted value is written ENC(base64), the base64 holding a
 * 16-byte IV followed by the AES/CBC/PKCS5Padding cipher text of the UTF-8 plain text. The AES key
 * is the secret key entry of the application key store under the alias in
 * {@value #KEY_ALIAS_PROPERTY} (default {@value #DEFAULT_KEY_ALIAS}), guarded by the store's
 * password.
 */
public final class Cryptography {

    private static final Logger logger = LoggerFactory.getLogger(Cryptography.class);

    private static final String KEY_ALIAS_PROPERTY = "com.oracle.ouaf.system.keystore.alias";
    private static final String DEFAULT_KEY_ALIAS = "ouaf.system";

    private static final String PREFIX = "ENC(";
    private static final String SUFFIX = ")";
    private static final int IV_LENGTH = 16;

    private Cryptography() {
    }

    /**
     * @return the plain text of an ENC(...) value; any other value as it is
     */
    public static String decryptIfNeeded(String value) {
        // Null, and any value lacking either the ENC( prefix or the ) suffix, passes through
        // unchanged; "ENC(abc" is returned as written.
        if (value == null || !value.startsWith(PREFIX) || !value.endsWith(SUFFIX)) {
            return value;
        }
        try {
            // Strips the wrapper, so "ENC(abc)" hands "abc" to the decoder. Bad base64 throws
            // IllegalArgumentException, which is wrapped below.
            byte[] data = Base64.getDecoder().decode(value.substring(PREFIX.length(), value.length() - SUFFIX.length()));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 decoded bytes are the IV. Fewer than 16 bytes throw here, and that is
            // wrapped below.
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(data, 0, IV_LENGTH));
            // The cipher text is the rest; 48 decoded bytes give 32 bytes of cipher text. A wrong
            // key or bad padding throws in doFinal.
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Every failure is logged once, here, and rethrown unchecked. The caller never
            // receives partial plain text.
            throw LoggedException.wrap(logger, "Unable to decrypt a configured value", e);
        }
    }

    private static Key getKey() throws Exception {
        // A new wrapper on each call, so the key store file and password are read again for every
        // decrypted value.
        KeyStoreWrapper wrapper = KeyStoreWrapperFactory.getInstance(new IKeyStoreWrapper.KeyWrapperProperties(
                "com.oracle.ouaf.keystore.type", "com.oracle.ouaf.system.keystore.file",
                "com.oracle.ouaf.system.keystore.passwordFileName",
                "com.oracle.ouaf.system.keystore.walletFileLocation",
                "com.oracle.ouaf.system.keystore.passwordAlias", "ouaf.system.keystore.password"));
        char[] password = wrapper.getKeyStorePassword();
        // An unset alias property falls back to the default alias.
        String alias = ApplicationProperties.getNullableProperty(KEY_ALIAS_PROPERTY);
        if (alias == null) {
            alias = DEFAULT_KEY_ALIAS;
        }
        KeyStore keyStore = wrapper.getKeyStore();
        // The wrapper's store is empty. It is loaded from the file with the same password that
        // guards the key entry, and the stream is closed after loading.
        try (InputStream in = new FileInputStream(wrapper.getFilename())) {
            keyStore.load(in, password);
        }
        // Gives null when the store has no key entry under this alias.
        return keyStore.getKey(alias, password);
    }
}
