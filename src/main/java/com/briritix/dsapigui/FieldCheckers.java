package com.briritix.dsapigui;

import com.briritix.crypto.CheckerType;
import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.AttributeValue;
import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.Entry;
import com.briritix.dsapi.NoSuchAttributeException;
import com.briritix.swt.TextFieldChecker;

import java.util.HashMap;
import java.util.Iterator;

/**
 * An extensible class that stores field checkers, keyed by {@link CheckerType}.
 */
public class FieldCheckers {

	/**
	 * One checker per type; adding a second checker for the same type replaces the first.
	 */
	HashMap<CheckerType, TextFieldChecker> fieldCheckers = new HashMap<CheckerType, TextFieldChecker>();
	/**
	 * 
	 * @param type the type of field to check
	 * @param warn the warning message to display
	 * @param blackout <i>if this is set to true will block out the field checker</i>
	 * @see {@link TextFieldChecker}
	 */
	public void createFieldChecker(final CheckerType type, final String warn, final boolean blackout){	
		 // Ignores the field value. It reports warn every time unless blackout is set, in which
		 // case it never warns. A null result means no warning.
		 TextFieldChecker checker = new TextFieldChecker() {
			public String check(String isoDN, String jrDN) {
				return blackout ? null : warn;
			}
		};
		fieldCheckers.put(type, checker);		
	}
	
	
	/**
	 * 
	 * @param type the type of field to check
	 * @param subjectDN the DN to check against
	 * @see {@link TextFieldChecker}
	 */
	public void createDNChecker(final CheckerType type, final DN subjectDN){	
		 TextFieldChecker checker = new TextFieldChecker() {
			public String check(String isoDN, String jrDN) {
				try {
					// Only isoDN is checked and jrDN is ignored. A value that does not parse as a
					// DN gives an error message rather than an exception.
					DN dnToCheckAgainst = new DN(isoDN);
					if(dnToCheckAgainst.equals(subjectDN)) {
						return null;
					}
					else {
						return type.getType()+" does not match this entry's DN ";
					}
				}catch(BadDNException baddnE) {
					return "unable to validate \""+isoDN+"\" ("+baddnE+")";
				}
			}
		};
		fieldCheckers.put(type, checker);		
	}
	
	/**
	 * 
	 * @param type the type of field to check
	 * @param entry the entry whose DN and attributes to check against
	 * @see {@link TextFieldChecker}
	 */
	public void createSubjectAltNameChecker(final CheckerType type, final Entry entry){
		TextFieldChecker checker = new TextFieldChecker() {
			public String check(String isoDN, String jrDN) {
				try {
					// The DN type is compared with the entry's own DN, not with an attribute.
					if(type.equals(CheckerType.DN)) {
						if(entry.getDN().equals(new DN(isoDN))) {
							return null;
						}
						else {
							return type.getType()+" does not match this entry's DN ";
						}
					}
					// Passes if the value equals any value of the attribute named by the type.
					AttributeValue EMailAddr = new AttributeValue(isoDN, new AttributeType(type.getAttributeName()));
					Iterator<?> email_addresses = entry.getAttribute(new AttributeType(type.getAttributeName())).iterator();
					while (email_addresses.hasNext()){
						if (EMailAddr.equals((AttributeValue) email_addresses.next())){
							return null;
						}
					}
					return type.getType()+" does not match the entry's \""+type.getAttributeName()+"\" attribute ";
				}catch(NoSuchAttributeException nsaE) {
					// The entry lacks the type's attribute. For EMAIL the value is retried against
					// the "email" attribute; for any other type, or when nothing matches there,
					// the original missing-attribute message is reported.
					try {
					AttributeType emailAttrType=new AttributeType("email");
					AttributeValue EMailAddr = new AttributeValue(isoDN, emailAttrType);
					if(type.equals(CheckerType.EMAIL)) {
						Iterator<?> email_addresses = entry.getAttribute(emailAttrType).iterator();
						while (email_addresses.hasNext()){
							if (EMailAddr.equals((AttributeValue) email_addresses.next())){
								return null;
							}
						}
					}
					}catch(DSAPIException dsapiE) {
						return "unable to validate \""+isoDN+"\" ("+dsapiE.getMessage()+")";
					}
					return "unable to validate \""+isoDN+"\" ("+nsaE.getMessage()+")";					
				}
				catch(DSAPIException e) {
					return "unable to validate \""+isoDN+"\" ("+e.getMessage()+")";
				}
			}
		};
		fieldCheckers.put(type, checker);		
	}

