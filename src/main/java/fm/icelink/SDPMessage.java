/*
 * Parses and renders session descriptions. parse walks the lines in order, uses the section most
 * recently opened by an m= line as the target for c= and a= lines, and hands each value to the
 * SDPOrigin, SDPRtpAvpMedia, SDPConnectionData or SDPAttribute parser. toString writes fixed v=0
 * and t=0 0 lines around the stored origin, name, connection data, session attributes and
 * sections, with CRLF endings.
 */
package fm.icelink;

import java.util.ArrayList;

/**
 * A session description (RFC 4566): version, origin, session name, optional connection data,
 * timing, session attributes and media sections. Lines of other kinds are skipped when parsing.
 */
public class SDPMessage
{
	private SDPOrigin _origin;
	private String _sessionName;
	private SDPConnectionData _connectionData;
	private ArrayList<SDPAttribute> _sessionAttributes = new ArrayList<SDPAttribute>();
	private ArrayList<SDPMediaDescription> _mediaDescriptions = new ArrayList<SDPMediaDescription>();

	public SDPMessage(SDPOrigin origin, String sessionName)
	{
		_origin = origin;
		_sessionName = sessionName;
	}

	public SDPAttribute[] getSessionAttributes()
	{
		return _sessionAttributes.toArray(new SDPAttribute[0]);
	}

	public SDPMediaDescription[] getMediaDescriptions()
	{
		return _mediaDescriptions.toArray(new SDPMediaDescription[0]);
	}

	public void addMediaDescription(SDPMediaDescription mediaDescription)
	{
		_mediaDescriptions.add(mediaDescription);
	}

	public static SDPMessage parse(String text) throws Exception
	{
		if (text == null)
		{
			throw new Exception("SDP message cannot be null.");
		}
		SDPMessage message = null;
		SDPMediaDescription mediaDescription = null;
		// Accepts CRLF or bare LF line endings; blank lines are skipped.
		for (String line : text.split("\r?\n"))
		{
			if (line.trim().length() == 0)
			{
				continue;
			}
			// Every non-blank line must be a type letter followed by "=", as in "a=rtcp-mux"; a
			// line such as "x" throws.
			if (line.length() < 2 || line.charAt(1) != '=')
			{
				throw new Exception("Invalid SDP line: " + line);
			}
			char type = line.charAt(0);
			String value = line.substring(2);
			if (type == 'v')
			{
				if (!value.trim().equals("0"))
				{
					throw new Exception("Unsupported SDP version.");
				}
			}
			else if (type == 'o')
			{
				// The origin line creates the message; any line other than v= that comes before it
				// throws.
				message = new SDPMessage(SDPOrigin.parse(value), null);
			}
			else if (message == null)
			{
				throw new Exception("SDP message must begin with version and origin.");
			}
			else if (type == 's')
			{
				message._sessionName = value;
			}
			else if (type == 'm')
			{
				mediaDescription = new SDPMediaDescription(SDPRtpAvpMedia.parse(value));
				message.addMediaDescription(mediaDescription);
			}
			else if (type == 'c')
			{
				// A c= line before the first m= line belongs to the session; after it, the line
				// belongs to the most recently opened media section.
				if (mediaDescription == null)
				{
					message._connectionData = SDPConnectionData.parse(value);
				}
				else
				{
					mediaDescription.setConnectionData(SDPConnectionData.parse(value));
				}
			}
			else if (type == 'a')
			{
				if (mediaDescription == null)
				{
					message._sessionAttributes.add(SDPAttribute.parse(value));
				}
				else
				{
					mediaDescription.addMediaAttribute(SDPAttribute.parse(value));
				}
			}
		}
		// Input with no o= line, including input made only of blank lines, is rejected here.
		if (message == null)
		{
			throw new Exception("SDP message has no origin.");
		}
		return message;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("v=0\r\n");
		sb.append(_origin.toString()).append("\r\n");
		sb.append("s=").append(_sessionName).append("\r\n");
		if (_connectionData != null)
		{
			sb.append(_connectionData.toString()).append("\r\n");
		}
		// Timing is always written as "t=0 0"; parse has no branch for t= lines, so their values
		// are not kept.
		sb.append("t=0 0\r\n");
		for (SDPAttribute attribute : _sessionAttributes)
		{
			sb.append(attribute.toString()).append("\r\n");
		}
		for (SDPMediaDescription mediaDescription : _mediaDescriptions)
		{
			sb.append(mediaDescription.toString());
		}
		return sb.toString();
	}
}
