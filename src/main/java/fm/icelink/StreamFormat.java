package fm.icelink;

/**
 * A media format of a stream, as an SDP rtpmap names it. A format built from a negotiation also
 * holds the payload type agreed for it.
 */
public class StreamFormat
{
	private int _payloadType = -1;
	private String _encodingName;
	private int _clockRate;
	private String _encodingParameters;

	/**
	 * encodingParameters is the rtpmap's third part (for audio, the channel count when above one),
	 * or null.
	 */
	public StreamFormat(String encodingName, int clockRate, String encodingParameters)
	{
		setEncodingName(encodingName);
		setClockRate(clockRate);
		setEncodingParameters(encodingParameters);
	}

	public int getPayloadType() { return _payloadType; }
	public void setPayloadType(int value) { _payloadType = value; }

	public String getEncodingName() { return _encodingName; }
	public void setEncodingName(String value) { _encodingName = value; }

	public int getClockRate() { return _clockRate; }
	public void setClockRate(int value) { _clockRate = value; }

	public String getEncodingParameters() { return _encodingParameters; }
	public void setEncodingParameters(String value) { _encodingParameters = value; }

	/**
	 * Encoding names match whatever their case; a missing encoding parameter matches "1", as an
	 * rtpmap leaves out a single channel.
	 */
	boolean isMatch(StreamFormat format)
	{
		return format != null
			&& (_encodingName == null ? format.getEncodingName() == null : _encodingName.equalsIgnoreCase(format.getEncodingName()))
			&& _clockRate == format.getClockRate()
			&& parameters(_encodingParameters).equals(parameters(format.getEncodingParameters()));
	}

	private static String parameters(String encodingParameters)
	{
		return (encodingParameters == null) ? "1" : encodingParameters;
	}

	/**
	 * The first of the negotiated formats that matches this one, or null.
	 */
	public StreamFormat getMatchingNegotiatedFormat(StreamFormat[] negotiatedFormats)
	{
		if (negotiatedFormats != null)
		{
			for (StreamFormat negotiatedFormat : negotiatedFormats)
			{
				if (isMatch(negotiatedFormat))
				{
					return negotiatedFormat;
				}
			}
		}
		return null;
	}
}
