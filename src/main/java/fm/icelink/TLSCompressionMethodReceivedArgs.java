/*
 * Carries the compression method number the peer's hello chose.
 */
package fm.icelink;

class TLSCompressionMethodReceivedArgs {
	private int _compressionMethod;
	public int getCompressionMethod() { return _compressionMethod; }
	public void setCompressionMethod(int value) { _compressionMethod = value; }
}
