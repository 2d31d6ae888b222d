package fm.icelink;

import org.bouncycastle.crypto.tls.TlsRSAKeyExchange;

/**
 * The RSA key exchange; the protocol initialises it with the context of the connection.
 */
class TLSRsaKeyExchange extends TLSKeyExchange {
	public TLSRsaKeyExchange(TLSContext context, TLSSignatureAndHashAlgorithm[] supportedSignatureAlgorithms) {
		super(new TlsRSAKeyExchange(TLSSignatureAndHashAlgorithm.toVector(supportedSignatureAlgorithms)));
	}
}
