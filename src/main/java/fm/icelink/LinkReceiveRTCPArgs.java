/*
 * Carries the RTCP packets received on a link, with the stream they belong to and that stream's
 * index. The array is stored as given, not copied.
 */
package fm.icelink;

public class LinkReceiveRTCPArgs extends LinkArgs
{
	private RTCPPacket[] _packets;
	private Stream _stream;
	private int _streamIndex;

	public RTCPPacket[] getPackets() { return _packets; }
	public void setPackets(RTCPPacket[] value) { _packets = value; }

	public Stream getStream() { return _stream; }
	public void setStream(Stream value) { _stream = value; }

	public int getStreamIndex() { return _streamIndex; }
	public void setStreamIndex(int value) { _streamIndex = value; }
}
