/*
 * Loads an RSA private key from a PEM file. getPrivateKey reads the text, strips the armor lines
 * and decodes the Base64 body. For a PKCS#1 body, it wraps the key with derElement into a PKCS#8
 * structure before KeyFactory parses it.
 */
package com.belneza.connect.net;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Reads the client's RSA private key from a PEM file, either PKCS#8 ("PRIVATE KEY") or PKCS#1
 * ("RSA PRIVATE KEY", wrapped into PKCS#8 here).
 */
public class PrivateKeyReader {
	private static final byte[] RSA_ALGORITHM_ID = {0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86,
			(byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00};

	private final String fileName;

	public PrivateKeyReader(String fileName) {
		this.fileName = fileName;
	}

	public PrivateKey getPrivateKey() throws IOException {
		String pem = new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.US_ASCII);
		boolean pkcs1 = pem.contains("RSA PRIVATE KEY");
		// The regex removes each -----...----- armor line and leaves only Base64 text to decode.
		byte[] der = Base64.decode(pem.replaceAll("-----[^-]*-----", ""), Base64.DEFAULT);
		if (pkcs1) {
			// Builds the PKCS#8 body: the version, the fixed algorithm bytes, then the PKCS#1 key
			// as an octet string, all wrapped in one sequence.
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write(new byte[] {0x02, 0x01, 0x00}); // version 0
			body.write(RSA_ALGORITHM_ID);
			body.write(derElement(0x04, der));
			der = derElement(0x30, body.toByteArray());
		}
		try {
			return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
		} catch (GeneralSecurityException e) {
			throw new IOException("Unreadable private key in " + fileName, e);
		}
	}

	private static byte[] derElement(int tag, byte[] content) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int n = content.length;
		if (n < 0x80) {
			out.write(n);
		} else {
			// Long form, for example n = 300 needs two length bytes, so the output is 0x82, then
			// 0x01 0x2C; write keeps only the low byte of each value.
			int bytes = n < 0x100 ? 1 : n < 0x10000 ? 2 : 3;
			out.write(0x80 | bytes);
			for (int i = bytes - 1; i >= 0; i--) {
				out.write(n >> (8 * i));
			}
		}
		out.write(content, 0, n);
		return out.toByteArray();
	}
}