	public void addFieldChecker(CheckerType type,
			TextFieldChecker fieldChecker) {
		fieldCheckers.put(type, fieldChecker);
	}

	/**
	 * gets a text field checker by type..
	 * @param fieldName
	 * @return null if not found
	 */
	public TextFieldChecker getChecker(CheckerType fieldName){
		return fieldCheckers.get(fieldName);
	}
	
	
	/**
	 * Returns the live map, so changes made by a caller alter this object's checkers.
	 */
	public HashMap<CheckerType, TextFieldChecker> getFieldCheckers() {
		return this.fieldCheckers;
	}

	/**
	 * Factory method to create a certain type of field checkers builder
	 * @param entry the entry to perform the field checker against
	 * @return a field checker
	 */
	public static FieldCheckers createIssuedByFieldCheckers(final Entry entry) {
		// The entry's DN is read once here, when the checkers are built.
		final DN entryDn = entry.getDN();
		FieldCheckers returnFCM=new FieldCheckers();
		
		// Warn when the issuer DN does not match the entry's DN
		returnFCM.addFieldChecker(CheckerType.ISSUERDN, new TextFieldChecker() {	
			public String check(String isoDN, String jrDN) {
				String retStr = null;
				try {
					if (!new DN(isoDN).equals(entryDn)) {
						retStr = "Issuer does not match this entry's DN ";
					}
				} catch (BadDNException bde) {
					retStr = "unable to validate \"" + isoDN + "\" (" + bde + ")";
				}
				return retStr;
			}
		});
		return returnFCM;
	}
	
	/**
	 * Factory method to create a certain type of field checkers builder.
	 * <p>
	 * Creates the default checkers for the Issued To field.
	 * The actual checks to perform against these fields are dependent on the DN we are signing against.
	 * </p>
	 * @param entry the entry to perform the field checker against
	 * @return a field checker
	 */
	public static FieldCheckers createIssuedToFieldCheckers(final Entry entry){
		// Only these five types get checkers; getChecker returns null for any other type.
		FieldCheckers returnFCM=new FieldCheckers();
		
		// specify that the subject matches the DN
		returnFCM.createDNChecker(CheckerType.SUBJECTDN, entry.getDN());
		
		// specify that SubjectAltNames match the entry
		returnFCM.createSubjectAltNameChecker(CheckerType.DN, entry);
		returnFCM.createSubjectAltNameChecker(CheckerType.URI, entry);
		returnFCM.createSubjectAltNameChecker(CheckerType.EMAIL, entry);
		returnFCM.createSubjectAltNameChecker(CheckerType.ORADDR, entry);
		
		return returnFCM;
	}
	
	/**
	 * Factory method to create a certain type of field checkers builder
	 * @param entry the entry to perform the field checker against
	 * @return a field checker
	 */
	public static FieldCheckers createCertificateFieldCheckers(final Entry entry) {
		FieldCheckers returnFCM=new FieldCheckers();
		
		// Do not generate warning fields for the Root DSE entry.
		if (!entry.getDN().isRootDN()) {
			
			// specify that the subject matches the DN
			returnFCM.createDNChecker(CheckerType.SUBJECTDN, entry.getDN());

			returnFCM.createSubjectAltNameChecker(CheckerType.EMAIL , entry);
			returnFCM.createSubjectAltNameChecker(CheckerType.DN, entry);
			returnFCM.createSubjectAltNameChecker(CheckerType.URI, entry);
			returnFCM.createSubjectAltNameChecker(CheckerType.ORADDR, entry);
			
		}
		// For the root DSE this is empty, so getChecker returns null for every type.
		return returnFCM;
	}
	
	
	
}
