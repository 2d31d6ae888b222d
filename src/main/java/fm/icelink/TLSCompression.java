/*
 * Base for wrappers around the protocol's record compression, which subclasses choose.
 */
package fm.icelink;

import org.bouncycastle.crypto.tls.TlsCompression;

abstract class TLSCompression {
	private TlsCompression _tlsCompression;

	protected TLSCompression(TlsCompression tlsCompression) {
		_tlsCompression = tlsCompression;
	}

	TlsCompression getTlsCompression() { return _tlsCompression; }
}
