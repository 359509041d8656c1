package com.briritix.dsapigui;

import com.briritix.crypto.PKCS12Reader;
import com.briritix.dsapi.DN;

/**
 * Implementations pick the PKCS12 identity used to sign entries for a given DN.
 */
public interface IDefaultIdentityFinder {
	/**
	 * <p>Finds a "Default" PKCS12 Reader for signing Directory Entries.</p>
	 * @param forDN the DN the identity is wanted for
	 * @param password the passphrase for the identity
	 * @return the PKCS12 reader found
	 */
	public PKCS12Reader findDefaultPKCS12( DN forDN, String password );
}
