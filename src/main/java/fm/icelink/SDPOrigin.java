/*
 * Models the o= line. The public constructor sets username "-", version 1 and a random session id
 * from LockedRandomizer, while parse overwrites these from the line's six tokens and keeps the
 * sixth as the address.
 */
package fm.icelink;

import fm.LockedRandomizer;

/**
 * o=username session-id session-version IN IP4|IP6 address (RFC 4566).
 */
public class SDPOrigin
{
	private String _username = "-";
	private long _sessionId;
	private long _sessionVersion;
	private String _unicastAddress;

	public SDPOrigin(String unicastAddress)
	{
		_unicastAddress = unicastAddress;
		_sessionId = LockedRandomizer.next(Integer.MAX_VALUE);
		_sessionVersion = 1;
	}

	static SDPOrigin parse(String value) throws Exception
	{
		String[] parts = value.trim().split(" +");
		if (parts.length != 6)
		{
			throw new Exception("Invalid origin.");
		}
		SDPOrigin origin = new SDPOrigin(parts[5]);
		origin._username = parts[0];
		origin._sessionId = Long.parseLong(parts[1]);
		origin._sessionVersion = Long.parseLong(parts[2]);
		return origin;
	}

	@Override
	public String toString()
	{
		// The network and address type are recomputed from the address, so the parsed "IN IP4" or
		// "IN IP6" tokens are not kept.
		return "o=" + _username + " " + _sessionId + " " + _sessionVersion + " " + SDPConnectionData.describe(_unicastAddress);
	}
}
