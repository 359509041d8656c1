/* Stand-in for the maker's library com.briritix.crypto.x509 (see README). */
package com.briritix.crypto.x509;

/** A certificate, key or request that cannot be read, written or used. */
public class CryptoException extends Exception {

	private static final long serialVersionUID = 1L;

	public CryptoException(String message) {
		super(message);
	}
}
