package fm.icelink;

/**
 * Adds to the link arguments the streams negotiated when the link came up.
 */
public class LinkUpArgs extends LinkArgs
{
	private Stream[] _negotiatedStreams;

	public Stream[] getNegotiatedStreams() { return _negotiatedStreams; }
	public void setNegotiatedStreams(Stream[] value) { _negotiatedStreams = value; }
}
