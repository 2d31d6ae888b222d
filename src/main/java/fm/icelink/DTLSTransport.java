package fm.icelink;

/**
 * An established DTLS connection.
 */
class DTLSTransport {
	private org.bouncycastle.crypto.tls.DTLSTransport _transport;

	DTLSTransport(org.bouncycastle.crypto.tls.DTLSTransport transport) {
		_transport = transport;
	}

	/**
	 * Sends close_notify and closes the datagram transport.
	 */
	public void close() throws Exception {
		_transport.close();
	}
}
