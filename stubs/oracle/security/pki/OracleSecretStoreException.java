package oracle.security.pki;

/**
 * Stand-in for the wallet library's exception (see OracleWallet): a secret that the store cannot
 * give.
 */
public class OracleSecretStoreException extends Exception {
    private static final long serialVersionUID = 1L;

    public OracleSecretStoreException(String message) {
        super(message);
    }
}
