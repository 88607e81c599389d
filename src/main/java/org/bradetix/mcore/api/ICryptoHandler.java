package org.bradetix.mcore.api;

import org.bradetix.mcore.crypto.KeyPairs;

/**
 * The node's crypto component, handed to every {@code @ActorRequire(name = "bc_crypto")} field:
 * secp256k1 keys and signatures, SHA-256 and hex codecs.
 */
public interface ICryptoHandler {

	KeyPairs genAccountKey();

	/**
	 * Takes the private key as the hex string KeyPairs holds; verify takes raw bytes.
	 */
	byte[] ecSign(String prikey, byte[] data);

	boolean verify(byte[] pubKey, byte[] data, byte[] sign);

	byte[] sha256(byte[] data);

	String bytesToHexStr(byte[] data);

	byte[] hexStrToBytes(String hex);
}
