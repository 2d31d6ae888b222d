package fm.icelink;

import java.io.IOException;

import org.bouncycastle.crypto.tls.TlsFatalAlert;

/**
 * A fatal TLS alert, by its alert description. It is a TlsFatalAlert, so the protocol
 * sends the alert to the peer when it escapes a handshake callback.
 */
class TLSFatalAlert extends TlsFatalAlert {
	public TLSFatalAlert(int alertDescription) {
		super((short)alertDescription);
	}

	/**
	 * The exception a handshake callback passes on to the protocol: alerts and I/O errors as
	 * they are, anything else as an internal_error alert.
	 */
	static IOException toIOException(Exception ex) {
		if (ex instanceof IOException) {
			return (IOException)ex;
		}
		// internal_error
		return new TlsFatalAlert((short)80, ex);
	}
}
