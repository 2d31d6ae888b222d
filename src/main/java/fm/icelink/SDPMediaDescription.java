/*
 * Groups one media section: the m= line, an optional c= line and the a= lines in the order they
 * were added; toString renders them in that order, each ending in CRLF. The attribute list is
 * guarded by its own lock, and getMediaAttributes returns a snapshot array, so toString iterates
 * over a copy.
 */
package fm.icelink;

import java.util.ArrayList;

/**
 * One media section: its m= line, an optional c= line and its a= lines.
 */
public class SDPMediaDescription
{
	private SDPRtpAvpMedia _media;
	private SDPConnectionData _connectionData;
	private ArrayList<SDPAttribute> _mediaAttributes = new ArrayList<SDPAttribute>();

	public SDPMediaDescription(SDPRtpAvpMedia media)
	{
		_media = media;
	}

	public SDPRtpAvpMedia getMedia()
	{
		return _media;
	}

	public SDPConnectionData getConnectionData()
	{
		return _connectionData;
	}
	public void setConnectionData(SDPConnectionData value)
	{
		_connectionData = value;
	}

	public SDPAttribute[] getMediaAttributes()
	{
		synchronized (_mediaAttributes)
		{
			return _mediaAttributes.toArray(new SDPAttribute[0]);
		}
	}

	public void addMediaAttribute(SDPAttribute attribute)
	{
		synchronized (_mediaAttributes)
		{
			_mediaAttributes.add(attribute);
		}
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(_media.toString()).append("\r\n");
		// The c= line is written only when one was set.
		if (_connectionData != null)
		{
			sb.append(_connectionData.toString()).append("\r\n");
		}
		for (SDPAttribute attribute : getMediaAttributes())
		{
			sb.append(attribute.toString()).append("\r\n");
		}
		return sb.toString();
	}
}
