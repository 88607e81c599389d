/*
 * Round-trips a random key pair through keystore JSON: the right password must restore the same
 * address and private key, and a wrong one must throw.
 */
package org.bradetix.core.crypto.cwv.keystore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.GeneralSecurityException;

import org.bradetix.core.crypto.JavaEncImpl;
import org.bradetix.mcore.crypto.KeyPairs;
import org.junit.jupiter.api.Test;

/** The client's keystore opens with its password only. */
class KeyStoreHelperTest {

	private final JavaEncImpl enc = new JavaEncImpl();

	@Test
	void keystoreRoundTrip() throws Exception {
		KeyStoreHelper helper = new KeyStoreHelper(enc);
		// Passing the key through priKeyToKey first gives exactly the pair that getKeyStore
		// rebuilds.
		KeyPairs kp = enc.priKeyToKey(enc.getRandomKP().getPrikey());
		String json = helper.parseToJsonStr(helper.generate(kp, "secret"));

		KeyPairs loaded = helper.getKeyStore(json, "secret");
		assertEquals(kp.getAddress(), loaded.getAddress());
		assertEquals(kp.getPrikey(), loaded.getPrikey());
		assertThrows(GeneralSecurityException.class, () -> helper.getKeyStore(json, "wrong"));
	}

}
