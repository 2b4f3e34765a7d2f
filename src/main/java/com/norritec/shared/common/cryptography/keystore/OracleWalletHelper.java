/*
 * Opens an Oracle wallet at a given path and reads secrets from its secret store by alias,
 * returning them as character arrays. Instances are created only through initialize, which opens
 * the wallet at once. A failure to open therefore surfaces at creation as a logged, wrapped
 * exception rather than on the first read.
 */
package com.norritec.shared.common.cryptography.keystore;

import com.norritec.shared.common.LoggedException;
import com.norritec.shared.common.StringUtilities;
import com.norritec.shared.logging.Logger;
import com.norritec.shared.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;

import oracle.security.pki.OracleSecretStore;
import oracle.security.pki.OracleSecretStoreException;
import oracle.security.pki.OracleWallet;

/**
 * This helper class will read the password of the key store from the Oracle Wallet
 */
public class OracleWalletHelper {

	private static final Logger logger = LoggerFactory.getLogger(OracleWalletHelper.class);

	private final File storeLocation;
	private OracleSecretStore sstore = null;

	private OracleWalletHelper(String location){

		// Rejects a blank path before any wallet API call is made.
		if (StringUtilities.isBlankOrNull(location)) {
			throw new IllegalArgumentException("The keystore password file location is blank or null");
		}

		this.storeLocation = new File(location);

		// initialize the oracle config
		OracleWallet oracleWallet = new OracleWallet();
		try{
			// The wallet is opened with a null password argument, and its secret store is kept in
			// sstore for every later getPassword call.
			oracleWallet.open(this.storeLocation.getPath(), null);
			this.sstore =  oracleWallet.getSecretStore();
		}catch (OracleSecretStoreException | IOException ex) {
			throw LoggedException.wrap(logger, "Unexpected Exception", ex);
		}
	}

	public static OracleWalletHelper initialize(String location) {
		return new OracleWalletHelper(location);
	}
	public char[] getPassword(String alias){

		if (StringUtilities.isBlankOrNull(alias)) {
			throw new IllegalArgumentException("The keystore password alias is blank or null");
		}

		try
		{
			if (logger.isDebugEnabled()) {
				logger.info("Getting password from Oracle Wallet "+ this.storeLocation.getPath() + ",  alias '"+ alias + "'");
			}

			// Store errors here are wrapped and logged in the same way as errors during opening.
			return this.sstore.getSecret(alias);
		}catch (OracleSecretStoreException ex) {
			throw LoggedException.wrap(logger, "Unexpected Exception", ex);
		}

	}
}
