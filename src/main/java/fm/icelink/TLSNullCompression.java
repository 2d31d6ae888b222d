/*
 * Uses the protocol's null compression, so records pass through uncompressed.
 */
package fm.icelink;

import org.bouncycastle.crypto.tls.TlsNullCompression;

class TLSNullCompression extends TLSCompression {
	public TLSNullCompression() {
		super(new TlsNullCompression());
	}
}
