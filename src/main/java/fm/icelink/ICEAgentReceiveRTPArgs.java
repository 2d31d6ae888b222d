/*
 * Delivers one received RTP packet with its media stream and an ICEMediaFormat, so each event
 * carries a single packet, unlike the RTCP one. Its setters are package-private, so handlers can
 * only read these values.
 */
package fm.icelink;

class ICEAgentReceiveRTPArgs extends fm.Dynamic
{
	private ICEMediaFormat _mediaFormat;
	public ICEMediaFormat getMediaFormat()
	{
		return _mediaFormat;
	}
	void setMediaFormat(ICEMediaFormat value)
	{
		_mediaFormat = value;
	}

	private ICEMediaStream _mediaStream;
	public ICEMediaStream getMediaStream()
	{
		return _mediaStream;
	}
	void setMediaStream(ICEMediaStream value)
	{
		_mediaStream = value;
	}

	private RTPPacket _packet;
	public RTPPacket getPacket()
	{
		return _packet;
	}
	void setPacket(RTPPacket value)
	{
		_packet = value;
	}
}
