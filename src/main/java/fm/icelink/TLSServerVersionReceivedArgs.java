/*
 * Carries the protocol version the server's hello chose.
 */
package fm.icelink;

class TLSServerVersionReceivedArgs {
	private TLSProtocolVersion _serverVersion;
	public TLSProtocolVersion getServerVersion() { return _serverVersion; }
	public void setServerVersion(TLSProtocolVersion value) { _serverVersion = value; }
}
