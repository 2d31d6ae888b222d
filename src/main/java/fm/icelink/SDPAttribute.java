package fm.icelink;

/**
 * An a= line (RFC 4566). Attributes the library reads have their own classes; any other is kept by
 * name and value so that it renders back as it came.
 */
public class SDPAttribute
{
	private String _name;
	private String _value;

	SDPAttribute(String name, String value)
	{
		_name = name;
		_value = value;
	}

	public String getName()
	{
		return _name;
	}

	/**
	 * The text after the colon, or null for a flag attribute.
	 */
	public String getValue()
	{
		return _value;
	}

	/**
	 * Reads "a=name:value", "name:value" or a flag "name".
	 */
	public static SDPAttribute parse(String text) throws Exception
	{
		text = text.trim();
		if (text.startsWith("a="))
		{
			text = text.substring(2);
		}
		int colon = text.indexOf(':');
		String name = (colon < 0) ? text : text.substring(0, colon);
		String value = (colon < 0) ? null : text.substring(colon + 1);
		if (value == null)
		{
			if (name.equals("rtcp-mux"))
			{
				return new SDPRtcpMuxAttribute();
			}
			if (name.equals("sendrecv"))
			{
				return new SDPSendReceiveAttribute();
			}
			if (name.equals("sendonly"))
			{
				return new SDPSendOnlyAttribute();
			}
			if (name.equals("recvonly"))
			{
				return new SDPReceiveOnlyAttribute();
			}
			if (name.equals("inactive"))
			{
				return new SDPInactiveAttribute();
			}
		}
		else
		{
			String[] parts = value.trim().split(" +");
			if (name.equals("candidate"))
			{
				return SDPCandidateAttribute.parseParts(parts);
			}
			if (name.equals("crypto"))
			{
				return SDPCryptoAttribute.parseParts(parts);
			}
			if (name.equals("fingerprint") && parts.length == 2)
			{
				return new SDPFingerprintAttribute(parts[0], parts[1]);
			}
			if (name.equals("ice-ufrag"))
			{
				return new SDPIceUfragAttribute(value.trim());
			}
			if (name.equals("ice-pwd"))
			{
				return new SDPIcePasswordAttribute(value.trim());
			}
			if (name.equals("setup"))
			{
				return new SDPSetupAttribute(value.trim());
			}
			if (name.equals("rtcp"))
			{
				return new SDPRtcpAttribute(Integer.parseInt(parts[0]), (parts.length >= 4) ? parts[3] : null);
			}
			if (name.equals("rtpmap"))
			{
				return SDPRtpMapAttribute.parseParts(parts);
			}
		}
		return new SDPAttribute(name, value);
	}

	@Override
	public String toString()
	{
		String value = getValue();
		return (value == null) ? "a=" + getName() : "a=" + getName() + ":" + value;
	}
}
