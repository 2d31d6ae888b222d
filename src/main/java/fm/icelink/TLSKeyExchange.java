/*
 * Base for wrappers that hand a configured key exchange to the protocol.
 */
package fm.icelink;

import org.bouncycastle.crypto.tls.TlsKeyExchange;

abstract class TLSKeyExchange {
	private TlsKeyExchange _tlsKeyExchange;

	protected TLSKeyExchange(TlsKeyExchange tlsKeyExchange) {
		_tlsKeyExchange = tlsKeyExchange;
	}

	TlsKeyExchange getTlsKeyExchange() { return _tlsKeyExchange; }
}
