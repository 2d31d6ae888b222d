/*
 * Carries the session identifier the server's hello sent.
 */
package fm.icelink;

class TLSSessionIdReceivedArgs {
	private byte[] _sessionId;
	public byte[] getSessionId() { return _sessionId; }
	public void setSessionId(byte[] value) { _sessionId = value; }
}
