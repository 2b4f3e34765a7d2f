package com.norritec.shared.common.cryptography.truststore;

import com.norritec.shared.common.cryptography.KeyStoreWrapper;
import com.norritec.shared.common.cryptography.KeyStoreWrapperFactory;
import com.norritec.shared.common.cryptography.keystore.IStoreWrapper;

/**
 * Defines the property keys used to build the trust store wrapper properties
 */
public final class TrustStoreWrapper implements IStoreWrapper {

	/**
	 * Built only through getInstance.
	 */
	private TrustStoreWrapper() {
		//empty
	}

	/**
	 * Each call builds new properties, so the wallet setting and property values are read afresh.
	 */
	public static KeyStoreWrapper getInstance() {
		return KeyStoreWrapperFactory.getInstance( (new TrustStoreWrapper()).getProperties() );
	}

    //Defines the property keys and default file names for the trust store
    private IStoreWrapper.WrapperProperties properties =
		new IStoreWrapper.WrapperProperties("com.oracle.ouaf.truststore.type",
				"com.oracle.ouaf.system.truststore.file",
				"com.oracle.ouaf.system.truststore.passwordFileName",
				"com.oracle.ouaf.system.truststore.walletFileLocation",
				"com.oracle.ouaf.system.truststore.passwordAlias",
				"ouaf.system.truststore.password",
				".ouaf_truststore", 
				".ouaf_truststore_pass") {};
				
	private IStoreWrapper.WrapperProperties getProperties() {
		return this.properties;
	}

}
