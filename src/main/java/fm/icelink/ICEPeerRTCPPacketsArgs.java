/*
 * Bundles an RTCP packet array with a media stream, a local candidate and a remote address so the
 * four can be passed on as one object; each stays null until its setter runs.
 */
package fm.icelink;

/**
 * RTCP packets held back until processing has concluded.
 */
class ICEPeerRTCPPacketsArgs
{
	private ICECandidate _localCandidate;
	public ICECandidate getLocalCandidate()
	{
		return _localCandidate;
	}
	void setLocalCandidate(ICECandidate value)
	{
		_localCandidate = value;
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

	/**
	 * The array reference is stored and returned without a copy.
	 */
	private RTCPPacket[] _packets;
	public RTCPPacket[] getPackets()
	{
		return _packets;
	}
	void setPackets(RTCPPacket[] value)
	{
		_packets = value;
	}

	private TransportAddress _remoteAddress;
	public TransportAddress getRemoteAddress()
	{
		return _remoteAddress;
	}
	void setRemoteAddress(TransportAddress value)
	{
		_remoteAddress = value;
	}
}
