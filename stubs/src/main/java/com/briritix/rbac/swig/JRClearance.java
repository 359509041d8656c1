/* Stand-in for the maker's library com.briritix.rbac.swig (see README). */
package com.briritix.rbac.swig;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;

/**
 * A clearance: a policy and the classifications it clears, as the BER
 * Clearance of RFC 5755 (<code>SEQUENCE { policyId OBJECT IDENTIFIER,
 * classList BIT STRING DEFAULT {unclassified}, ... }</code>), through BouncyCastle.
 */
public class JRClearance {

	private final byte[] ber;
	private final String policyId;
	private final SortedSet<Integer> classList = new TreeSet<Integer>();

	/** @throws JRException if the bytes are not a Clearance */
	public JRClearance(byte[] ber, int length) throws JRException {
		this.ber = Arrays.copyOf(ber, length);
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(this.ber));
			policyId = ASN1ObjectIdentifier.getInstance(seq.getObjectAt(0)).getId();
			ASN1Encodable second = seq.size() > 1 ? seq.getObjectAt(1) : null;
			if (second instanceof ASN1BitString) {
				byte[] bits = ((ASN1BitString) second).getBytes();
				for (int i = 0; i < bits.length * 8; i++) {
					if ((bits[i / 8] & (0x80 >> (i % 8))) != 0)
						classList.add(i);
				}
			} else {
				classList.add(1);
			}
		} catch (IOException | IllegalArgumentException e) {
			throw new JRException("Not a clearance: " + e.getMessage());
		}
	}

	/** A clearance of the policy for the classifications given by number. */
	public JRClearance(String policyId, Collection<Integer> classes) {
		this.policyId = policyId;
		classList.addAll(classes);
		int top = classList.isEmpty() ? 0 : classList.last();
		byte[] bits = new byte[classList.isEmpty() ? 0 : top / 8 + 1];
		for (int c: classList)
			bits[c / 8] |= (byte) (0x80 >> (c % 8));
		try {
			ber = new DERSequence(new ASN1Encodable[] { new ASN1ObjectIdentifier(policyId),
					new DERBitString(bits, bits.length == 0 ? 0 : 7 - top % 8) }).getEncoded();
		} catch (IOException e) {
			throw new IllegalStateException("A clearance does not encode: " + e, e);
		}
	}

	/** @return the clearances of definitions "&lt;name&gt;: &lt;policy-id&gt; &lt;number&gt; ...", by name */
	static Map<String, JRClearance> catalog(List<String> definitions) throws JRException {
		Map<String, JRClearance> catalog = new LinkedHashMap<String, JRClearance>();
		for (String d: definitions) {
			List<String> parts = JRPolicy.split(d);
			SortedSet<Integer> classes = new TreeSet<Integer>();
			for (String n: parts.subList(2, parts.size()))
				classes.add(JRPolicy.number(n, d));
			catalog.put(parts.get(0), new JRClearance(parts.get(1), classes));
		}
		return catalog;
	}

	public byte[] getBER() {
		return ber.clone();
	}

	public String getPolicyID() {
		return policyId;
	}

	/** @return the numbers of the classifications cleared */
	public SortedSet<Integer> getClassList() {
		return classList;
	}
}
