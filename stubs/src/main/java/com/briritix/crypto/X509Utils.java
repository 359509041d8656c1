/* Stand-in for the maker's library com.briritix.crypto (see README). */
package com.briritix.crypto;

import com.briritix.crypto.x509.SSLCertificate;

import java.io.File;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/** Helpers for certificates kept in files. */
public class X509Utils {

	/**
	 * @return the path of a file not yet there in the directory given, named after the certificate's subject
	 *         (its most specific RDN value), for the certificate to be written to
	 */
	public static String generateUniqueFileNameForCert(SSLCertificate cert, String dir) {
		String name = "certificate";
		try {
			LdapName dn = new LdapName(cert.getSubjectDN());
			if (!dn.isEmpty()) {
				Rdn rdn = dn.getRdn(dn.size() - 1);
				name = String.valueOf(rdn.getValue()).replaceAll("[^A-Za-z0-9.-]+", "_");
			}
		} catch (InvalidNameException e) {
			// named "certificate"
		}
		File f = new File(dir, name + ".crt");
		for (int i = 1; f.exists(); i++)
			f = new File(dir, name + "-" + i + ".crt");
		return f.getPath();
	}
}
