/* Stand-in for the maker's library com.briritix.util (see README). */
package com.briritix.util;

import com.unboundid.ldap.sdk.Filter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/** Small helpers shared by the application. */
public class BriritixUtil {

	/** Copies a file, refusing to replace one unless told to. */
	public static void copyFile(String from, String to, boolean overwrite) throws IOException {
		if (overwrite)
			Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
		else
			Files.copy(Paths.get(from), Paths.get(to));
	}

	/** Writes the bytes to the file, replacing what it held. */
	public static void writeToFile(String filename, byte[] bytes) throws IOException {
		Files.write(Paths.get(filename), bytes);
	}

	/** @return true if the string holds other than white space */
	public static boolean hasNonWhiteSpaceContents(String s) {
		return s != null && !s.trim().isEmpty();
	}

	/** @return true if both are null, or equal */
	public static boolean checkEqualsWhenNull(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/** @return the value with the characters special in an LDAP filter escaped, as RFC 2254 says */
	public static String encSpclChar(String value) {
		return Filter.encodeValue(value);
	}

	/** @return the bytes as lines of sixteen, each with its offset, hexadecimal and printable characters */
	public static String hexdump(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i += 16) {
			StringBuilder chars = new StringBuilder();
			sb.append(String.format("%04x ", i));
			for (int j = i; j < i + 16; j++) {
				if (j < bytes.length) {
					sb.append(String.format(" %02x", bytes[j] & 0xff));
					chars.append(bytes[j] >= 0x20 && bytes[j] < 0x7f ? (char) bytes[j] : '.');
				} else {
					sb.append("   ");
				}
			}
			sb.append("  ").append(chars).append('\n');
		}
		return sb.toString();
	}
}
