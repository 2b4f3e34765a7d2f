package oracle.security.pki;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the wallet library, which belongs to the maker of the product and is not used here.
 * A wallet is a folder holding one file, {@value #SECRETS_FILE}, in the java.util.Properties
 * format: one "alias=secret" line per secret. The password it is opened with is not checked.
 */
public class OracleWallet {

    public static final String SECRETS_FILE = "wallet.properties";

    private Properties secrets;

    /**
     * Unlike this stub, the real library reads an encrypted wallet file.
     */
    public void open(String location, char[] password) throws IOException {
        Properties loaded = new Properties();
        try (InputStream in = new FileInputStream(new File(location, SECRETS_FILE))) {
            loaded.load(in);
        }
        secrets = loaded;
    }

    public OracleSecretStore getSecretStore() throws OracleSecretStoreException {
        if (secrets == null) {
            throw new OracleSecretStoreException("The wallet is not open");
        }
        return new OracleSecretStore(secrets);
    }
}
