/*
 * Runs DTLS handshakes between a server and a client joined by two in-memory transports, with the
 * server accepting on its own thread. The tests check which SRTP protection profile both sides
 * select, that they export the same keying material, that each side receives the other's
 * certificate, and that regenerating a certificate leaves a clone unchanged. Every handshake uses
 * clones of the same two certificates generated once for the class.
 */
package fm.icelink;

import static org.junit.Assert.*;

import fm.SingleAction;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DTLSTest {
	/**
	 * Generated once and cloned for each handshake, so the tests don't pay for key generation each
	 * time and the fingerprint checks can compare against these originals.
	 */
	private static Certificate __serverCertificate = Certificate.generateCertificate();
	private static Certificate __clientCertificate = Certificate.generateCertificate();

	private DTLSServer _server;
	private DTLSClient _client;
	private String _receivedServerFingerprint;
	private String _receivedClientFingerprint;

	private void handshake(int[] serverProfiles, int[] clientProfiles) throws Exception {
		final DTLSUdpTransport[] transports = new DTLSUdpTransport[2];
		// Each transport's send callback delivers the packet to the other one. The array lets each
		// callback refer to a transport that is created only after it.
		transports[0] = new DTLSUdpTransport(1500, new SingleAction<byte[]>() { public void invoke(byte[] packet) { transports[1].deliverReceivedPacket(packet); } });
		transports[1] = new DTLSUdpTransport(1500, new SingleAction<byte[]>() { public void invoke(byte[] packet) { transports[0].deliverReceivedPacket(packet); } });

		_server = new DTLSServer(__serverCertificate.clone());
		_server.setSupportedSrtpProtectionProfiles(serverProfiles);
		_server.addClientCertificateReceived(new SingleAction<TLSClientCertificateReceivedArgs>() {
			public void invoke(TLSClientCertificateReceivedArgs e) { _receivedClientFingerprint = e.getClientCertificate().getCertificates()[0].getSha256FingerprintString(); }
		});
		_client = new DTLSClient(__clientCertificate.clone());
		_client.setSupportedSrtpProtectionProfiles(clientProfiles);
		_client.getAuthentication().addServerCertificateReceived(new SingleAction<TLSServerCertificateReceivedArgs>() {
			public void invoke(TLSServerCertificateReceivedArgs e) { _receivedServerFingerprint = e.getServerCertificate().getCertificates()[0].getSha256FingerprintString(); }
		});

		// accept and connect each block until the handshake ends, so the server runs on another
		// thread while the client connects on this one.
		FutureTask<DTLSTransport> accept = new FutureTask<DTLSTransport>(new Callable<DTLSTransport>() {
			public DTLSTransport call() throws Exception { return new DTLSServerProtocol().accept(_server, transports[1]); }
		});
		new Thread(accept).start();
		// the keying material is exported while the connection is open, as ICEComponent does
		assertNotNull(new DTLSClientProtocol().connect(_client, transports[0]));
		// Waits at most 20 seconds for the server side to finish the handshake as well.
		assertNotNull(accept.get(20, TimeUnit.SECONDS));
	}

	@Test
	public void handshakeAgreesOnSrtpProfileAndKeyingMaterial() throws Exception {
		// the server takes the client's first profile that it supports
		handshake(new int[] { 1, 2 }, new int[] { 2, 1 });

		// The client lists {2, 1} and the server supports {1, 2}; the client's first entry, 2, is
		// supported, so both sides select 2 rather than 1.
		assertEquals(2, _client.getSelectedSrtpProtectionProfile());
		assertEquals(2, _server.getSelectedSrtpProtectionProfile());
		byte[] clientKeys = _client.getContext().exportKeyingMaterial("EXTRACTOR-dtls_srtp", 60);
		byte[] serverKeys = _server.getContext().exportKeyingMaterial("EXTRACTOR-dtls_srtp", 60);
		assertEquals(60, clientKeys.length);
		// Both sides export 60 bytes with the same label, and they must match for the two ends to
		// derive the same SRTP keys.
		assertArrayEquals(clientKeys, serverKeys);
	}

	@Test
	public void eachSideReceivesTheOthersCertificate() throws Exception {
		handshake(new int[] { 1 }, new int[] { 1 });

		assertEquals(__serverCertificate.toX509().getSha256FingerprintString(), _receivedServerFingerprint);
		assertEquals(__clientCertificate.toX509().getSha256FingerprintString(), _receivedClientFingerprint);
		// A SHA-256 digest is 32 bytes, so the fingerprint string has 64 characters: two per byte
		// with no separators.
		assertEquals(64, _receivedServerFingerprint.length());
	}

	@Test
	public void noCommonSrtpProfileSelectsNone() throws Exception {
		handshake(new int[] { 1 }, new int[] { 2 });

		// Client {2} against server {1} have nothing in common, and both sides report 0 as the
		// selected profile.
		assertEquals(0, _client.getSelectedSrtpProtectionProfile());
		assertEquals(0, _server.getSelectedSrtpProtectionProfile());
	}

	@Test
	public void regenerateReplacesTheCertificateButNotItsClone() {
		Certificate certificate = Certificate.generateCertificate();
		String fingerprint = certificate.toX509().getSha256FingerprintString();
		Certificate clone = certificate.clone();
		assertFalse(certificate.getIsExpiring());

		certificate.regenerate();

		assertNotEquals(fingerprint, certificate.toX509().getSha256FingerprintString());
		// Only the regenerated certificate changes; the clone taken before keeps the old
		// fingerprint.
		assertEquals(fingerprint, clone.toX509().getSha256FingerprintString());
	}
}
