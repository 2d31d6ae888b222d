/*
 * Delivers a batch of received RTCP packets with their media stream; unlike the RTP event, it
 * holds an array of packets.
 */
package fm.icelink;

class ICEAgentReceiveRTCPArgs extends fm.Dynamic
{
	private ICEMediaStream _mediaStream;
	public ICEMediaStream getMediaStream()
	{
		return _mediaStream;
	}
	void setMediaStream(ICEMediaStream value)
	{
		_mediaStream = value;
	}

	private RTCPPacket[] _packets;
	public RTCPPacket[] getPackets()
	{
		return _packets;
	}
	void setPackets(RTCPPacket[] value)
	{
		_packets = value;
	}
}
