package fm.icelink;

/**
 * A link going down, as a stream of the link sees it.
 */
public class StreamLinkDownArgs extends LinkDownArgs
{
	private int _streamIndex;

	public int getStreamIndex() { return _streamIndex; }
	public void setStreamIndex(int value) { _streamIndex = value; }
}
