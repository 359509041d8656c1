/* Stand-in for the maker's library com.briritix.dsapi.profile (see README). */
package com.briritix.dsapi.profile;

import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.CommonArgs;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.OperationFailedException;
import com.briritix.dsapi.internal.Identity;
import com.briritix.dsapi.internal.SASLParameters;
import com.briritix.dsapi.syntax.AccessPoint;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.util.Briritix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The user's bind profiles, as held in the bind-profile file. With a
 * passphrase, the secret values (passwords, identity passphrases) are kept in
 * the file encrypted with a key derived from it (PBKDF2, AES-GCM); without one
 * they are not kept at all. Saving after another program changed the file asks
 * the {@link BindProfileModifyWatcher} what to do.
 */
public class BindProfileList {

	private final File file;
	private final List<BindProfile> profiles = new ArrayList<BindProfile>();
	private final Map<String, String> extraInfo = new LinkedHashMap<String, String>();
	private String passphrase;
	/** The passphrase's salt and check value as in the file loaded or saved last; null if it was not encrypted. */
	private String passphraseCheck;
	private byte[] loadedDigest;
	private BindProfileModifyWatcher watcher;

	BindProfileList(File file) {
		this.file = file;
	}

	File getFile() {
		return file;
	}

	/**
	 * Reads the profiles from the file again, in place of those held.
	 * @param passphrase the passphrase of an encrypted file; null for the one in use
	 * @throws EncryptionException if the file is encrypted and the passphrase does not open it
	 */
	public void reLoad(String passphrase) throws SAXException, IOException, EncryptionException {
		String pp = passphrase != null ? passphrase : this.passphrase;
		List<BindProfile> loaded = new ArrayList<BindProfile>();
		String check = null;
		byte[] bytes = file.exists() ? Files.readAllBytes(file.toPath()) : null;
		if (bytes != null) {
			Element root = parse(bytes);
			Element pe = child(root, "passphrase");
			byte[] key = null;
			if (pe != null) {
				check = pe.getAttribute("check");
				key = pp == null ? null : keyFor(pp, check);
				if (key == null)
					throw new EncryptionException("The passphrase does not open " + file);
			}
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && ((Element) n).getTagName().equals("profile"))
					loaded.add(read((Element) n, key));
			}
		}
		profiles.clear();
		profiles.addAll(loaded);
		this.passphrase = check == null ? null : pp;
		passphraseCheck = check;
		loadedDigest = bytes == null ? null : digest(bytes);
	}

	/** Writes the profiles to the file, unless another program changed it and the watcher says not to. */
	public void saveConfiguration() throws IOException {
		if (file.exists() && !Arrays.equals(digest(Files.readAllBytes(file.toPath())), loadedDigest) && watcher != null) {
			BindProfileModifyWatcher.BIND_PROFILE_MODIFY_ACTION action = watcher.bindProfileModifiedSinceLastUpdate(
					readExtraInfo("lastupdater", "unknown"), getLastModifiedDateOfBindProfile(),
					isPassphraseModifiedSinceLastLoad());
			if (action != BindProfileModifyWatcher.BIND_PROFILE_MODIFY_ACTION.OVERWRITE)
				return;
		}
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("bindprofiles");
			doc.appendChild(root);
			for (Map.Entry<String, String> e: extraInfo.entrySet())
				add(root, "info", e.getKey(), e.getValue());
			byte[] key = null;
			if (passphrase != null) {
				if (passphraseCheck == null || keyFor(passphrase, passphraseCheck) == null)
					passphraseCheck = newCheck(passphrase);
				key = keyFor(passphrase, passphraseCheck);
				Element pe = doc.createElement("passphrase");
				pe.setAttribute("check", passphraseCheck);
				root.appendChild(pe);
			}
			for (BindProfile p: profiles)
				write(root, p, key);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(doc), new StreamResult(out));
			File tmp = new File(file.getPath() + ".tmp");
			file.getAbsoluteFile().getParentFile().mkdirs();
			Files.write(tmp.toPath(), out.toByteArray());
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			loadedDigest = digest(out.toByteArray());
		} catch (ParserConfigurationException | TransformerException e) {
			throw new IOException("Cannot write " + file + ": " + e.getMessage(), e);
		}
	}

	private static Element parse(byte[] bytes) throws SAXException, IOException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes))
					.getDocumentElement();
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		}
	}

	private static Element child(Element e, String tag) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals(tag))
				return (Element) n;
		}
		return null;
	}

	private static Element add(Element parent, String tag, String name, String value) {
		Element e = parent.getOwnerDocument().createElement(tag);
		e.setAttribute("name", name);
		e.setAttribute("value", value);
		parent.appendChild(e);
		return e;
	}

	/** Writes a profile's fields as attributes, its settings and secrets as child elements; the secrets only with a key. */
	private static void write(Element root, BindProfile p, byte[] key) throws IOException {
		Element e = root.getOwnerDocument().createElement("profile");
		root.appendChild(e);
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("name", p.displayName);
		fields.put("type", p.bindType.name());
		fields.put("address", p.address == null ? null : p.address.getStringRepresentation());
		fields.put("bindDN", p.bindDN == null ? null : p.bindDN.toString());
		fields.put("dsaDN", p.dsaDN == null ? null : p.dsaDN.toString());
		fields.put("apName", p.ap == null ? null : p.ap.getName().toString());
		fields.put("apAddress", p.ap == null ? null : p.ap.getPresentationAddress().toString());
		fields.put("managed", String.valueOf(p.managed));
		fields.put("bindable", String.valueOf(p.bindable));
		fields.put("dsadir", p.dsadir);
		fields.put("service", p.serviceName);
		fields.put("commonArgs", p.profileCommonArgs == null ? null : p.profileCommonArgs.getStringRepresentation());
		fields.put("authz", p.x509Identity == null ? null : p.x509Identity.getAuthzId());
		if (p.saslParameters != null) {
			fields.put("saslMech", p.saslParameters.getSaslMechs());
			fields.put("saslSSF", p.saslParameters.getSSF().getMin() + "," + p.saslParameters.getSSF().getMax());
			fields.put("saslAD", String.valueOf(p.saslParameters.getADCompatibility()));
			for (String n: p.saslParameters.getCallbackParameterNames()) {
				if (!n.equals("SASL_CB_PASS"))
					add(e, "callback", n, p.saslParameters.getCallbackParameter(n));
				else if (key != null)
					add(e, "secret", n, seal(p.saslParameters.getCallbackParameter(n), key));
			}
		}
		for (Map.Entry<String, String> f: fields.entrySet()) {
			if (f.getValue() != null)
				e.setAttribute(f.getKey(), f.getValue());
		}
		if (p.password != null && key != null)
			add(e, "secret", "password", seal(p.password, key));
		if (p.identityPassphrase != null && key != null)
			add(e, "secret", "identityPassphrase", seal(p.identityPassphrase, key));
		for (Map.Entry<String, String> s: p.profileSettings.entrySet())
			add(e, "setting", s.getKey(), s.getValue());
		for (String m: p.multiValuedSettings.keySet()) {
			for (String v: p.multiValuedSettings.get(m))
				add(e, "multi", m, v);
		}
	}

	private static BindProfile read(Element e, byte[] key) throws SAXException, EncryptionException {
		BindProfile p = new BindProfile();
		try {
			p.displayName = attr(e, "name");
			p.bindType = BindProfile.BindType.valueOf(e.getAttribute("type"));
			p.address = attr(e, "address") == null ? null : new BindProfileAddress(new PresentationAddress(attr(e, "address")));
			p.bindDN = attr(e, "bindDN") == null ? null : new DN(attr(e, "bindDN"));
			p.dsaDN = attr(e, "dsaDN") == null ? null : new DN(attr(e, "dsaDN"));
			p.ap = attr(e, "apName") == null ? null
					: new AccessPoint(new DN(attr(e, "apName")), new PresentationAddress(attr(e, "apAddress")));
		} catch (DSAPIException | IllegalArgumentException ex) {
			throw new SAXException("Bad bind profile \"" + e.getAttribute("name") + "\": " + ex.getMessage(), ex);
		}
		p.managed = Boolean.parseBoolean(e.getAttribute("managed"));
		p.bindable = !"false".equals(e.getAttribute("bindable"));
		p.dsadir = attr(e, "dsadir");
		p.serviceName = attr(e, "service");
		p.profileCommonArgs = attr(e, "commonArgs") == null ? null : CommonArgs.parse(attr(e, "commonArgs"));
		if (attr(e, "saslMech") != null) {
			p.saslParameters = new SASLParameters(attr(e, "saslMech"));
			String[] ssf = e.getAttribute("saslSSF").split(",");
			p.saslParameters.setSSF(new SASLParameters.SSF(Integer.parseInt(ssf[0]), Integer.parseInt(ssf[1])));
			p.saslParameters.setADCompatibility(Boolean.parseBoolean(e.getAttribute("saslAD")));
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element c = (Element) n;
			String name = c.getAttribute("name"), value = c.getAttribute("value");
			switch (c.getTagName()) {
			case "setting":
				p.putSetting(name, value);
				break;
			case "multi":
				p.putMultiValuedSetting(name, value);
				break;
			case "callback":
				p.saslParameters.setCallbackParameter(name, value);
				break;
			case "secret":
				if (key == null)
					break;
				String secret = unseal(value, key);
				if (name.equals("password"))
					p.password = secret;
				else if (name.equals("identityPassphrase"))
					p.identityPassphrase = secret;
				else if (p.saslParameters != null)
					p.saslParameters.setCallbackParameter(name, secret);
				break;
			default:
			}
		}
		if (p.getBriritixX509IdentityFileName() != null && p.identityPassphrase != null) {
			try {
				p.x509Identity = new Identity(p.getBriritixX509IdentityFileName(), p.identityPassphrase, attr(e, "authz"));
			} catch (IOException | OperationFailedException ex) {
				// the profile's identity file is gone or spoilt: the profile has no identity
			}
		}
		return p;
	}

	private static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static byte[] digest(byte[] bytes) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(bytes);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return a new check value: a random salt and the verifier derived with it, in base64 */
	private static String newCheck(String passphrase) {
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		byte[] derived = derive(passphrase, salt);
		return Base64.getEncoder().encodeToString(salt) + ":"
				+ Base64.getEncoder().encodeToString(Arrays.copyOfRange(derived, 32, 64));
	}

	/** @return the AES key of the passphrase, or null if it does not match the check value */
	private static byte[] keyFor(String passphrase, String check) {
		String[] parts = check.split(":");
		byte[] derived = derive(passphrase, Base64.getDecoder().decode(parts[0]));
		if (!MessageDigest.isEqual(Arrays.copyOfRange(derived, 32, 64), Base64.getDecoder().decode(parts[1])))
			return null;
		return Arrays.copyOf(derived, 32);
	}

	private static byte[] derive(String passphrase, byte[] salt) {
		try {
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
					.generateSecret(new PBEKeySpec(passphrase.toCharArray(), salt, 20000, 512)).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return the secret encrypted with the key, in base64 */
	private static String seal(String secret, byte[] key) throws IOException {
		try {
			byte[] iv = new byte[12];
			new SecureRandom().nextBytes(iv);
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
			byte[] ct = c.doFinal(secret.getBytes(StandardCharsets.UTF_8));
			byte[] all = Arrays.copyOf(iv, iv.length + ct.length);
			System.arraycopy(ct, 0, all, iv.length, ct.length);
			return Base64.getEncoder().encodeToString(all);
		} catch (GeneralSecurityException e) {
			throw new IOException("Cannot encrypt a bind profile secret", e);
		}
	}

	private static String unseal(String sealed, byte[] key) throws EncryptionException {
		try {
			byte[] all = Base64.getDecoder().decode(sealed);
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, all, 0, 12));
			return new String(c.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new EncryptionException("A bind profile secret does not decrypt: " + e.getMessage());
		}
	}

	/**
	 * Finds the identity files in the user's Briritix directory that no profile held uses.
	 * @param delete true to delete them
	 * @return how many there are
	 */
	public int cleanUpIdentities(boolean delete) {
		Set<File> used = new HashSet<File>();
		for (BindProfile p: profiles) {
			if (p.getBriritixX509IdentityFileName() != null)
				used.add(new File(p.getBriritixX509IdentityFileName()).getAbsoluteFile());
		}
		File[] files = new File(Briritix.getUserWorkingDir(), "identities").listFiles();
		int unused = 0;
		for (File f: files == null ? new File[0] : files) {
			if (!used.contains(f.getAbsoluteFile())) {
				unused++;
				if (delete)
					f.delete();
			}
		}
		return unused;
	}

	/** @param passphrase the passphrase to encrypt the secrets with from the next save on; null for none */
	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}

	public boolean hasPassphrase() {
		return passphrase != null;
	}

	/** @return true if the file was encrypted with another passphrase since it was loaded or saved here */
	public boolean isPassphraseModifiedSinceLastLoad() {
		try {
			Element pe = file.exists() ? child(parse(Files.readAllBytes(file.toPath())), "passphrase") : null;
			return pe != null && !pe.getAttribute("check").equals(passphraseCheck);
		} catch (SAXException | IOException e) {
			return false;
		}
	}

	/** @param key a piece of information written in the file with the profiles, such as the last updater */
	public void addExtraInfo(String key, String value) {
		extraInfo.put(key, value);
	}

	/** @return the information as the file holds it now, or the default */
	public String readExtraInfo(String key, String defaultValue) {
		try {
			Element root = parse(Files.readAllBytes(file.toPath()));
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && ((Element) n).getTagName().equals("info")
						&& ((Element) n).getAttribute("name").equals(key))
					return ((Element) n).getAttribute("value");
			}
		} catch (SAXException | IOException e) {
			// no file, or none readable: the default
		}
		return defaultValue;
	}

	public Date getLastModifiedDateOfBindProfile() {
		return new Date(file.lastModified());
	}

	/** @return the watcher that was set before */
	public BindProfileModifyWatcher setBindProfileModifyWatcher(BindProfileModifyWatcher watcher) {
		BindProfileModifyWatcher old = this.watcher;
		this.watcher = watcher;
		return old;
	}

	public int getCount() {
		return profiles.size();
	}

	public BindProfile getProfile(int i) {
		return profiles.get(i);
	}

	/** @return the profile of the DSA with this DN, or null if there is none */
	public BindProfile getProfile(DN dsaDN) {
		for (BindProfile p: profiles) {
			if (p.getAP() != null && p.getAP().getName().equals(dsaDN))
				return p;
		}
		return null;
	}

	/** @throws OperationFailedException if a profile of that display name is held already */
	public void addProfile(BindProfile profile) throws OperationFailedException {
		for (BindProfile p: profiles) {
			if (p.toString().equals(profile.toString()))
				throw new OperationFailedException("There is a bind profile \"" + p + "\" already", null);
		}
		profiles.add(profile);
	}

	public void removeBindProfile(BindProfile profile) {
		profiles.remove(profile);
	}

	/** Gives the profile a display name no other profile held has, adding a number if need be. */
	public void makeNameUnique(BindProfile profile) {
		String base = profile.toString(), name = base;
		for (int i = 2; taken(name, profile); i++)
			name = base + " (" + i + ")";
		profile.setDisplayName(name);
	}

	/** @return the name, or the name with a number added, that no profile held has as its display name */
	public String makeNameUnique(String base) {
		String name = base;
		for (int i = 2; taken(name, null); i++)
			name = base + " (" + i + ")";
		return name;
	}

	private boolean taken(String name, BindProfile except) {
		for (BindProfile p: profiles) {
			if (p != except && p.toString().equals(name))
				return true;
		}
		return false;
	}
}
