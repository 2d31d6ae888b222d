package fm.icelink;

/**
 * A link coming up, as a stream of the link sees it.
 */
public class StreamLinkUpArgs extends LinkUpArgs
{
	private int _streamIndex;

	public int getStreamIndex() { return _streamIndex; }
	public void setStreamIndex(int value) { _streamIndex = value; }
}
