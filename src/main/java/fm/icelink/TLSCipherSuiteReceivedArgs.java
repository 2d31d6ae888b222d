/*
 * Carries the cipher suite number the peer's hello chose.
 */
package fm.icelink;

class TLSCipherSuiteReceivedArgs {
	private int _cipherSuite;
	public int getCipherSuite() { return _cipherSuite; }
	public void setCipherSuite(int value) { _cipherSuite = value; }
}
