/*
 * Installs a JVM-wide default TLS context whose server trust check accepts a chain if either the
 * platform's default trust store or a configured custom trust store accepts it. Each call first
 * checks the disable property and then builds the default trust manager. It then loads the custom
 * store using TrustStoreWrapper's properties and password and builds a second trust manager from
 * it. Finally it combines both in an anonymous X509TrustManager and sets that as the SSLContext
 * default. A missing trust store file, or any failure before the combining step, logs and returns
 * without changing the default context.
 */
package com.norritec.shared.common.cryptography.truststore;

import com.norritec.shared.common.Cryptography;
import com.norritec.shared.common.StringUtilities;
import com.norritec.shared.common.cryptography.KeyStoreWrapper;
import com.norritec.shared.environ.ApplicationProperties;
import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

@SuppressWarnings({ "PMD.AvoidCatchingGenericException",
    "PMD.CloseResource",
    "PMD.CompareObjectsWithEquals",
    "PMD.LooseCoupling" })
public class TrustManagerInstance {

    // When this property is true, the method returns at once and leaves the JVM's existing default
    // SSL context untouched.
    private static final String CUSTOM_TRUSTSTORE_DISABLED = "com.oracle.ouaf.system.truststore.disabled";
    private static final Logger logger = LoggerFactory.getLogger(TrustManagerInstance.class);

    public static void intializeTrustStore() {

        boolean customTrustStoreDisabled = ApplicationProperties.getNullableBooleanProperty(CUSTOM_TRUSTSTORE_DISABLED);
        if (customTrustStoreDisabled) {
            logger.info("custom TrustStore disabled = '" + customTrustStoreDisabled + "'");
            return;
        }

        TrustManagerFactory tmf = null;
        X509TrustManager defaultTm = null;
        FileInputStream fileInputStream = null;

        try {

            // trust managers initialization using the Default truststore
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the JDK's default trust material.
            tmf.init((KeyStore) null); // using the default store

            // Only the first X509TrustManager is kept; any later ones are ignored.
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    defaultTm = (X509TrustManager) tm;
                    break;
                }
            }

            // get the file
            KeyStoreWrapper wrapper = TrustStoreWrapper.getInstance();

            // A blank or missing path ends setup here after isTrustStoreFileExist logs an error;
            // the finally block still runs but has no stream to close.
            if (isTrustStoreFileExist(wrapper.getFilename())) {
                fileInputStream = new FileInputStream(wrapper.getFilename());
            }else{
                return;
            }

            // The stored password goes through Cryptography.decryptIfNeeded before it is used to
            // load the store.
            String truststorePassword = Cryptography.decryptIfNeeded(String.copyValueOf(wrapper.getKeyStorePassword()));

            KeyStore ouafTrustStore = wrapper.getKeyStore();
            ouafTrustStore.load(fileInputStream, truststorePassword.toCharArray());

            // A fresh factory replaces tmf, so the trust managers read after the try block come
            // from the custom store, not from the default one.
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ouafTrustStore); // initialize the trust managers with our custom truststore

        } catch (Exception ex) {
            logger.error("Exception occured while intializing trust store " + ex.getMessage());
            return;
        }finally{

            // Closing in finally releases the stream after success, failure and early return
            // alike; a close error is only logged.
            try{

                if( fileInputStream != null) {
                    fileInputStream.close();
                }
            }catch(IOException ex){
                logger.error("Exception occured while closing the file input stream" + ex.getMessage());
            }
        }

        X509TrustManager ouafTm = null;
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                ouafTm = (X509TrustManager) tm;
                break;
            }
        }

        // Copied into final locals so the anonymous class can capture them.
        final X509TrustManager finalDefaultTm = defaultTm;
        final X509TrustManager finalOuafTm = ouafTm;

        // wrap it in the customized class
        X509TrustManager customTm = new X509TrustManager() {

            public X509Certificate[] getAcceptedIssuers() {
                // If you're planning to use client-cert auth,
                // merge results from "defaultTm" and "ouafTm".
                return finalDefaultTm.getAcceptedIssuers();
            }

            // The default store is tried first; the custom store is consulted only when the
            // default rejects the chain, and its exception is the one the caller sees.
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    finalDefaultTm.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    // This will throw another CertificateException if this fails too.
                    finalOuafTm.checkServerTrusted(chain, authType);
                }
            }

            // Client certificates are checked against the default store alone.
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                finalDefaultTm.checkClientTrusted(chain, authType);
            }
        };

        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // With null key managers and a null random source, SSLContext uses its own defaults,
            // so only trust decisions change.
            sslContext.init(null, new TrustManager[] { customTm }, null);
            // Affects every later user of SSLContext.getDefault() in the JVM, not just this
            // component.
            SSLContext.setDefault(sslContext);
            logger.info("Trust store initialized");

        } catch (Exception ex) {
            logger.error("Error occured while initilizing the SSL contetx for trust store "
                    + ex.getMessage());
        }

    }

    // Returns true only for a non-blank path that exists on disk (File.exists is also true for a
    // directory); otherwise it logs an error and returns false.
    private static boolean isTrustStoreFileExist(String fileProperty){

        File file = null;
        if (!StringUtilities.isBlankOrNull(fileProperty)) {
            file = new File(fileProperty);
        }
        if (file != null && file.exists()) {
            return true;
        }

        logger.error("Trust store file does "+
            "not exist");

        return false;
    }

}
