package fm.icelink;

public class LinkReceiveRTPArgs extends LinkArgs
{
	private RTPPacket _packet;
	private Stream _stream;
	private int _streamIndex;
	private StreamFormat _streamFormat;

	public RTPPacket getPacket() { return _packet; }
	public void setPacket(RTPPacket value) { _packet = value; }

	public Stream getStream() { return _stream; }
	public void setStream(Stream value) { _stream = value; }

	/**
	 * The stream's position among the link's streams of the same type.
	 */
	public int getStreamIndex() { return _streamIndex; }
	public void setStreamIndex(int value) { _streamIndex = value; }

	/**
	 * The negotiated format of the packet's payload type, or null if none matches.
	 */
	public StreamFormat getStreamFormat() { return _streamFormat; }
	public void setStreamFormat(StreamFormat value) { _streamFormat = value; }
}
