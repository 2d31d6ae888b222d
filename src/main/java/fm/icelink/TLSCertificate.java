package fm.icelink;

import java.io.IOException;

import org.bouncycastle.crypto.tls.Certificate;

/**
 * A certificate chain as sent in a Certificate message, the peer's own certificate first.
 */
class TLSCertificate {
	private X509Certificate[] _certificates;
	public X509Certificate[] getCertificates() { return _certificates; }

	TLSCertificate(Certificate certificate) throws IOException {
		_certificates = new X509Certificate[certificate.getLength()];
		for (int i = 0; i < _certificates.length; i++) {
			_certificates[i] = new X509Certificate(certificate.getCertificateAt(i));
		}
	}
}
