/*
 * Supplies key-store property settings by passing the caller's property names to the base
 * properties class, with fixed default file names.
 */
package com.norritec.shared.common.cryptography.keystore;

public interface IKeyStoreWrapper extends IStoreWrapper {

	public static final class KeyWrapperProperties extends WrapperProperties {

		/**
		 * Encapsulates properties that wrapper uses to retrieve keystore information
		 */
		public KeyWrapperProperties(String keystoreTypeProperty,
				String keystoreFilenameProperty,
				String keystorePasswordFilenameProperty,
				String walletFileLocationProperty,
				String keystorePasswordAliasProperty,
				String defaultPasswordAlias) {

			// The last two literals are the default key store and password file names, used under
			// the secured directory when their properties are unset.
			super(keystoreTypeProperty, keystoreFilenameProperty,
					keystorePasswordFilenameProperty,
					walletFileLocationProperty, keystorePasswordAliasProperty,
					defaultPasswordAlias, ".keystore", "keystorepassword.txt");
		}
	}
}
