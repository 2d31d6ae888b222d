/*
 * Holds the server side's settings and callbacks for a DTLS handshake run by DTLSServerProtocol.
 * These are a TLSContext with the server certificate, the accepted cipher suites, DTLS 1.0 as both
 * lowest and highest version, and the supported SRTP protection profiles. During the handshake
 * processClientExtensions picks an SRTP profile and getServerExtensions answers it, so the first
 * must run before the second. The client's certificate is passed to the ClientCertificateReceived
 * handlers, and alerts raised or received are logged unless the server is marked closed.
 */
package fm.icelink;

import fm.Delegate;
import fm.IntegerExtensions;
import fm.Log;
import fm.SingleAction;

/**
 * Represents the default DTLS server, the counterpart of DTLSClient.
 */
class DTLSServer extends TLSPeer {
	private SingleAction<TLSClientCertificateReceivedArgs> _clientCertificateReceived;
	/**
	 * Raised when the client's certificate is received.
	 */
	public void addClientCertificateReceived(SingleAction<TLSClientCertificateReceivedArgs> value) { _clientCertificateReceived = Delegate.combine(_clientCertificateReceived, value); }
	public void removeClientCertificateReceived(SingleAction<TLSClientCertificateReceivedArgs> value) { _clientCertificateReceived = Delegate.remove(_clientCertificateReceived, value); }

	private TLSContext _context;
	public TLSContext getContext() { return _context; }
	private void setContext(TLSContext value) { _context = value; }

	private boolean _closed;
	public boolean getClosed() { return _closed; }
	public void setClosed(boolean value) { _closed = value; }

	private int[] _supportedSrtpProtectionProfiles;
	public int[] getSupportedSrtpProtectionProfiles() { return _supportedSrtpProtectionProfiles; }
	public void setSupportedSrtpProtectionProfiles(int[] value) { _supportedSrtpProtectionProfiles = value; }

	/**
	 * Keeps its last value when a later handshake selects nothing; only __useSrtp is cleared.
	 */
	private int __selectedSrtpProtectionProfile;
	public int getSelectedSrtpProtectionProfile() { return __selectedSrtpProtectionProfile; }

	// the use_srtp data answered to the client, null if none
	private TLSUseSrtpData __useSrtp;

	public DTLSServer(Certificate certificate) {
		TLSSecurityParameters securityParameters = new TLSSecurityParameters();
		// server entity
		securityParameters.setEntity(0);
		setContext(new TLSContext(securityParameters, certificate));
		// Starts empty, so no use_srtp is answered until setSupportedSrtpProtectionProfiles is
		// given profiles.
		setSupportedSrtpProtectionProfiles(new int[0]);

		final DTLSServer server = this;
		// Both kinds of base-class alert are routed to onAlert, and only raised alerts carry a
		// message into the log text.
		super.addAlertRaised(new SingleAction<TLSAlertRaisedArgs>() { public void invoke(TLSAlertRaisedArgs e) { server.onAlert("raised", e, e.getMessage()); } });
		super.addAlertReceived(new SingleAction<TLSAlertReceivedArgs>() { public void invoke(TLSAlertReceivedArgs e) { server.onAlert("received", e, null); } });
	}

	/**
	 * The cipher suites the server accepts: TLS_RSA_WITH_AES_256_CBC_SHA and TLS_RSA_WITH_AES_128_CBC_SHA.
	 */
	public int[] getCipherSuites() {
		return new int[] { 53, 47 };
	}

	public TLSProtocolVersion getMinimumVersion() {
		return TLSProtocolVersion.getDtls10();
	}

	public TLSProtocolVersion getMaximumVersion() {
		return TLSProtocolVersion.getDtls10();
	}

	public void notifyClientCertificateReceived(TLSCertificate clientCertificate) {
		// The handlers are read into a local once, so the null check and the invoke use the same
		// value even if handlers are removed in between.
		SingleAction<TLSClientCertificateReceivedArgs> handlers = _clientCertificateReceived;
		if (handlers != null) {
			TLSClientCertificateReceivedArgs args = new TLSClientCertificateReceivedArgs();
			args.setClientCertificate(clientCertificate);
			handlers.invoke(args);
		}
	}

	/**
	 * Selects the first SRTP protection profile offered by the client that the server supports
	 * (RFC 5764 4.1.1); with none in common no use_srtp is answered.
	 */
	public void processClientExtensions(TLSDictionary<byte[]> clientExtensions) throws Exception {
		// Cleared first, so an earlier handshake's answer is not repeated when this client offers
		// no use_srtp or no profile in common.
		__useSrtp = null;
		TLSUseSrtpData useSrtp = (clientExtensions == null) ? null : TLSSrtpUtils.getUseSrtpExtension(clientExtensions);
		if (useSrtp != null) {
			for (int profile : useSrtp.getProtectionProfiles()) {
				// The client's order decides the choice. For example, if the client offers {2, 1}
				// and the server supports {1, 2}, the first match is 2, so profile 2 is chosen.
				if (TLSProtocol.arrayContains(getSupportedSrtpProtectionProfiles(), profile)) {
					__selectedSrtpProtectionProfile = profile;
					// The answer names only the chosen profile and echoes the client's MKI.
					__useSrtp = new TLSUseSrtpData(new int[] { profile }, useSrtp.getMki());
					break;
				}
			}
		}
	}

	/**
	 * Returns an empty dictionary when no profile was selected; the protocol adapter merges the
	 * result into the library's own extensions.
	 */
	public TLSDictionary<byte[]> getServerExtensions() throws Exception {
		TLSDictionary<byte[]> serverExtensions = new TLSDictionary<byte[]>();
		if (__useSrtp != null) {
			TLSSrtpUtils.addUseSrtpExtension(serverExtensions, __useSrtp);
		}
		return serverExtensions;
	}

	private void onAlert(String action, TLSAlertReceivedArgs e, String message) {
		// Once closed, no alert is logged at all.
		if (!getClosed()) {
			// For example, a received alert at level 2 with description 10 builds the text "DTLS
			// server received alert. (AlertLevel.2, AlertDescription.10)" and logs it as an error.
			String text = fm.StringExtensions.format("DTLS server {0} alert. (AlertLevel.{1}, AlertDescription.{2}){3}", action, IntegerExtensions.toString(e.getAlertLevel()), IntegerExtensions.toString(e.getAlertDescription()), (message == null) ? fm.StringExtensions.empty : " " + message);
			// level 1 = warning, level 2 = fatal, description 0 = close_notify
			if (e.getAlertLevel() == 2) {
				Log.error(text);
			}
			else if (e.getAlertLevel() == 1 && e.getAlertDescription() != 0) {
				Log.warn(text);
			}
			else {
				// Reached for a level-1 close_notify and for any level other than 1 or 2.
				Log.debug(text);
			}
		}
	}
}
