/* Stand-in for the maker's library com.briritix.crypto.x509 (see README). */
package com.briritix.crypto.x509;

/** The X.509 extensions that {@link Extensions#getExtension(EXTENSION_OID)} gives the value of. */
public class X509CryptoExtensions {

	public enum EXTENSION_OID {
		SUBJECT_KEY_IDENTIFIER("2.5.29.14");

		private final String oid;

		EXTENSION_OID(String oid) {
			this.oid = oid;
		}

		public String getOID() {
			return oid;
		}
	}
}
