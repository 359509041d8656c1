/* Stand-in for the maker's library com.briritix.crypto.x509 (see README). */
package com.briritix.crypto.x509;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;

/** The X.509 extensions of a certificate signing request, made and read through BouncyCastle. */
public class Extensions {

	private final Map<ASN1ObjectIdentifier, Extension> extensions = new LinkedHashMap<ASN1ObjectIdentifier, Extension>();
	private final List<GeneralName> altNames = new ArrayList<GeneralName>();

	public Extensions() {
	}

	Extensions(org.bouncycastle.asn1.x509.Extensions read) {
		for (ASN1ObjectIdentifier oid: read.getExtensionOIDs())
			extensions.put(oid, read.getExtension(oid));
	}

	/**
	 * Sets the key usage: for a CA, signing certificates and CRLs; otherwise digital signature, with key
	 * encipherment for an RSA key and key agreement for an ECDSA one.
	 */
	public void setDefaultKeyUsage(boolean isCA, CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES keyType) {
		int usage = KeyUsage.digitalSignature;
		if (isCA)
			usage |= KeyUsage.keyCertSign | KeyUsage.cRLSign;
		else if (keyType == CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES.RSA)
			usage |= KeyUsage.keyEncipherment;
		else if (keyType == CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES.ECDSA)
			usage |= KeyUsage.keyAgreement;
		put(Extension.keyUsage, true, new KeyUsage(usage));
	}

	public void setBasicConstraints(BasicConstraints constraints) {
		put(Extension.basicConstraints, true, constraints);
	}

	public void addSubjectAltName(SubjectAltName name) {
		altNames.add(name.toGeneralName());
		put(Extension.subjectAlternativeName, false, new GeneralNames(altNames.toArray(new GeneralName[0])));
	}

	/** Sets the subject directory attributes to the names given (clearances), one attribute for each type; none for none. */
	public void generateSubjectDirectoryAttributes(List<OtherName> names) {
		Map<ASN1ObjectIdentifier, ASN1EncodableVector> values = new LinkedHashMap<ASN1ObjectIdentifier, ASN1EncodableVector>();
		for (OtherName n: names)
			values.computeIfAbsent(n.getOID(), k -> new ASN1EncodableVector()).add(n.getValue());
		Vector<Attribute> attributes = new Vector<Attribute>();
		for (Map.Entry<ASN1ObjectIdentifier, ASN1EncodableVector> e: values.entrySet())
			attributes.add(new Attribute(e.getKey(), new DERSet(e.getValue())));
		if (attributes.isEmpty())
			extensions.remove(Extension.subjectDirectoryAttributes);
		else
			put(Extension.subjectDirectoryAttributes, false, new SubjectDirectoryAttributes(attributes));
	}

	/** @return the value of the extension, in hex, or null if there is none */
	public String getExtension(X509CryptoExtensions.EXTENSION_OID oid) {
		Extension e = extensions.get(new ASN1ObjectIdentifier(oid.getOID()));
		return e == null ? null : HexFormat.ofDelimiter(":").formatHex(SubjectKeyIdentifier.getInstance(e.getParsedValue()).getKeyIdentifier());
	}

	/** @return the extensions, for a request to carry; null if there are none */
	public org.bouncycastle.asn1.x509.Extensions generate() {
		return extensions.isEmpty() ? null : new org.bouncycastle.asn1.x509.Extensions(extensions.values().toArray(new Extension[0]));
	}

	private void put(ASN1ObjectIdentifier oid, boolean critical, ASN1Encodable value) {
		try {
			extensions.put(oid, new Extension(oid, critical, value.toASN1Primitive().getEncoded()));
		} catch (IOException e) {
			throw new IllegalStateException("An extension does not encode: " + e, e);
		}
	}
}
