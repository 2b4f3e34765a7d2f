/*
 * Exercises loading of trust stores, key stores and encrypted settings end to end against real
 * files and a real TLS handshake. A one-time setup runs the JDK keytool to make a self-signed
 * localhost certificate and serves it from a local HTTPS server. It also writes a JCEKS trust
 * store holding that certificate, a JCEKS key store holding an AES key under the alias
 * ouaf.system, two password files and a wallet properties file, all in one shared temporary
 * directory. Before each test the four store and password properties point at those files.
 * connects() then shows whether the current default SSLContext trusts the server, and the original
 * default is put back after every test.
 */
package com.norritec.shared.common.cryptography;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norritec.shared.common.Cryptography;
import com.norritec.shared.common.LoggedException;
import com.norritec.shared.common.cryptography.keystore.IKeyStoreWrapper;
import com.norritec.shared.common.cryptography.keystore.OracleWalletHelper;
import com.norritec.shared.common.cryptography.truststore.TrustManagerInstance;
import com.norritec.shared.environ.ApplicationProperties;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.naming.Context;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyStoresTest {

    @TempDir
    static Path dir;
    /**
     * Default SSLContext captured before any test runs. restoreDefaultContext reinstalls it after
     * each test, because a successful intializeTrustStore changes what SSLContext.getDefault()
     * returns.
     */
    static SSLContext original;
    /**
     * Local HTTPS server on a free port that presents the self-signed certificate; it is started
     * in setUp and stopped in stopServer.
     */
    static HttpsServer server;
    /**
     * AES key stored in keys.jceks and reused by encrypt, so the ENC(...) values it builds match
     * the key the code under test reads from that store.
     */
    static SecretKey aesKey;

    /**
     * Runs keytool with the given arguments and fails the test on any non-zero exit code;
     * inheritIO sends keytool's output to the test log.
     */
    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        // Resolving keytool under java.home makes the tool match the running JVM instead of
        // whatever is on PATH.
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    @BeforeAll
    static void setUp() throws Exception {
        // With keep-alive off, each connects() call opens a new connection and handshake, so a
        // trust change between two calls is seen instead of an earlier connection being reused.
        System.setProperty("http.keepAlive", "false");
        original = SSLContext.getDefault();
        String p12 = dir.resolve("server.p12").toString();
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", p12, "-storepass", "serverpass");
        // The public certificate is exported and then imported alone into a separate JCEKS trust
        // store protected by trustpass, the store the truststore file property points at.
        keytool("-exportcert", "-alias", "server", "-keystore", p12, "-storepass", "serverpass", "-file", dir.resolve("server.cer").toString());
        keytool("-importcert", "-noprompt", "-alias", "server", "-file", dir.resolve("server.cer").toString(), "-storetype", "JCEKS",
                "-keystore", dir.resolve("trust.jceks").toString(), "-storepass", "trustpass");

        // The server loads its PKCS12 key pair directly with KeyManagerFactory and does not depend
        // on the code under test.
        KeyStore serverStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(p12)) {
            serverStore.load(in, "serverpass".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(serverStore, "serverpass".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        // Null trust managers and random source select the provider defaults; the server only
        // needs its own key.
        serverContext.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        // Every path answers 200 with no body (length -1), so whether the handshake succeeds alone
        // decides what connects() returns.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();

        aesKey = KeyGenerator.getInstance("AES").generateKey();
        KeyStore keys = KeyStore.getInstance("JCEKS");
        // load(null, null) creates an empty store that is filled in memory and then written to
        // keys.jceks.
        keys.load(null, null);
        // The entry password and the store password are both keypass, the same value written to
        // keypass.txt.
        keys.setEntry("ouaf.system", new KeyStore.SecretKeyEntry(aesKey), new KeyStore.PasswordProtection("keypass".toCharArray()));
        try (java.io.OutputStream out = Files.newOutputStream(dir.resolve("keys.jceks"))) {
            keys.store(out, "keypass".toCharArray());
        }
        // The password files end with a newline, so the password reader under test has to cope
        // with trailing whitespace for the tests to pass.
        Files.write(dir.resolve("keypass.txt"), "keypass\n".getBytes());
        Files.write(dir.resolve("trustpass.txt"), "trustpass\n".getBytes());
        // Used by trustStorePasswordFromWallet, which points walletFileLocation at this directory
        // instead of using a password file.
        Files.write(dir.resolve("wallet.properties"), "ouaf.system.truststore.password=trustpass\n".getBytes());
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @BeforeEach
    void properties() {
        // Re-initializing before the puts gives each test the same starting properties, whatever
        // an earlier test changed.
        ApplicationProperties.initialize();
        ApplicationProperties.putProperty("com.oracle.ouaf.system.truststore.file", dir.resolve("trust.jceks").toString());
        ApplicationProperties.putProperty("com.oracle.ouaf.system.truststore.passwordFileName", dir.resolve("trustpass.txt").toString());
        ApplicationProperties.putProperty("com.oracle.ouaf.system.keystore.file", dir.resolve("keys.jceks").toString());
        ApplicationProperties.putProperty("com.oracle.ouaf.system.keystore.passwordFileName", dir.resolve("keypass.txt").toString());
    }

    @AfterEach
    void restoreDefaultContext() {
        SSLContext.setDefault(original);
    }

    /**
     * Returns true on a 200 response and false when the TLS handshake fails because the server
     * certificate is not trusted; any other failure propagates as an exception.
     */
    private static boolean connects() throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:" + server.getAddress().getPort() + "/").openConnection();
        // The factory is set explicitly because HttpsURLConnection otherwise uses its own static
        // default factory, which does not follow later SSLContext.setDefault calls.
        connection.setSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
        try {
            return connection.getResponseCode() == 200;
        } catch (javax.net.ssl.SSLHandshakeException e) {
            return false;
        }
    }

    /**
     * Builds the ENC(...) form as a random 16-byte IV followed by the AES/CBC/PKCS5Padding
     * ciphertext, Base64-encoded together. For example, "trustpass" is 9 bytes and pads to one
     * 16-byte block, so 16 + 16 = 32 bytes become 44 Base64 characters inside ENC().
     */
    private static String encrypt(String plain) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return "ENC(" + Base64.getEncoder().encodeToString(ByteBuffer.allocate(16 + encrypted.length).put(iv).put(encrypted).array()) + ")";
    }

    @Test
    void trustStoreWithPasswordFileIsTrusted() throws Exception {
        // The JVM default context rejects the self-signed server, so the check fails before the
        // trust store is loaded with the password from trustpass.txt.
        assertFalse(connects());
        TrustManagerInstance.intializeTrustStore();
        assertTrue(connects());
    }

    @Test
    void trustStorePasswordFromWallet() throws Exception {
        // The password file is pointed at a file that does not exist, so the password can only
        // come from wallet.properties in the directory set as walletFileLocation.
        ApplicationProperties.putProperty("com.oracle.ouaf.system.truststore.passwordFileName", dir.resolve("missing.txt").toString());
        ApplicationProperties.putProperty("com.oracle.ouaf.system.truststore.walletFileLocation", dir.toString());
        TrustManagerInstance.intializeTrustStore();
        assertTrue(connects());
        // Both an unknown alias in an existing wallet and a wallet directory that does not exist
        // are expected to raise LoggedException.
        assertThrows(LoggedException.class, () -> OracleWalletHelper.initialize(dir.toString()).getPassword("no.such.alias"));
        assertThrows(LoggedException.class, () -> OracleWalletHelper.initialize(dir.resolve("none").toString()));
    }

    @Test
    void encryptedTrustStorePasswordIsDecrypted() throws Exception {
        // The password file holds an ENC(...) value instead of plain text; the connection
        // succeeding shows it was decrypted with the key from keys.jceks before the trust store
        // was opened.
        Files.write(dir.resolve("encrypted.txt"), encrypt("trustpass").getBytes());
        ApplicationProperties.putProperty("com.oracle.ouaf.system.truststore.passwordFileName", dir.resolve("encrypted.txt").toString());
        TrustManagerInstance.intializeTrustStore();
        assertTrue(connects());
    }

    @Test
    void disabledOrUnreadableTrustStoreLeavesTheDefault() throws Exception {
        // keypass.txt holds the wrong password for trust.jceks, so loading fails and the default
        // that rejects the server stays in place.
        ApplicationProperties.putProperty("com.oracle.ouaf.system.truststore.passwordFileName", dir.resolve("keypass.txt").toString());
        TrustManagerInstance.intializeTrustStore();
        assertFalse(connects());

        // With the correct password restored, the disabled flag alone has to keep the trust store
        // from being installed.
        ApplicationProperties.putProperty("com.oracle.ouaf.system.truststore.passwordFileName", dir.resolve("trustpass.txt").toString());
        ApplicationProperties.putProperty("com.oracle.ouaf.system.truststore.disabled", "true");
        TrustManagerInstance.intializeTrustStore();
        assertFalse(connects());
    }

    @Test
    void decryptsConfiguredValues() throws Exception {
        // Values without the ENC(...) wrapper pass through unchanged.
        assertEquals("plain", Cryptography.decryptIfNeeded("plain"));
        ApplicationProperties.putProperty(ApplicationProperties.EJB_PASSWORD, encrypt("ejb-secret"));
        // The EJB client properties expose the decrypted password as security credentials, not the
        // ENC(...) text.
        assertEquals("ejb-secret", ApplicationProperties.buildEJBClientProperties().get(Context.SECURITY_CREDENTIALS));
        // An ENC(...) value that does not decrypt under the stored key raises LoggedException
        // instead of returning something.
        assertThrows(LoggedException.class, () -> Cryptography.decryptIfNeeded("ENC(bm90IGVuY3J5cHRlZCBhdCBhbGwh)"));
    }

    @Test
    void storeSettingsFallBackToSplebase() {
        // None of these six property names is set, so every getter falls back to a default.
        IKeyStoreWrapper.KeyWrapperProperties properties = new IKeyStoreWrapper.KeyWrapperProperties("test.type", "test.file",
                "test.passwordFile", "test.wallet", "test.alias", "test.defaultAlias");
        // Defaults are .keystore and keystorepassword.txt under EXT_SPLEBASE/ks/ and type JCEKS.
        // The alias getter returns the sixth constructor argument itself.
        String ks = ApplicationProperties.EXT_SPLEBASE + "/ks/";
        assertEquals(ks + ".keystore", properties.getKeystoreFilenameProperty());
        assertEquals(ks + ".keystore", properties.showDefaultKeyFile());
        assertEquals(ks + "keystorepassword.txt", properties.getKeystorePasswordFileProperty());
        assertEquals(ks + "keystorepassword.txt", properties.showDefaultPasswordFile());
        assertEquals("JCEKS", properties.getKeystoreTypeProperty());
        assertEquals("test.defaultAlias", properties.getKeystorePasswordAliasProperty());
        assertFalse(properties.isWallet());

        // Setting the file property overrides its default. Setting the wallet property does not
        // turn wallet mode on; only setWallet does that.
        ApplicationProperties.putProperty("test.file", "/stores/app.jceks");
        ApplicationProperties.putProperty("test.wallet", "/stores/wallet");
        assertEquals("/stores/app.jceks", properties.getKeystoreFilenameProperty());
        assertFalse(properties.isWallet());
        properties.setWallet();
        assertTrue(properties.isWallet());
    }
}
