/* Stand-in for the maker's library com.briritix.crypto.swig (see README). */
package com.briritix.crypto.swig;

import com.briritix.crypto.x509.SSLCertificate;

import java.util.List;

/** The Windows certificate store (CAPI), which is absent on this system. */
public class CAPIUtil {

	/** The parts of the Windows certificate store. */
	public enum CAPIStore {
		CERT_STORE_CONTAINER_TA, CERT_STORE_CONTAINER_UNTRUSTED
	}

	/** @throws UnsupportedOperationException always: there is no Windows certificate store here */
	public static List<SSLCertificate> getCertificatesFromStore(CAPIStore store) {
		throw new UnsupportedOperationException("The Windows certificate store (CAPI) is not available on "
				+ System.getProperty("os.name"));
	}
}
