/*
 * Resolves key store settings from application properties and falls back to defaults when a
 * property is missing or empty. Each subclass passes in the property keys to look up, a default
 * password alias and two default file names. The getters read the property value again on every
 * call, so later property changes are seen. The wallet flag is the exception: it is captured once
 * during construction by setWallet and changes only when setWallet is called again. Default paths
 * are built under the EXT_SPLEBASE root in a "ks" subfolder.
 */
package com.norritec.shared.common.cryptography.keystore;

import com.norritec.shared.common.StringUtilities;
import com.norritec.shared.environ.ApplicationProperties;

/**
 * Interface that provides access to SPLEbase-defined properties for a keyStore
 */

public interface IStoreWrapper {


	abstract public static class WrapperProperties {

		/**
		 * Subdirectory placed between the EXT_SPLEBASE root and a default file name, giving paths
		 * of the form root/ks/file.
		 */
		private static final String EBASE_SECURED_KEYSTORE_DIRECTORY = "ks";


		/**
		 * File names supplied by the subclass; they are used only to build default paths and are
		 * never looked up as properties.
		 */
		private final String DEFAULT_KEYSTORE_FILENAME;
		private final String DEFAULT_KEYSTORE_PASSWORD_FILE_NAME;

		// Property used to look up key store type (JCEKS OrWallet)
		private final String KEYSTORE_TYPE_PROPERTY;
		
		// Property used to look up key store file
		private final String KEYSTORE_FILENAME_PROPERTY;

		// Property used to look up key store password file
		private final String KEYSTORE_PASSWORD_FILENAME_PROPERTY;

		// Property used to look up key store password alias
		private final String KEYSTORE_PASSWORD_ALIAS_PROPERTY;

		// Default key store password alias
		private final String DEFAULT_PASSWORD_ALIAS;

		// Wallet Properties
		private final String WALLET_FILE_LOCATION_PROPERTY;

		private boolean isWallet = false;

		protected WrapperProperties(String keystoreTypeProperty,
				String keystoreFilenameProperty,
				String keystorePasswordFilenameProperty,
				String walletFileLocationProperty,
				String keystorePasswordAliasProperty,
				String defaultPasswordAlias,
				String defaultKeystoreFilename,
				String defaultKeystorePasswordFileName) {

			KEYSTORE_TYPE_PROPERTY = keystoreTypeProperty;
			KEYSTORE_FILENAME_PROPERTY = keystoreFilenameProperty;
			KEYSTORE_PASSWORD_FILENAME_PROPERTY = keystorePasswordFilenameProperty;
			WALLET_FILE_LOCATION_PROPERTY = walletFileLocationProperty;
			KEYSTORE_PASSWORD_ALIAS_PROPERTY = keystorePasswordAliasProperty;
			DEFAULT_PASSWORD_ALIAS = defaultPasswordAlias;
			DEFAULT_KEYSTORE_FILENAME = defaultKeystoreFilename;
			DEFAULT_KEYSTORE_PASSWORD_FILE_NAME = defaultKeystorePasswordFileName;
			// Runs last because it needs WALLET_FILE_LOCATION_PROPERTY to be assigned already;
			// isWallet reflects the property value at construction time.
			setWallet();
		}

		public String getKeystoreTypeProperty() {
			// Looks up the value stored under the configured key, not the key itself; a missing or
			// empty value falls through to "JCEKS".
			String value = getValue(KEYSTORE_TYPE_PROPERTY); 
			if (isSet(value)){
				return value;
			}else{
				return getDefaultKeystoreType();
			}
		}

		public String getKeystoreFilenameProperty() {
			String value = getValue(KEYSTORE_FILENAME_PROPERTY); 
			if (isSet(value)){
				return value;
			}else{
				// Can return null when EXT_SPLEBASE is null, because no default path can then be
				// built.
				return getDefaultKeyFile();
			}
		}

		/**
		 * Returns the property key itself, whereas getKeystoreFilenameProperty returns the
		 * resolved value.
		 */
		public String getKeystoreFilenamePropertyName() {
			return this.KEYSTORE_FILENAME_PROPERTY;
		}

		public String getWalletFileLocationProperty() {
			// Has no fallback, so the result is null or empty when no wallet location is
			// configured.
			return getValue(WALLET_FILE_LOCATION_PROPERTY); 
		}

		public String getKeystorePasswordFileProperty() {
			String value = getValue(KEYSTORE_PASSWORD_FILENAME_PROPERTY);
			if (isSet(value)){
				return value;
			}else{
				return getDefaultPasswordFile();
			}
		}

		public String getKeystorePasswordFilePropertyName() {
			return this.KEYSTORE_PASSWORD_FILENAME_PROPERTY;
		}

		public String getKeystorePasswordAliasProperty() {
			String value = getValue(KEYSTORE_PASSWORD_ALIAS_PROPERTY);
			if (isSet(value)){
				return value;
			}else{
				return getDefaultPasswordAlias();
			}
		}

		private String getDefaultKeyFile() {

			// Example: a root of "/u01/app" with ".keystore" gives "/u01/app/ks/.keystore". A null
			// root yields null rather than a relative path.
			String ebase = ApplicationProperties.EXT_SPLEBASE;
			if(ebase != null) {
				return ebase + "/" + EBASE_SECURED_KEYSTORE_DIRECTORY + "/" +
					DEFAULT_KEYSTORE_FILENAME;
			}
			else {
				return null;
			}
		}
		/**
		 * Returns the default key file path for display, using "@SPLEBASE@"
		 * if ebase was not initialized.
		 */
		public String showDefaultKeyFile() {
            // Unlike getDefaultKeyFile, this never returns null; the placeholder text stands in
            // for the root in displayed paths.
            String ebase = ApplicationProperties.EXT_SPLEBASE;
            if (ebase == null) {
                ebase = "@SPLEBASE@";
            }
            return ebase + "/" + EBASE_SECURED_KEYSTORE_DIRECTORY + "/" + DEFAULT_KEYSTORE_FILENAME;
        }

		private String getDefaultPasswordFile() {
			String ebase = ApplicationProperties.EXT_SPLEBASE;
			if(ebase != null) {
				return ebase + "/" + EBASE_SECURED_KEYSTORE_DIRECTORY + "/" + 
					DEFAULT_KEYSTORE_PASSWORD_FILE_NAME;
			}
			else {
				return null;
			}
		}
		
		/**
		 * Returns the default password file path for display, using "@SPLEBASE@"
		 * if ebase was not initialized.
		 */
		public String showDefaultPasswordFile() {
			
			String ebase = ApplicationProperties.EXT_SPLEBASE;
            if (ebase == null) {
                ebase = "@SPLEBASE@";
            }
            return ebase + "/" + EBASE_SECURED_KEYSTORE_DIRECTORY + "/" + DEFAULT_KEYSTORE_PASSWORD_FILE_NAME;

		}

		private String getDefaultPasswordAlias() {
			return DEFAULT_PASSWORD_ALIAS;
		}

		public boolean isWallet() {
			return isWallet;
		}

		public void setWallet() {
			// Wallet mode is on exactly when the wallet location property has a non-empty value.
			isWallet = isSet(getValue(WALLET_FILE_LOCATION_PROPERTY));
		}

		private String getValue(String property) {
			return ApplicationProperties.getNullableProperty(property);
		}

		private boolean isSet(String property) {
			return StringUtilities.notEmpty(property);
		}

		private String getDefaultKeystoreType() {
			return "JCEKS";
		}

	}

}
