/*
 * Carries whether the peer signalled secure renegotiation support in its hello.
 */
package fm.icelink;

class TLSSecureRenegotiationReceivedArgs {
	private boolean _secureRenegotiation;
	public boolean getSecureRenegotiation() { return _secureRenegotiation; }
	public void setSecureRenegotiation(boolean value) { _secureRenegotiation = value; }
}
