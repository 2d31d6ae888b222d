package fm.icelink;

import java.io.IOException;

import org.bouncycastle.crypto.tls.DefaultTlsCipherFactory;

class TLSCipherFactory {
	private DefaultTlsCipherFactory _factory = new DefaultTlsCipherFactory();

	/**
	 * Creates the record cipher of the negotiated session.
	 *
	 * @param encryptionAlgorithm The encryption algorithm (8 = AES_128_CBC, 9 = AES_256_CBC).
	 * @param macAlgorithm The MAC algorithm (2 = hmac_sha1).
	 */
	public TLSCipher createCipher(TLSContext context, int encryptionAlgorithm, int macAlgorithm) throws TLSFatalAlert {
		try {
			return new TLSCipher(_factory.createCipher(context.getTlsContext(), encryptionAlgorithm, macAlgorithm));
		}
		catch (IOException ex) {
			// internal_error
			throw new TLSFatalAlert(80);
		}
	}
}
