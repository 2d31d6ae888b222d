package fm.icelink;

import java.util.Vector;

import org.bouncycastle.crypto.tls.SignatureAndHashAlgorithm;

class TLSSignatureAndHashAlgorithm {
	private SignatureAndHashAlgorithm _algorithm;

	/**
	 * @param hash The hash algorithm (2 = SHA-1 ... 6 = SHA-512).
	 * @param signature The signature algorithm (1 = RSA, 2 = DSA).
	 */
	public TLSSignatureAndHashAlgorithm(int hash, int signature) {
		_algorithm = new SignatureAndHashAlgorithm((short)hash, (short)signature);
	}

	static Vector toVector(TLSSignatureAndHashAlgorithm[] algorithms) {
		if (algorithms == null) {
			return null;
		}
		Vector vector = new Vector();
		for (TLSSignatureAndHashAlgorithm algorithm : algorithms) {
			vector.addElement(algorithm._algorithm);
		}
		return vector;
	}
}
