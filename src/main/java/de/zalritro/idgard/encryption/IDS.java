/*
 * Decrypts Base64 text, or a whole file into another file, with AES in CBC mode and PKCS5 padding.
 * The key is derived from the passphrase with PBKDF2WithHmacSHA1, using the same salt, iteration
 * count, key length and IV as IES, so it reverses that class's output. Each public method first
 * calls init, which rebuilds the single dcipher field for the given passphrase, and then pushes
 * the data through it. Calls running at the same time on one instance would therefore share, and
 * overwrite, the same cipher.
 */
package de.zalritro.idgard.encryption;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import com.sun.mail.util.BASE64DecoderStream;

public class IDS {

	/**
	 * Assigned only by init. It is null until the first init succeeds, and a later failed init
	 * leaves the previous cipher in place.
	 */
	private Cipher dcipher;
	private static final byte[] SALT = { (byte) 0x01, (byte) 0x02, (byte) 0x03,
			(byte) 0x04, (byte) 0x05, (byte) 0x06, (byte) 0x07, (byte) 0x08 };
	private static final int ITERATION_COUNT = 10;
	/**
	 * 16 bytes, one AES block, which is the IV length CBC requires.
	 */
	private byte[] ivBytes = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0 };

	/**
	 * Bits, not bytes: PBKDF2 returns 128 / 8 = 16 bytes, which makes an AES-128 key.
	 */
	private final int KEYLENGTH = 128;

	/**
	 * Catches and prints every exception itself, for example when the "BC" provider is not
	 * registered, so callers are not told of the failure and only fail later when they use
	 * dcipher.
	 */
	private void init(String passphrase) throws Exception {

		try {
			SecretKeyFactory factory = SecretKeyFactory
					.getInstance("PBKDF2WithHmacSHA1");
			KeySpec spec = new PBEKeySpec(passphrase.toCharArray(), SALT,
					ITERATION_COUNT, KEYLENGTH);

			SecretKey tmp = factory.generateSecret(spec);
			IvParameterSpec paramSpec = new IvParameterSpec(ivBytes);
			// The PBKDF2 result is wrapped again as an "AES" key so the AES cipher accepts it. The
			// key bytes stay the same.
			SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "AES");
			dcipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
			dcipher.init(Cipher.DECRYPT_MODE, secret, paramSpec);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null on any failure, including a wrong passphrase, which normally shows up in
	 * doFinal as a padding error.
	 */
	public String doIdd(String passPhrase, String encodedData) {
		String plainStr = null;
		try {
			init(passPhrase);
			byte[] base64DecodeText = BASE64DecoderStream.decode(encodedData
					.getBytes());
			byte[] utf8 = dcipher.doFinal(base64DecodeText);
			plainStr = new String(utf8, "UTF8");

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return plainStr;
	}

	/**
	 * Streams the file in 512-byte chunks. The output file is opened, and so created or truncated,
	 * before any data is read, and every failure is rethrown wrapped in a RuntimeException.
	 */
	public void doIdd(String passPhrase, File encryptedFile,
			File decryptedFile) {
		try {
			init(passPhrase);
			byte[] buf = new byte[512];
			int bytesRead;
			InputStream in = new FileInputStream(encryptedFile);
			OutputStream out = new FileOutputStream(decryptedFile);
			in = new CipherInputStream(in, this.dcipher);
			while ((bytesRead = in.read(buf)) >= 0) {
				out.write(buf, 0, bytesRead);
			}
			in.close();
			in.close();
			out.close();
			System.out.println("Decryption Done !");
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

}
