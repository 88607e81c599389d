package org.bradetix.core.crypto.cwv.keystore;

import lombok.Data;

/**
 * The keystore JSON: the account's address and public key in clear, and its private key encrypted
 * under a password (PBKDF2 parameters, cipher, IV, cipher text and HMAC, binary fields as hex).
 */
@Data
public class KeyStoreFile {
	/**
	 * Decryption uses the stored iterations rather than the current constant, so files written
	 * with another count still open.
	 */
	String address;
	String pubkey;
	String kdf;
	int iterations;
	String salt;
	String cipher;
	String iv;
	String ciphertext;
	String mac;
}
