/*
 * Holds the protocol's record cipher so other code can pass it around.
 */
package fm.icelink;

import org.bouncycastle.crypto.tls.TlsCipher;

class TLSCipher {
	private TlsCipher _tlsCipher;

	TLSCipher(TlsCipher tlsCipher) {
		_tlsCipher = tlsCipher;
	}

	TlsCipher getTlsCipher() { return _tlsCipher; }
}
