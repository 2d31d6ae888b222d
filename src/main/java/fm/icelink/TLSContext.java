package fm.icelink;

import org.bouncycastle.crypto.tls.SecurityParameters;
import org.bouncycastle.crypto.tls.TlsContext;
import org.bouncycastle.crypto.tls.TlsUtils;
import org.bouncycastle.util.Arrays;

/**
 * The state of one side of a DTLS connection: its certificate and, once the protocol has
 * started, the protocol's own context, from which the keying material is exported.
 */
class TLSContext {
	private TLSSecurityParameters _securityParameters;

	private Certificate _certificate;
	public Certificate getCertificate() { return _certificate; }

	private TlsContext _tlsContext;
	TlsContext getTlsContext() { return _tlsContext; }
	void setTlsContext(TlsContext value) { _tlsContext = value; }

	public TLSContext(TLSSecurityParameters securityParameters, Certificate certificate) {
		_securityParameters = securityParameters;
		_certificate = certificate;
	}

	public TLSProtocolVersion getClientVersion() {
		return new TLSProtocolVersion(_tlsContext.getClientVersion());
	}

	/**
	 * Keeps what keying material is exported from, as the protocol clears its master secret
	 * when the handshake returns.
	 */
	void notifyHandshakeComplete() {
		SecurityParameters parameters = _tlsContext.getSecurityParameters();
		_securityParameters.setClientRandom(parameters.getClientRandom());
		_securityParameters.setServerRandom(parameters.getServerRandom());
		_securityParameters.setMasterSecret(Arrays.clone(parameters.getMasterSecret()));
	}

	/**
	 * Keying material exported as in RFC 5705, with no context value (RFC 5764 for DTLS-SRTP).
	 */
	public byte[] exportKeyingMaterial(String asciiLabel, int length) {
		byte[] seed = Arrays.concatenate(_securityParameters.getClientRandom(), _securityParameters.getServerRandom());
		return TlsUtils.PRF(_tlsContext, _securityParameters.getMasterSecret(), asciiLabel, seed, length);
	}
}
