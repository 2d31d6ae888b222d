/*
 * Bundles one RTP packet with its media format, media stream, local candidate and remote address
 * so they can be passed on as one object; each stays null until its package-private setter runs.
 */
package fm.icelink;

/**
 * An RTP packet held back until processing has concluded.
 */
class ICEPeerRTPPacketArgs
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

	/**
	 * ICEMediaFormat supplies the payload type, encoding name, clock rate and encoding parameters.
	 */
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
