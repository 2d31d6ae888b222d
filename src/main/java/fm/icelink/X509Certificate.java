/*
 * Wraps a Bouncy Castle certificate, keeps its DER encoding, and digests that encoding with SHA-1
 * or SHA-256 to give a hex fingerprint.
 */
package fm.icelink;

import java.io.IOException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.util.encoders.Hex;

/**
 * An X.509 certificate and its fingerprints, the digest of its DER encoding in hex.
 */
public class X509Certificate {
	private Certificate _certificate;
	private byte[] _encoded;

	X509Certificate(Certificate certificate) throws IOException {
		_certificate = certificate;
		// The DER encoding is taken once here, so every fingerprint hashes the same bytes; an
		// encoding failure throws from the constructor.
		_encoded = certificate.getEncoded(ASN1Encoding.DER);
	}

	Certificate getCertificate() { return _certificate; }

	Date getNotAfter() { return _certificate.getEndDate().getDate(); }

	public String getSha1FingerprintString() {
		return getFingerprintString(new SHA1Digest());
	}

	public String getSha256FingerprintString() {
		return getFingerprintString(new SHA256Digest());
	}

	private String getFingerprintString(Digest digest) {
		// A fresh digest on each call sizes the hash: 20 bytes for SHA-1 and 32 for SHA-256, which
		// give 40 and 64 hex characters.
		byte[] hash = new byte[digest.getDigestSize()];
		digest.update(_encoded, 0, _encoded.length);
		digest.doFinal(hash, 0);
		// Bouncy Castle's Hex gives lowercase digits with no separators.
		return Hex.toHexString(hash);
	}
}
