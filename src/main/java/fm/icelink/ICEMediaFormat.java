package fm.icelink;

/**
 * One RTP payload format of a media stream, as an SDP rtpmap line gives it.
 */
class ICEMediaFormat
{
	private int _clockRate;
	public int getClockRate()
	{
		return _clockRate;
	}

	private String _encodingName;
	public String getEncodingName()
	{
		return _encodingName;
	}

	private String _encodingParameters;
	public String getEncodingParameters()
	{
		return _encodingParameters;
	}

	private int _rtpPayloadType;
	public int getRtpPayloadType()
	{
		return _rtpPayloadType;
	}

	public ICEMediaFormat(int rtpPayloadType, String encodingName, int clockRate, String encodingParameters)
	{
		_rtpPayloadType = rtpPayloadType;
		_encodingName = encodingName;
		_clockRate = clockRate;
		_encodingParameters = encodingParameters;
	}
}
