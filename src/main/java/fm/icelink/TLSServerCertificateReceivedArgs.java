/*
 * Carries the server's certificate chain, for handlers to check.
 */
package fm.icelink;

class TLSServerCertificateReceivedArgs {
	private TLSCertificate _serverCertificate;
	public TLSCertificate getServerCertificate() { return _serverCertificate; }
	public void setServerCertificate(TLSCertificate value) { _serverCertificate = value; }
}
