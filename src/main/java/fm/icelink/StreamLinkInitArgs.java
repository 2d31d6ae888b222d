package fm.icelink;

/**
 * A link initializing, as a stream of the link sees it.
 */
public class StreamLinkInitArgs extends LinkInitArgs
{
	private int _streamIndex;

	/**
	 * The stream's position among the link's streams of the same type.
	 */
	public int getStreamIndex() { return _streamIndex; }
	public void setStreamIndex(int value) { _streamIndex = value; }
}
