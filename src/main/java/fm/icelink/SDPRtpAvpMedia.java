/*
 * Models an m= line whose formats are integer payload types: parse reads the media type, port,
 * protocol and any number of formats, and toString writes them back separated by spaces.
 * fromRtpMode and toRtpMode map between RtpMode and the protocol token by looking only at a
 * trailing F.
 */
package fm.icelink;

/**
 * m=media port protocol formats (RFC 4566) for the RTP/AVP family: the formats are RTP payload
 * types.
 */
public class SDPRtpAvpMedia
{
	private String _mediaType;
	private int _transportPort;
	private String _transportProtocol;
	private int[] _formats;

	public SDPRtpAvpMedia(String mediaType, int transportPort, String transportProtocol, int[] formats)
	{
		_mediaType = mediaType;
		_transportPort = transportPort;
		_transportProtocol = transportProtocol;
		_formats = formats;
	}

	public String getMediaType()
	{
		return _mediaType;
	}

	public int getTransportPort()
	{
		return _transportPort;
	}
	public void setTransportPort(int value)
	{
		_transportPort = value;
	}

	public String getTransportProtocol()
	{
		return _transportProtocol;
	}

	/**
	 * RTP/AVP or RTP/AVPF (RFC 4585), with the S of RTP/SAVP(F) (RFC 3711) when encrypted.
	 */
	public static String fromRtpMode(RtpMode rtpMode, boolean encrypted)
	{
		// For example, Avpf with encryption gives "RTP/SAVPF", and Avp without it gives "RTP/AVP".
		return (encrypted ? "RTP/SAVP" : "RTP/AVP") + ((rtpMode == RtpMode.Avpf) ? "F" : "");
	}

	public static RtpMode toRtpMode(String transportProtocol)
	{
		// Any protocol ending in F, including "UDP/TLS/RTP/SAVPF", counts as AVPF; null gives Avp.
		return (transportProtocol != null && transportProtocol.endsWith("F")) ? RtpMode.Avpf : RtpMode.Avp;
	}

	static SDPRtpAvpMedia parse(String value) throws Exception
	{
		String[] parts = value.trim().split(" +");
		if (parts.length < 3)
		{
			throw new Exception("Invalid media line.");
		}
		// A port written as "port/count" keeps only the port, so "5000/2" gives 5000 and the count
		// is lost when rendering.
		int slash = parts[1].indexOf('/');
		int[] formats = new int[parts.length - 3];
		for (int i = 0; i < formats.length; i++)
		{
			formats[i] = Integer.parseInt(parts[i + 3]);
		}
		return new SDPRtpAvpMedia(parts[0], Integer.parseInt((slash < 0) ? parts[1] : parts[1].substring(0, slash)), parts[2], formats);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("m=");
		sb.append(_mediaType).append(' ').append(_transportPort).append(' ').append(_transportProtocol);
		for (int format : _formats)
		{
			sb.append(' ').append(format);
		}
		return sb.toString();
	}
}
