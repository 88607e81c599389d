/*
 * All key pairs, generated or rebuilt from a hex private key, pass through fromPrivate, so public
 * key, private key and address always agree. Signing and verifying share the SHA-256 step and the
 * fixed 32-byte halves, so a signature from ecSign has exactly the layout verify expects. The only
 * instance state is the SecureRandom used for key generation; the curve parameters are shared
 * statics.
 */
package org.bradetix.core.crypto;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

import org.bradetix.mcore.api.ICryptoHandler;
import org.bradetix.mcore.crypto.KeyPairs;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.ec.CustomNamedCurves;
import org.spongycastle.crypto.generators.ECKeyPairGenerator;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECKeyGenerationParameters;
import org.spongycastle.crypto.params.ECPrivateKeyParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.crypto.signers.ECDSASigner;
import org.spongycastle.crypto.signers.HMacDSAKCalculator;
import org.spongycastle.math.ec.ECPoint;
import org.spongycastle.util.BigIntegers;
import org.spongycastle.util.encoders.Hex;

/**
 * The client's crypto: secp256k1 key pairs and deterministic ECDSA signatures (r||s, 64 bytes,
 * over the SHA-256 of the data) on spongycastle's lightweight API, plus SHA-256 and hex codecs.
 * Address = hex of the last 20 bytes of SHA-256 of the uncompressed public key.
 */
@Slf4j
public class JavaEncImpl implements ICryptoHandler {

	private static final X9ECParameters CURVE = CustomNamedCurves.getByName("secp256k1");
	private static final ECDomainParameters DOMAIN = new ECDomainParameters(CURVE.getCurve(), CURVE.getG(),
			CURVE.getN(), CURVE.getH());
	private static final int SCALAR_LEN = 32;
	private static final int ADDRESS_LEN = 20;

	private final SecureRandom random = new SecureRandom();

	/** Generates a fresh random key pair. */
	public KeyPairs getRandomKP() {
		ECKeyPairGenerator gen = new ECKeyPairGenerator();
		gen.init(new ECKeyGenerationParameters(DOMAIN, random));
		AsymmetricCipherKeyPair kp = gen.generateKeyPair();
		// Only the private scalar is kept. fromPrivate recomputes the public key and address, so
		// every path yields the same encoding.
		return fromPrivate(((ECPrivateKeyParameters) kp.getPrivate()).getD());
	}

	/** Rebuilds the whole key pair (public key, address) from a hex private key. */
	public KeyPairs priKeyToKey(String prikeyHex) {
		return fromPrivate(toScalar(prikeyHex));
	}

	@Override
	public KeyPairs genAccountKey() {
		return getRandomKP();
	}

	@Override
	public byte[] ecSign(String prikeyHex, byte[] data) {
		// The HMAC-based k calculator makes signing deterministic: the same key and data always
		// give the same signature, and no random source is passed in.
		ECDSASigner signer = new ECDSASigner(new HMacDSAKCalculator(new SHA256Digest()));
		signer.init(true, new ECPrivateKeyParameters(toScalar(prikeyHex), DOMAIN));
		// ECDSASigner does not hash its input, so the data is hashed here, and verify hashes the
		// same way.
		BigInteger[] rs = signer.generateSignature(sha256(data));
		byte[] sign = new byte[2 * SCALAR_LEN];
		// asUnsignedByteArray left-pads with zeros, so an r with 31 significant bytes still fills
		// 32 bytes, and s always starts at offset 32.
		System.arraycopy(BigIntegers.asUnsignedByteArray(SCALAR_LEN, rs[0]), 0, sign, 0, SCALAR_LEN);
		System.arraycopy(BigIntegers.asUnsignedByteArray(SCALAR_LEN, rs[1]), 0, sign, SCALAR_LEN, SCALAR_LEN);
		return sign;
	}

	@Override
	public boolean verify(byte[] pubKey, byte[] data, byte[] sign) {
		// Any other length is rejected before parsing, so r and s can be split at a fixed offset.
		if (sign.length != 2 * SCALAR_LEN) {
			return false;
		}
		try {
			ECPoint q = DOMAIN.getCurve().decodePoint(pubKey);
			ECDSASigner signer = new ECDSASigner();
			signer.init(false, new ECPublicKeyParameters(q, DOMAIN));
			// Sign value 1 keeps r and s non-negative even when their top bit is set.
			BigInteger r = new BigInteger(1, Arrays.copyOfRange(sign, 0, SCALAR_LEN));
			BigInteger s = new BigInteger(1, Arrays.copyOfRange(sign, SCALAR_LEN, 2 * SCALAR_LEN));
			return signer.verifySignature(sha256(data), r, s);
		} catch (RuntimeException e) {
			// decodePoint/ECPublicKeyParameters reject malformed or off-curve keys with varied runtime exceptions
			log.debug("verify: bad public key: {}", e.toString());
			return false;
		}
	}

	@Override
	public byte[] sha256(byte[] data) {
		SHA256Digest digest = new SHA256Digest();
		digest.update(data, 0, data.length);
		byte[] out = new byte[digest.getDigestSize()];
		digest.doFinal(out, 0);
		return out;
	}

	/** Lower-case hex of the bytes. */
	public String hexEnc(byte[] data) {
		return Hex.toHexString(data);
	}

	/** Bytes of a hex string. */
	public byte[] hexDec(String hex) {
		return Hex.decode(hex);
	}

	@Override
	public String bytesToHexStr(byte[] data) {
		return hexEnc(data);
	}

	@Override
	public byte[] hexStrToBytes(String hex) {
		return hexDec(hex);
	}

	private BigInteger toScalar(String prikeyHex) {
		return new BigInteger(1, hexDec(prikeyHex));
	}

	private KeyPairs fromPrivate(BigInteger d) {
		// The uncompressed encoding is 65 bytes: 0x04, then X and Y at 32 bytes each.
		byte[] pub = DOMAIN.getG().multiply(d).normalize().getEncoded(false);
		byte[] hash = sha256(pub);
		// SHA-256 gives 32 bytes; bytes 12 to 31 become the address, 40 hex characters long.
		String address = hexEnc(Arrays.copyOfRange(hash, hash.length - ADDRESS_LEN, hash.length));
		// The private key is padded to 32 bytes, so a small scalar still gives 64 hex characters.
		return new KeyPairs(hexEnc(pub), hexEnc(BigIntegers.asUnsignedByteArray(SCALAR_LEN, d)), address);
	}
}
