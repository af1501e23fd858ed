/*
 * Encrypts a string into Base64 text, or one file into another, with AES in CBC mode and PKCS5
 * padding. The key is derived from the password through PBKDF2WithHmacSHA1 with a fixed salt, 10
 * iterations and 128 bits, and the IV is fixed, so IDS given the same password reverses the
 * output. Each public method calls init first, which replaces the single ecipher field, so the
 * instance holds one cipher at a time.
 */
package de.zalritro.idgard.encryption;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import com.sun.mail.util.BASE64EncoderStream;

public class IES {

	private Cipher ecipher;

	private static final byte[] SALT = { (byte) 0x01, (byte) 0x02, (byte) 0x03,
			(byte) 0x04, (byte) 0x05, (byte) 0x06, (byte) 0x07, (byte) 0x08 };
	private static final int ITERATION_COUNT = 10;

	private byte[] ivBytes = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0 };

	/**
	 * Bits: 128 gives a 16-byte AES key.
	 */
	private final int KEYLENGTH = 128;

	/**
	 * Exceptions are printed and swallowed here, so a failed setup leaves ecipher unchanged (null
	 * on the first call) and the caller fails when it uses it.
	 */
	private void init(String password) throws Exception {

		try {
			SecretKeyFactory factory = SecretKeyFactory
					.getInstance("PBKDF2WithHmacSHA1");
			KeySpec spec = new PBEKeySpec(password.toCharArray(), SALT,
					ITERATION_COUNT, KEYLENGTH);
			SecretKey tmp = factory.generateSecret(spec);
			IvParameterSpec paramSpec = new IvParameterSpec(ivBytes);
			SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "AES");

			this.ecipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
			this.ecipher.init(Cipher.ENCRYPT_MODE, secret, paramSpec);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns the text into UTF-8 bytes, encrypts them and Base64-encodes the result. PKCS5 always
	 * adds padding: 5 plaintext bytes give 16 cipher bytes, and 16 bytes give 32. Returns null on
	 * any failure.
	 */
	public String doIde(String password, String plainText) {
		String encryptText = null;

		try {
			init(password);
			byte[] utf8 = plainText.getBytes("UTF8");

			byte[] aes = this.ecipher.doFinal(utf8);
			System.out.println("Encryption Done !");
			byte[] enc = BASE64EncoderStream.encode(aes);
			encryptText = new String(enc);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return encryptText;
	}

	/**
	 * Does nothing, silently, when the input file does not exist. Other failures are printed and
	 * rethrown unchanged.
	 */
	public void doIde(String password, File plainFile, File encryptedFile)
			throws Exception {
		if (!plainFile.exists()) {
			return;
		}

		try {
			init(password);
			byte[] buf = new byte[512];
			InputStream in = new FileInputStream(plainFile);
			FileOutputStream fos = new FileOutputStream(encryptedFile);
			// Data written here is encrypted on its way into fos.
			OutputStream out = new CipherOutputStream(fos, this.ecipher);
			int bytesRead;
			while ((bytesRead = in.read(buf)) >= 0) {
				out.write(buf, 0, bytesRead);
			}
			in.close();
			// Closing the CipherOutputStream writes the final padded block and closes fos. Without
			// this close the last block would be missing from the file.
			out.close();
			System.out.println("Encryption Done !");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

}
