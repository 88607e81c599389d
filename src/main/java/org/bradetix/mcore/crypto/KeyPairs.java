package org.bradetix.mcore.crypto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An account's key pair: public key, private key and the address derived from the public key,
 * each as a hex string.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class KeyPairs {
	String pubkey;
	String prikey;
	/**
	 * Derived from pubkey; the Lombok setters never recompute it.
	 */
	String address;
}
