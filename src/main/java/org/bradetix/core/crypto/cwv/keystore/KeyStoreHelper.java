/*
 * generate encrypts a key pair's private key and fills a KeyStoreFile, and parseToJsonStr turns
 * that into JSON. getKeyStore parses the JSON, checks the MAC, and only then decrypts and rebuilds
 * the full pair through JavaEncImpl. Both directions derive the same key from password, salt and
 * iteration count, so the stored salt and iterations are what let a later read reproduce it.
 */
package org.bradetix.core.crypto.cwv.keystore;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.bradetix.core.crypto.JavaEncImpl;
import org.bradetix.mcore.crypto.KeyPairs;

/**
 * Writes and reads password-protected keystores. PBKDF2-HMAC-SHA256 over the password and a random
 * salt yields 32 bytes: the first 16 are the AES-128-CTR key for the private key, the last 16 the
 * HMAC-SHA256 key over IV and cipher text, so a wrong password fails the MAC check.
 */
public class KeyStoreHelper {

	private static final String KDF = "PBKDF2WithHmacSHA256";
	private static final String CIPHER = "AES/CTR/NoPadding";
	private static final String MAC = "HmacSHA256";
	/**
	 * This count is written into each file and read back from it, so changing it affects only new
	 * keystores; old ones still open with their stored count.
	 */
	private static final int ITERATIONS = 200_000;
	private static final int SALT_LEN = 16;
	private static final int IV_LEN = 16;
	private static final int KEY_LEN = 16;

	private final JavaEncImpl enc;
	private final ObjectMapper mapper = new ObjectMapper();
	private final SecureRandom random = new SecureRandom();

	public KeyStoreHelper(JavaEncImpl enc) {
		this.enc = enc;
	}

	/** Encrypts kp's private key under pwd. */
	public KeyStoreFile generate(KeyPairs kp, String pwd) throws GeneralSecurityException {
		// Salt and IV are fresh on every call, so two keystores of the same key under the same
		// password differ, and the CTR key stream is not reused.
		byte[] salt = randomBytes(SALT_LEN);
		byte[] iv = randomBytes(IV_LEN);
		byte[] dk = derive(pwd, salt, ITERATIONS);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(dk, 0, KEY_LEN, "AES"), new IvParameterSpec(iv));
		// CTR uses no padding, so a 32-byte private key gives 32 bytes of cipher text.
		byte[] ct = cipher.doFinal(enc.hexDec(kp.getPrikey()));
		KeyStoreFile ksf = new KeyStoreFile();
		ksf.setAddress(kp.getAddress());
		ksf.setPubkey(kp.getPubkey());
		ksf.setKdf(KDF);
		ksf.setIterations(ITERATIONS);
		ksf.setSalt(enc.hexEnc(salt));
		ksf.setCipher(CIPHER);
		ksf.setIv(enc.hexEnc(iv));
		ksf.setCiphertext(enc.hexEnc(ct));
		ksf.setMac(enc.hexEnc(mac(dk, iv, ct)));
		return ksf;
	}

	/** The keystore as JSON text. */
	public String parseToJsonStr(KeyStoreFile ksf) throws JsonProcessingException {
		return mapper.writeValueAsString(ksf);
	}

	/** Decrypts the keystore JSON with pwd; a wrong password throws GeneralSecurityException. */
	public KeyPairs getKeyStore(String json, String pwd) throws JsonProcessingException, GeneralSecurityException {
		KeyStoreFile ksf = mapper.readValue(json, KeyStoreFile.class);
		byte[] iv = enc.hexDec(ksf.getIv());
		byte[] ct = enc.hexDec(ksf.getCiphertext());
		// The kdf and cipher names stored in the file are not read; the class constants are always
		// used.
		byte[] dk = derive(pwd, enc.hexDec(ksf.getSalt()), ksf.getIterations());
		// isEqual compares in constant time. The check runs before decryption because CTR
		// decryption never fails by itself; a wrong key would just yield a different scalar.
		if (!MessageDigest.isEqual(mac(dk, iv, ct), enc.hexDec(ksf.getMac()))) {
			throw new GeneralSecurityException("keystore MAC mismatch: wrong password or corrupted file");
		}
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(dk, 0, KEY_LEN, "AES"), new IvParameterSpec(iv));
		return enc.priKeyToKey(enc.hexEnc(cipher.doFinal(ct)));
	}

	private byte[] derive(String pwd, byte[] salt, int iterations) throws GeneralSecurityException {
		// The key length in bits is 2 × 16 × 8 = 256, that is 32 bytes, split into the AES key and
		// the MAC key.
		PBEKeySpec spec = new PBEKeySpec(pwd.toCharArray(), salt, iterations, 2 * KEY_LEN * 8);
		return SecretKeyFactory.getInstance(KDF).generateSecret(spec).getEncoded();
	}

	private byte[] mac(byte[] dk, byte[] iv, byte[] ct) throws GeneralSecurityException {
		Mac mac = Mac.getInstance(MAC);
		mac.init(new SecretKeySpec(dk, KEY_LEN, KEY_LEN, MAC));
		mac.update(iv);
		return mac.doFinal(ct);
	}

	private byte[] randomBytes(int len) {
		byte[] b = new byte[len];
		random.nextBytes(b);
		return b;
	}
}
