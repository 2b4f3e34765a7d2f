package oracle.security.pki;

import java.util.Properties;

/**
 * Stand-in for the wallet library's secret store (see OracleWallet): the secrets of one wallet
 * folder, by alias.
 */
public class OracleSecretStore {

    private final Properties secrets;

    OracleSecretStore(Properties secrets) {
        this.secrets = secrets;
    }

    public char[] getSecret(String alias) throws OracleSecretStoreException {
        String secret = secrets.getProperty(alias);
        if (secret == null) {
            throw new OracleSecretStoreException("No secret for alias " + alias);
        }
        return secret.toCharArray();
    }
}
