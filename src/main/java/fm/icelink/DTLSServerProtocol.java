/*
 * Runs the server side of a DTLS handshake with the Bouncy Castle DTLSServerProtocol for a
 * DTLSServer. accept wraps the DTLSServer in the nested Server adapter, a DefaultTlsServer
 * subclass whose overrides take versions, cipher suites, extensions and RSA credentials from the
 * DTLSServer. It then runs the library's accept over the given datagram transport and wraps the
 * result in DTLSTransport. init must hand the library context to the DTLSServer's TLSContext
 * before the credentials and completion steps use it.
 */
package fm.icelink;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Hashtable;

import org.bouncycastle.crypto.tls.Certificate;
import org.bouncycastle.crypto.tls.CertificateRequest;
import org.bouncycastle.crypto.tls.DefaultTlsEncryptionCredentials;
import org.bouncycastle.crypto.tls.DefaultTlsServer;
import org.bouncycastle.crypto.tls.ProtocolVersion;
import org.bouncycastle.crypto.tls.TlsEncryptionCredentials;
import org.bouncycastle.crypto.tls.TlsExtensionsUtils;
import org.bouncycastle.crypto.tls.TlsServerContext;

/**
 * Runs the server's side of a DTLS handshake for a DTLSServer. The client must send its
 * certificate, which is raised for its fingerprint to be checked.
 */
class DTLSServerProtocol {
	public DTLSTransport accept(DTLSServer server, DTLSDatagramTransport transport) throws Exception {
		org.bouncycastle.crypto.tls.DTLSServerProtocol protocol = new org.bouncycastle.crypto.tls.DTLSServerProtocol(new SecureRandom());
		return new DTLSTransport(protocol.accept(new Server(server), transport));
	}

	private static class Server extends DefaultTlsServer {
		private DTLSServer _server;

		public Server(DTLSServer server) {
			_server = server;
		}

		@Override
		public void init(TlsServerContext context) {
			super.init(context);
			_server.getContext().setTlsContext(context);
		}

		@Override
		protected ProtocolVersion getMinimumVersion() {
			return _server.getMinimumVersion().getProtocolVersion();
		}

		@Override
		protected ProtocolVersion getMaximumVersion() {
			return _server.getMaximumVersion().getProtocolVersion();
		}

		@Override
		protected int[] getCipherSuites() {
			return _server.getCipherSuites();
		}

		@Override
		public void processClientExtensions(Hashtable clientExtensions) throws IOException {
			// The base class processes the extensions first. The DTLSServer then picks its SRTP
			// profile from the same set, and getServerExtensions answers that choice later.
			super.processClientExtensions(clientExtensions);
			try {
				_server.processClientExtensions(TLSDictionary.fromHashtable(clientExtensions));
			}
			catch (Exception ex) {
				throw TLSFatalAlert.toIOException(ex);
			}
		}

		@Override
		public Hashtable getServerExtensions() throws IOException {
			// ensureExtensionsInitialised gives a table even when the base class returns none, so
			// the DTLSServer's entries can be merged in; putAll overwrites, so on a shared key the
			// DTLSServer's value wins.
			Hashtable serverExtensions = TlsExtensionsUtils.ensureExtensionsInitialised(super.getServerExtensions());
			try {
				serverExtensions.putAll(TLSDictionary.toHashtable(_server.getServerExtensions()));
			}
			catch (Exception ex) {
				throw TLSFatalAlert.toIOException(ex);
			}
			return serverExtensions;
		}

		/**
		 * Requests a client certificate of type rsa_sign, listing no signature algorithms and no
		 * authorities.
		 */
		@Override
		public CertificateRequest getCertificateRequest() {
			// rsa_sign
			return new CertificateRequest(new short[] { 1 }, null, null);
		}

		@Override
		public void notifyClientCertificate(Certificate clientCertificate) throws IOException {
			// The certificate is wrapped and forwarded, and this override makes no check of its
			// own.
			_server.notifyClientCertificateReceived(new TLSCertificate(clientCertificate));
		}

		@Override
		protected TlsEncryptionCredentials getRSAEncryptionCredentials() {
			fm.icelink.Certificate certificate = _server.getContext().getCertificate();
			// The RSA key-exchange credentials are the certificate and private key held in the
			// DTLSServer's context; context here is the library context stored by init.
			return new DefaultTlsEncryptionCredentials(context, certificate.toTlsCertificate(), certificate.getPrivateKey());
		}

		@Override
		public void notifyHandshakeComplete() {
			// Unlike the client adapter, this tells only the TLSContext about completion.
			_server.getContext().notifyHandshakeComplete();
		}

		@Override
		public void notifyAlertRaised(short alertLevel, short alertDescription, String message, Throwable cause) {
			_server.notifyAlertRaised(alertLevel, alertDescription, message);
		}

		@Override
		public void notifyAlertReceived(short alertLevel, short alertDescription) {
			_server.notifyAlertReceived(alertLevel, alertDescription);
		}
	}
}
