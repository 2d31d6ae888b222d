/*
 * Runs a DTLS client handshake with the Bouncy Castle DTLSClientProtocol on behalf of an
 * fm.icelink DTLSClient. connect wraps the DTLSClient in the nested Client adapter and runs the
 * library's connect over the given datagram transport, then wraps the result in DTLSTransport.
 * During the handshake the library calls the adapter, which forwards version, cipher-suite,
 * extension, supplemental-data, key-exchange and alert calls to the DTLSClient. On the way it
 * converts library types (ProtocolVersion, Hashtable, Vector) to this package's wrappers and back.
 */
package fm.icelink;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Vector;

import org.bouncycastle.crypto.tls.AbstractTlsClient;
import org.bouncycastle.crypto.tls.NewSessionTicket;
import org.bouncycastle.crypto.tls.ProtocolVersion;
import org.bouncycastle.crypto.tls.TlsAuthentication;
import org.bouncycastle.crypto.tls.TlsCipher;
import org.bouncycastle.crypto.tls.TlsClientContext;
import org.bouncycastle.crypto.tls.TlsCompression;
import org.bouncycastle.crypto.tls.TlsKeyExchange;

/**
 * Runs the client's side of a DTLS handshake, the protocol asking the DTLSClient at each step.
 */
class DTLSClientProtocol {
	public DTLSTransport connect(DTLSClient client, DTLSDatagramTransport transport) throws Exception {
		// A new library protocol is built for each connection, with a fresh SecureRandom supplying
		// the handshake's random values.
		org.bouncycastle.crypto.tls.DTLSClientProtocol protocol = new org.bouncycastle.crypto.tls.DTLSClientProtocol(new SecureRandom());
		// The library's connect performs the whole handshake over the transport, calling the
		// adapter as it goes, and throws if the handshake fails; the result is only wrapped after
		// that.
		return new DTLSTransport(protocol.connect(new Client(client), transport));
	}

	/**
	 * Keeps no handshake state of its own: every answer is read from the wrapped DTLSClient and
	 * every notice is passed to it.
	 */
	private static class Client extends AbstractTlsClient {
		private DTLSClient _client;

		public Client(DTLSClient client) {
			_client = client;
		}

		@Override
		public void init(TlsClientContext context) {
			super.init(context);
			// Passes the library context to the DTLSClient's TLSContext once the base class has
			// stored it, so later steps can reach the negotiated parameters.
			_client.getContext().setTlsContext(context);
		}

		@Override
		public ProtocolVersion getClientHelloRecordLayerVersion() {
			return _client.getClientHelloRecordLayerVersion().getProtocolVersion();
		}

		@Override
		public ProtocolVersion getClientVersion() {
			return _client.getClientVersion().getProtocolVersion();
		}

		public int[] getCipherSuites() {
			return _client.getCipherSuites();
		}

		@Override
		public short[] getCompressionMethods() {
			// The DTLSClient gives compression methods as ints, but the library wants shorts, so
			// each one is narrowed by a cast; a value above 32767 would not survive that cast
			// unchanged.
			int[] methods = _client.getCompressionMethods();
			short[] compressionMethods = new short[methods.length];
			for (int i = 0; i < methods.length; i++) {
				compressionMethods[i] = (short)methods[i];
			}
			return compressionMethods;
		}

		@Override
		public Hashtable getClientExtensions() throws IOException {
			try {
				return TLSDictionary.toHashtable(_client.getClientExtensions());
			}
			catch (Exception ex) {
				// The overridden library method may only throw IOException, so any failure while
				// converting or building the extensions is turned into one through TLSFatalAlert.
				// processServerExtensions and getKeyExchange do the same.
				throw TLSFatalAlert.toIOException(ex);
			}
		}

		@Override
		public void notifyServerVersion(ProtocolVersion serverVersion) {
			_client.notifyServerVersionReceived(new TLSProtocolVersion(serverVersion));
		}

		@Override
		public void notifySessionID(byte[] sessionId) {
			_client.notifySessionIdReceived(sessionId);
		}

		@Override
		public void notifySelectedCipherSuite(int selectedCipherSuite) {
			_client.notifyCipherSuiteReceived(selectedCipherSuite);
		}

		@Override
		public void notifySelectedCompressionMethod(short selectedCompressionMethod) {
			_client.notifyCompressionMethodReceived(selectedCompressionMethod);
		}

		@Override
		public void notifySecureRenegotiation(boolean secureRenegotiation) {
			_client.notifySecureRenegotiationReceived(secureRenegotiation);
		}

		@Override
		public void processServerExtensions(Hashtable serverExtensions) throws IOException {
			try {
				_client.processServerExtensions(TLSDictionary.fromHashtable(serverExtensions));
			}
			catch (Exception ex) {
				throw TLSFatalAlert.toIOException(ex);
			}
		}

		@Override
		public void processServerSupplementalData(Vector serverSupplementalData) throws IOException {
			_client.processServerSupplementalData(TLSSupplementalDataEntry.fromVector(serverSupplementalData));
		}

		@Override
		public Vector getClientSupplementalData() {
			return TLSSupplementalDataEntry.toVector(_client.getClientSupplementalData());
		}

		public TlsKeyExchange getKeyExchange() throws IOException {
			try {
				return _client.getKeyExchange().getTlsKeyExchange();
			}
			catch (Exception ex) {
				throw TLSFatalAlert.toIOException(ex);
			}
		}

		public TlsAuthentication getAuthentication() {
			return _client.getAuthentication();
		}

		@Override
		public TlsCompression getCompression() throws IOException {
			return _client.getCompression().getTlsCompression();
		}

		@Override
		public TlsCipher getCipher() throws IOException {
			return _client.getCipher().getTlsCipher();
		}

		@Override
		public void notifyNewSessionTicket(NewSessionTicket newSessionTicket) {
			_client.notifyNewSessionTicketReceived(new TLSNewSessionTicket(newSessionTicket));
		}

		@Override
		public void notifyAlertRaised(short alertLevel, short alertDescription, String message, Throwable cause) {
			// The Throwable cause is dropped, and only the level, description and message reach
			// the DTLSClient.
			_client.notifyAlertRaised(alertLevel, alertDescription, message);
		}

		@Override
		public void notifyAlertReceived(short alertLevel, short alertDescription) {
			_client.notifyAlertReceived(alertLevel, alertDescription);
		}

		@Override
		public void notifyHandshakeComplete() {
			// The TLSContext's completion step runs before the DTLSClient's own completion notice.
			_client.getContext().notifyHandshakeComplete();
			_client.notifyHandshakeCompleted();
		}
	}
}
