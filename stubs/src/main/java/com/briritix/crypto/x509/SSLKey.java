/* Stand-in for the maker's library com.briritix.crypto.x509 (see README). */
package com.briritix.crypto.x509;

import java.security.PrivateKey;

/** A private key, with its algorithm named as {@link CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES} names it. */
public class SSLKey {

	private final PrivateKey key;

	public SSLKey(PrivateKey key) {
		this.key = key;
	}

	/** @return RSA, DSA or ECDSA */
	public String getAlgorithm() {
		CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES type = CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES.convertToSupportedKeyType(key.getAlgorithm());
		return type == null ? key.getAlgorithm() : type.name();
	}

	public PrivateKey getPrivateKey() {
		return key;
	}
}
