/* Stand-in for the maker's library com.briritix.x509gui.widgets (see README). */
package com.briritix.x509gui.widgets;

import com.briritix.crypto.x509.CertificateRequest;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/** Shows a certificate signing request, read-only: its subject, key, signature algorithm and the extensions it asks for. */
public class CertificateRequestBrowser extends Composite {

	private final Text text;

	public CertificateRequestBrowser(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		text = new Text(this, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
	}

	/** @param req the request to show, or null to show none */
	public void setCertificateRequest(CertificateRequest req) {
		if (req == null) {
			text.setText("");
			return;
		}
		StringBuilder sb = new StringBuilder();
		try {
			sb.append("Subject: ").append(new X500Principal(req.getSubject().getEncoded()).getName(X500Principal.RFC2253));
		} catch (java.io.IOException e) {
			sb.append("Subject: unreadable");
		}
		sb.append("\nPublic key: ").append(req.getPublicKey() == null ? "unreadable" : req.getPublicKey().getAlgorithm());
		sb.append("\nSignature algorithm: ").append(new DefaultAlgorithmNameFinder().getAlgorithmName(req.getSignatureAlgorithm()));
		Extensions exts = req.getRequestedExtensions();
		for (ASN1ObjectIdentifier oid: exts == null ? new ASN1ObjectIdentifier[0] : exts.getExtensionOIDs()) {
			Extension e = exts.getExtension(oid);
			sb.append("\n").append(describe(e)).append(e.isCritical() ? " (critical)" : "");
		}
		text.setText(sb.toString());
	}

	private static String describe(Extension e) {
		ASN1Encodable v = e.getParsedValue();
		if (e.getExtnId().equals(Extension.keyUsage))
			return KeyUsage.getInstance(v).toString();
		if (e.getExtnId().equals(Extension.basicConstraints))
			return BasicConstraints.getInstance(v).toString();
		List<String> items = new ArrayList<String>();
		if (e.getExtnId().equals(Extension.subjectAlternativeName)) {
			for (GeneralName n: GeneralNames.getInstance(v).getNames())
				items.add(name(n));
			return "Subject alternative names: " + String.join(", ", items);
		}
		if (e.getExtnId().equals(Extension.subjectDirectoryAttributes)) {
			for (Object a: SubjectDirectoryAttributes.getInstance(v).getAttributes())
				items.add(((Attribute) a).getAttrType().getId() + " (" + ((Attribute) a).getAttrValues().size() + " values)");
			return "Subject directory attributes: " + String.join(", ", items);
		}
		return "Extension " + e.getExtnId().getId() + ": " + v;
	}

	private static String name(GeneralName n) {
		try {
			switch (n.getTagNo()) {
			case GeneralName.rfc822Name:
				return "Email: " + n.getName();
			case GeneralName.dNSName:
				return "DNS: " + n.getName();
			case GeneralName.directoryName:
				return "Directory name: " + new X500Principal(n.getName().toASN1Primitive().getEncoded()).getName(X500Principal.RFC2253);
			case GeneralName.iPAddress:
				return "IP address: " + InetAddress.getByAddress(ASN1OctetString.getInstance(n.getName()).getOctets()).getHostAddress();
			case GeneralName.otherName:
				ASN1Sequence other = ASN1Sequence.getInstance(n.getName());
				return other.getObjectAt(0) + ": " + ASN1TaggedObject.getInstance(other.getObjectAt(1)).getExplicitBaseObject();
			default:
				return n.toString();
			}
		} catch (java.io.IOException e) {
			return n.toString();
		}
	}
}
