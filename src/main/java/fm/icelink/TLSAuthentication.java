/*
 * Connects the protocol's client-side authentication callbacks to this code. When the server's
 * Certificate message arrives, the chain is wrapped and passed to any registered handlers, which
 * can stop the handshake by throwing. When the server asks for a client certificate, credentials
 * are built from the context's certificate and private key. Those credentials also need the
 * protocol context, so setTlsContext must have been called before the handshake reaches that step.
 */
package fm.icelink;

import fm.Delegate;
import fm.SingleAction;

import java.io.IOException;

import org.bouncycastle.crypto.tls.Certificate;
import org.bouncycastle.crypto.tls.CertificateRequest;
import org.bouncycastle.crypto.tls.DefaultTlsSignerCredentials;
import org.bouncycastle.crypto.tls.TlsAuthentication;
import org.bouncycastle.crypto.tls.TlsCredentials;

/**
 * The client's side of authentication: raises the server's certificate and answers a
 * certificate request with the context's own certificate.
 */
class TLSAuthentication implements TlsAuthentication {
	/**
	 * Handlers are combined into one delegate; with no handlers the field is null and the
	 * certificate goes unchecked here.
	 */
	private SingleAction<TLSServerCertificateReceivedArgs> _serverCertificateReceived;
	public void addServerCertificateReceived(SingleAction<TLSServerCertificateReceivedArgs> value) { _serverCertificateReceived = Delegate.combine(_serverCertificateReceived, value); }
	public void removeServerCertificateReceived(SingleAction<TLSServerCertificateReceivedArgs> value) { _serverCertificateReceived = Delegate.remove(_serverCertificateReceived, value); }

	private TLSContext _context;

	public TLSAuthentication(TLSContext context) {
		_context = context;
	}

	public void notifyServerCertificate(Certificate serverCertificate) throws IOException {
		// Read once into a local, so the null check and the call see the same delegate.
		SingleAction<TLSServerCertificateReceivedArgs> handlers = _serverCertificateReceived;
		if (handlers != null) {
			TLSServerCertificateReceivedArgs args = new TLSServerCertificateReceivedArgs();
			// Every certificate in the chain is converted before any handler runs.
			args.setServerCertificate(new TLSCertificate(serverCertificate));
			handlers.invoke(args);
		}
	}

	/**
	 * The request's accepted certificate types and authorities are not consulted; the context's
	 * certificate is always offered.
	 */
	public TlsCredentials getClientCredentials(CertificateRequest certificateRequest) throws IOException {
		fm.icelink.Certificate certificate = _context.getCertificate();
		return new DefaultTlsSignerCredentials(_context.getTlsContext(), certificate.toTlsCertificate(), certificate.getPrivateKey());
	}
}
