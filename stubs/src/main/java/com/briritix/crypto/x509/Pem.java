/* Stand-in for the maker's library com.briritix.crypto.x509 (see README). */
package com.briritix.crypto.x509;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;

/** The PEM (RFC 7468) and DER forms of the objects of this package, through BouncyCastle. */
class Pem {

	/** @return the DER bytes of a file holding either DER or one PEM block */
	static byte[] readFile(String filename) throws CryptoException {
		byte[] bytes;
		try {
			bytes = Files.readAllBytes(Paths.get(filename));
		} catch (IOException e) {
			throw new CryptoException("Unable to read " + filename + ": " + e);
		}
		try (PemReader r = new PemReader(new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.US_ASCII))) {
			PemObject o = r.readPemObject();
			return o == null ? bytes : o.getContent();
		} catch (IOException e) {
			throw new CryptoException(filename + " is not valid PEM: " + e.getMessage());
		}
	}

	/** @return the DER bytes as a PEM block with the label given */
	static String write(String label, byte[] der) {
		StringWriter s = new StringWriter();
		try (PemWriter w = new PemWriter(s)) {
			w.writeObject(new PemObject(label, der));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return s.toString();
	}
}
