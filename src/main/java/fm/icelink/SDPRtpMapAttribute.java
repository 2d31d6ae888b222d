/*
 * Models an SDP rtpmap attribute: the constructor or parseParts fills four fields, and getValue
 * rebuilds the text "payload encoding/clock[/params]" from them on each call, leaving out empty or
 * null encoding parameters.
 */
package fm.icelink;

/**
 * a=rtpmap:payload-type encoding-name/clock-rate[/encoding-parameters] (RFC 4566).
 */
public class SDPRtpMapAttribute extends SDPAttribute
{
	private int _payloadType;
	private String _encodingName;
	private int _clockRate;
	private String _encodingParameters;

	/**
	 * encodingParameters (the channel count for audio) may be null.
	 */
	public SDPRtpMapAttribute(int payloadType, String encodingName, int clockRate, String encodingParameters)
	{
		super("rtpmap", null);
		_payloadType = payloadType;
		_encodingName = encodingName;
		_clockRate = clockRate;
		_encodingParameters = encodingParameters;
	}

	public int getPayloadType()
	{
		return _payloadType;
	}

	public String getEncodingName()
	{
		return _encodingName;
	}

	public int getClockRate()
	{
		return _clockRate;
	}

	public String getEncodingParameters()
	{
		return _encodingParameters;
	}

	/**
	 * Takes parts[0] as the payload type and parts[1] as slash-separated encoding text; e.g.
	 * {"111", "opus/48000/2"} gives 111, opus, 48000 and "2". Encoding text with a single piece
	 * throws, and a non-numeric payload type or clock rate throws from Integer.parseInt.
	 */
	static SDPRtpMapAttribute parseParts(String[] parts) throws Exception
	{
		String[] encoding = parts[1].split("/");
		if (encoding.length < 2)
		{
			throw new Exception("Invalid rtpmap attribute.");
		}
		return new SDPRtpMapAttribute(Integer.parseInt(parts[0]), encoding[0], Integer.parseInt(encoding[1]), (encoding.length > 2) ? encoding[2] : null);
	}

	@Override
	public String getValue()
	{
		String value = _payloadType + " " + _encodingName + "/" + _clockRate;
		return fm.StringExtensions.isNullOrEmpty(_encodingParameters) ? value : value + "/" + _encodingParameters;
	}
}
