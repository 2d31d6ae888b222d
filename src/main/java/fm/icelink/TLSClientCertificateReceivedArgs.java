/*
 * Carries the certificate chain a client sent, for handlers to check.
 */
package fm.icelink;

class TLSClientCertificateReceivedArgs {
	private TLSCertificate _clientCertificate;
	public TLSCertificate getClientCertificate() { return _clientCertificate; }
	public void setClientCertificate(TLSCertificate value) { _clientCertificate = value; }
}
