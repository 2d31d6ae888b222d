/*
 * Generates a 2048-bit RSA key pair with public exponent 65537. It builds a version 3 certificate
 * whose issuer and subject are both CN=DTLS, signs it with SHA-256/RSA, and keeps the signed
 * certificate together with the private key. regenerate replaces both fields together. clone
 * shares the current pair, so a copy is unaffected when the original later regenerates. The
 * certificate is exposed both as this package's X509Certificate and in Bouncy Castle's TLS form.
 */
package fm.icelink;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;

/**
 * A self-signed RSA certificate with its private key, for DTLS. It is valid for 30 days and
 * counts as expiring in its last day.
 */
public class Certificate {
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000. Being a long, it also makes 30 * __dayMillis
	 * (2,592,000,000) a long product, which would overflow an int.
	 */
	private static final long __dayMillis = 24L * 60 * 60 * 1000;
	/**
	 * One generator is shared by key generation and serial numbers.
	 */
	private static SecureRandom __random = new SecureRandom();

	private X509Certificate _x509;
	private AsymmetricKeyParameter _privateKey;

	/**
	 * Defaults to true; within this class, only clone reads it, and it copies it.
	 */
	private boolean _autoRegenerate = true;
	public boolean getAutoRegenerate() { return _autoRegenerate; }
	public void setAutoRegenerate(boolean value) { _autoRegenerate = value; }

	/**
	 * Private, so instances come only from generateCertificate or clone, and both leave the key
	 * and certificate set.
	 */
	private Certificate() { }

	public static Certificate generateCertificate() {
		Certificate certificate = new Certificate();
		certificate.regenerate();
		return certificate;
	}

	/**
	 * Replaces the key pair and the certificate with new ones.
	 */
	public void regenerate() {
		RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
		// Public exponent 65537, a 2048-bit modulus, and 112 as the certainty for prime testing.
		generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), __random, 2048, 112));
		AsymmetricCipherKeyPair keyPair = generator.generateKeyPair();

		long now = System.currentTimeMillis();
		X500Name name = new X500Name("CN=DTLS");
		AlgorithmIdentifier signatureAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
		try {
			V3TBSCertificateGenerator tbsGenerator = new V3TBSCertificateGenerator();
			// A random 63-bit serial number, so it is never negative.
			tbsGenerator.setSerialNumber(new ASN1Integer(new BigInteger(63, __random)));
			tbsGenerator.setIssuer(name);
			tbsGenerator.setSubject(name);
			// a day back allows for the peer's clock
			tbsGenerator.setStartDate(new Time(new Date(now - __dayMillis)));
			// The validity runs from a day before now to 30 days after, a 31-day span in all.
			tbsGenerator.setEndDate(new Time(new Date(now + 30 * __dayMillis)));
			tbsGenerator.setSignature(signatureAlgorithm);
			tbsGenerator.setSubjectPublicKeyInfo(SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(keyPair.getPublic()));
			TBSCertificate tbs = tbsGenerator.generateTBSCertificate();

			// The to-be-signed part is DER-encoded, and the signature covers exactly those bytes.
			RSADigestSigner signer = new RSADigestSigner(new SHA256Digest());
			signer.init(true, keyPair.getPrivate());
			byte[] tbsEncoded = tbs.getEncoded(ASN1Encoding.DER);
			signer.update(tbsEncoded, 0, tbsEncoded.length);

			// The sequence of to-be-signed data, signature algorithm and signature bits forms the
			// X.509 certificate structure.
			ASN1EncodableVector certificate = new ASN1EncodableVector();
			certificate.add(tbs);
			certificate.add(signatureAlgorithm);
			certificate.add(new DERBitString(signer.generateSignature()));
			_x509 = new X509Certificate(org.bouncycastle.asn1.x509.Certificate.getInstance(new DERSequence(certificate)));
			// If anything above throws, neither field changes, so the old certificate and key stay
			// paired.
			_privateKey = keyPair.getPrivate();
		}
		catch (Exception ex) {
			// Checked encoding errors are wrapped, so callers see an unchecked exception.
			throw new RuntimeException("Could not generate certificate.", ex);
		}
	}

	public boolean getIsExpiring() {
		// True once fewer than 86,400,000 ms remain. A fresh certificate ends 30 days out, so this
		// turns true about 29 days after generation.
		return _x509.getNotAfter().getTime() - System.currentTimeMillis() < __dayMillis;
	}

	/**
	 * A copy holding the present key and certificate, which a later regenerate leaves as they are.
	 */
	@Override
	public Certificate clone() {
		Certificate certificate = new Certificate();
		certificate._x509 = _x509;
		certificate._privateKey = _privateKey;
		certificate._autoRegenerate = _autoRegenerate;
		return certificate;
	}

	public X509Certificate toX509() {
		return _x509;
	}

	AsymmetricKeyParameter getPrivateKey() {
		return _privateKey;
	}

	org.bouncycastle.crypto.tls.Certificate toTlsCertificate() {
		// Wraps the single certificate as a one-entry chain in Bouncy Castle's TLS form.
		return new org.bouncycastle.crypto.tls.Certificate(new org.bouncycastle.asn1.x509.Certificate[] { _x509.getCertificate() });
	}
}
