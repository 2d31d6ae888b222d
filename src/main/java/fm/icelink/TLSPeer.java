/*
 * Shared by the client and server peers. It builds hello randoms and reports alerts to handlers.
 * The protocol side calls notifyAlertRaised for alerts this side sends and notifyAlertReceived for
 * alerts from the peer. In both cases handlers get a fresh args object, and if no handler is
 * registered nothing is created.
 */
package fm.icelink;

import fm.Delegate;
import fm.SingleAction;

import java.security.SecureRandom;

/**
 * The base of the DTLS client and server: the alerts either side raises or receives.
 */
abstract class TLSPeer {
	/**
	 * One static generator serves every peer in the process.
	 */
	private static SecureRandom __random = new SecureRandom();

	private SingleAction<TLSAlertRaisedArgs> _alertRaised;
	public void addAlertRaised(SingleAction<TLSAlertRaisedArgs> value) { _alertRaised = Delegate.combine(_alertRaised, value); }
	public void removeAlertRaised(SingleAction<TLSAlertRaisedArgs> value) { _alertRaised = Delegate.remove(_alertRaised, value); }

	private SingleAction<TLSAlertReceivedArgs> _alertReceived;
	public void addAlertReceived(SingleAction<TLSAlertReceivedArgs> value) { _alertReceived = Delegate.combine(_alertReceived, value); }
	public void removeAlertReceived(SingleAction<TLSAlertReceivedArgs> value) { _alertReceived = Delegate.remove(_alertReceived, value); }

	/**
	 * A hello random (RFC 5246 7.4.1.2): the time in seconds, then 28 random bytes.
	 */
	public static byte[] createRandomBlock() {
		// All 32 bytes are filled randomly first; the first 4 are then overwritten with the time,
		// leaving 28 random bytes.
		byte[] block = new byte[32];
		__random.nextBytes(block);
		long seconds = System.currentTimeMillis() / 1000;
		for (int i = 0; i < 4; i++) {
			// Big-endian, keeping only the low 32 bits of the seconds. Example: seconds 0x12345678
			// gives bytes 0x12, 0x34, 0x56 and 0x78.
			block[i] = (byte)(seconds >>> (24 - 8 * i));
		}
		return block;
	}

	public void notifyAlertRaised(int alertLevel, int alertDescription, String message) {
		// Read once into a local, so the null check and the call see the same delegate.
		SingleAction<TLSAlertRaisedArgs> handlers = _alertRaised;
		if (handlers != null) {
			TLSAlertRaisedArgs args = new TLSAlertRaisedArgs();
			args.setAlertLevel(alertLevel);
			args.setAlertDescription(alertDescription);
			args.setMessage(message);
			handlers.invoke(args);
		}
	}

	public void notifyAlertReceived(int alertLevel, int alertDescription) {
		SingleAction<TLSAlertReceivedArgs> handlers = _alertReceived;
		if (handlers != null) {
			TLSAlertReceivedArgs args = new TLSAlertReceivedArgs();
			args.setAlertLevel(alertLevel);
			args.setAlertDescription(alertDescription);
			handlers.invoke(args);
		}
	}
}
