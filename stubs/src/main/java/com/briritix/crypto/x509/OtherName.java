/* Stand-in for the maker's library com.briritix.crypto.x509 (see README). */
package com.briritix.crypto.x509;

import java.io.IOException;
import java.util.HexFormat;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.GeneralName;

/**
 * A name identified by an OID, with its value: an SRVName (RFC 4985) or
 * XmppAddr (RFC 6120) other-name of a subject alternative name, or a
 * clearance (X.501's attribute, its value a BER Clearance), which a request
 * carries in its subject directory attributes.
 */
public class OtherName {

	public enum OTHER_NAME_TYPE {
		CLEARANCE("2.5.4.55", "Clearance"), SRV_NAME("1.3.6.1.5.5.7.8.7", "SRVName"), XMPP_ADDR("1.3.6.1.5.5.7.8.5", "XmppAddr");

		final ASN1ObjectIdentifier oid;
		private final String label;

		OTHER_NAME_TYPE(String oid, String label) {
			this.oid = new ASN1ObjectIdentifier(oid);
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/** The service prefixes of the SRVNames of an XMPP server, for servers and for clients. */
	public static final String xmppServerPrefix = "_xmpp-server.", xmppClientPrefix = "_xmpp-client.";

	private final OTHER_NAME_TYPE type;
	private final ASN1Primitive value;

	/** @throws OtherNameException if the value does not fit the type (a clearance is made from its BER) */
	public OtherName(OTHER_NAME_TYPE type, String value) throws OtherNameException {
		this.type = type;
		if (type == OTHER_NAME_TYPE.SRV_NAME && value.matches("_[A-Za-z0-9-]+\\.[A-Za-z0-9.-]+") && DERIA5String.isIA5String(value))
			this.value = new DERIA5String(value);
		else if (type == OTHER_NAME_TYPE.XMPP_ADDR && !value.isEmpty())
			this.value = new DERUTF8String(value);
		else
			throw new OtherNameException("\"" + value + "\" is not a valid " + type);
	}

	/** @param value the BER encoding of the value */
	public OtherName(OTHER_NAME_TYPE type, byte[] value) throws OtherNameException {
		this.type = type;
		try {
			this.value = ASN1Primitive.fromByteArray(value);
		} catch (IOException e) {
			throw new OtherNameException("The value of a " + type + " is not BER: " + e.getMessage());
		}
	}

	public OTHER_NAME_TYPE getType() {
		return type;
	}

	ASN1ObjectIdentifier getOID() {
		return type.oid;
	}

	ASN1Primitive getValue() {
		return value;
	}

	/** @return the DER encoding of the value */
	public byte[] getEncodedValue() {
		try {
			return value.getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new IllegalStateException("A parsed value does not encode: " + e, e);
		}
	}

	/** @return the name as an other-name form of subject alternative name */
	public SubjectAltName convertToSubjectAltName() {
		return new SubjectAltName(this, new GeneralName(GeneralName.otherName,
				new DERSequence(new ASN1Encodable[] { type.oid, new DERTaggedObject(true, 0, value) })));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof OtherName && type == ((OtherName) o).type && value.equals(((OtherName) o).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	/** @return the type and value, such as <code>SRVName: _xmpp-server.example.com</code> */
	@Override
	public String toString() {
		return type + ": " + (value instanceof ASN1String ? ((ASN1String) value).getString() : HexFormat.of().formatHex(getEncodedValue()));
	}
}
