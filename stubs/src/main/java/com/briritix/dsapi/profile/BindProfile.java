/* Stand-in for the maker's library com.briritix.dsapi.profile (see README). */
package com.briritix.dsapi.profile;

import com.briritix.dsapi.CommonArgs;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.OperationFailedException;
import com.briritix.dsapi.internal.Identity;
import com.briritix.dsapi.internal.SASLParameters;
import com.briritix.dsapi.syntax.AccessPoint;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.util.Briritix;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.UUID;

/**
 * A bind profile: how to reach and bind to one directory, under a display
 * name, with the settings of the programs that use it. The password and the
 * identity's passphrase are kept only in an encrypted profile file.
 */
public class BindProfile {

	public enum BindType {
		ANONYMOUS, SIMPLE, STRONG, SASL
	}

	/** Settings of the programs that use the profile. */
	public HashMap<String, String> profileSettings = new HashMap<String, String>();
	public HashMap<String, HashSet<String>> multiValuedSettings = new HashMap<String, HashSet<String>>();
	/** The common arguments of the profile's operations, or null for the defaults. */
	public CommonArgs profileCommonArgs;

	String displayName;
	BindType bindType;
	BindProfileAddress address;
	DN bindDN;
	DN dsaDN;
	String password;
	String identityPassphrase;
	Identity x509Identity;
	SASLParameters saslParameters;
	AccessPoint ap;
	boolean managed;
	boolean bindable = true;
	String dsadir;
	String serviceName;

	BindProfile() {
	}

	/** An anonymous bind. */
	public BindProfile(BindProfileAddress address) {
		this.address = address;
		bindType = BindType.ANONYMOUS;
	}

	/** A simple bind with a DN and password. */
	public BindProfile(BindProfileAddress address, DN bindDN, String password) {
		this(address);
		bindType = BindType.SIMPLE;
		this.bindDN = bindDN;
		this.password = password;
	}

	/** A strong bind to the DSA named, as the user of the identity. */
	public BindProfile(BindProfileAddress address, DN dsaDN, DN userDN, String identityPassphrase, Identity identity) {
		this(address);
		bindType = BindType.STRONG;
		this.dsaDN = dsaDN;
		this.bindDN = userDN;
		this.identityPassphrase = identityPassphrase;
		this.x509Identity = identity;
	}

	/** A SASL bind. */
	public BindProfile(BindProfileAddress address, SASLParameters sasl) {
		this(address);
		bindType = BindType.SASL;
		saslParameters = sasl;
	}

	public BindProfile(BindProfile other) {
		profileSettings.putAll(other.profileSettings);
		for (String key: other.multiValuedSettings.keySet())
			multiValuedSettings.put(key, new HashSet<String>(other.multiValuedSettings.get(key)));
		profileCommonArgs = other.profileCommonArgs;
		displayName = other.displayName;
		bindType = other.bindType;
		address = other.address;
		bindDN = other.bindDN;
		dsaDN = other.dsaDN;
		password = other.password;
		identityPassphrase = other.identityPassphrase;
		x509Identity = other.x509Identity;
		saslParameters = other.saslParameters == null ? null : new SASLParameters(other.saslParameters);
		ap = other.ap;
		managed = other.managed;
		bindable = other.bindable;
		dsadir = other.dsadir;
		serviceName = other.serviceName;
	}

	/**
	 * Takes a copy of the identity's PKCS#12 file into the user's Briritix
	 * directory, as the profile's own identity.
	 */
	public void generateIdentity(Identity identity, String passphrase) throws IOException {
		File dir = new File(Briritix.getUserWorkingDir(), "identities");
		dir.mkdirs();
		File copy = new File(dir, UUID.randomUUID() + ".p12");
		Files.copy(new File(identity.getFilename()).toPath(), copy.toPath());
		try {
			x509Identity = new Identity(copy.getPath(), passphrase, identity.getAuthzId());
		} catch (OperationFailedException e) {
			copy.delete();
			throw new IOException(e.getMessage(), e);
		}
		identityPassphrase = passphrase;
		putSetting("pkcs12File", copy.getPath());
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public BindType getBindType() {
		return bindType;
	}

	public BindProfileAddress getBindProfileAddress() {
		return address;
	}

	/** @return the DN bound as: the simple bind's DN, or the identity's subject */
	public DN getBindDN() {
		return bindDN;
	}

	public DN getUserDN() {
		return bindDN;
	}

	/** @return the DN of the DSA a strong bind is made to */
	public DN getDsaDN() {
		return dsaDN;
	}

	public String getSimpleBindPassword() {
		return password;
	}

	public String getIdentityPassphrase() {
		return identityPassphrase;
	}

	public Identity getX509Identity() {
		return x509Identity;
	}

	/** @return the profile's own PKCS#12 file, or null */
	public String getBriritixX509IdentityFileName() {
		return getSetting("pkcs12File");
	}

	public SASLParameters getSASLParameters() {
		return saslParameters;
	}

	/** @param ap the access point of the DSA the profile is for, or null */
	public void setKnownDsaDetails(AccessPoint ap, boolean managed) {
		this.ap = ap;
		this.managed = managed;
	}

	public AccessPoint getAP() {
		return ap;
	}

	/** @return the DN of the DSA the profile is for, or null */
	public DN getKnownDsaDN() {
		return ap == null ? null : ap.getName();
	}

	public boolean isManaged() {
		return managed;
	}

	public boolean isBindable() {
		return bindable;
	}

	public void setBindable(boolean bindable) {
		this.bindable = bindable;
	}

	public String getDsadir() {
		return dsadir;
	}

	public void setDsadir(String dsadir) {
		this.dsadir = dsadir;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getSetting(String key) {
		return profileSettings.get(key);
	}

	/** @param value the value, or null to remove the setting */
	public void putSetting(String key, String value) {
		if (value == null)
			profileSettings.remove(key);
		else
			profileSettings.put(key, value);
	}

	/** @param value a value to add, or null to remove all the setting's values */
	public void putMultiValuedSetting(String key, String value) {
		if (value == null)
			multiValuedSettings.remove(key);
		else
			multiValuedSettings.computeIfAbsent(key, k -> new HashSet<String>()).add(value);
	}

	public Iterator<String> multiValueIterator(String key) {
		return multiValuedSettings.getOrDefault(key, new HashSet<String>()).iterator();
	}

	/** @return the display name, or the address if the profile has none */
	@Override
	public String toString() {
		return displayName != null ? displayName : String.valueOf(address);
	}
}
