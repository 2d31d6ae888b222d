/*
 * Holds a STUN error code and reason and converts them to and from the ERROR-CODE value bytes that
 * STUNMessage writes and parses.
 */
package fm.icelink;

import java.nio.charset.StandardCharsets;

/**
 * ERROR-CODE: two reserved bytes, the hundreds of the code, the rest of it, then the reason.
 */
public class STUNErrorCodeAttribute extends STUNAttribute
{
	private int _code;
	private String _reason;

	public STUNErrorCodeAttribute(int code, String reason)
	{
		_code = code;
		_reason = reason;
	}

	public int getCode()
	{
		return _code;
	}

	public String getReason()
	{
		return _reason;
	}

	@Override
	byte[] getValueBytes()
	{
		byte[] reason = (getReason() == null) ? new byte[0] : getReason().getBytes(StandardCharsets.UTF_8);
		// Code 438 becomes class byte 4 and number byte 38; a null reason writes no text.
		return java.nio.ByteBuffer.allocate(4 + reason.length).put(new byte[] { 0, 0, (byte)(getCode() / 100), (byte)(getCode() % 100) }).put(reason).array();
	}

	public static STUNErrorCodeAttribute fromValueBytes(byte[] valueBytes)
	{
		if (valueBytes.length < 4)
		{
			return null;
		}
		// Only the low three class bits count and the number byte is read unsigned, so 0,0,4,38
		// reads as 438; a value with no reason text yields an empty string, not null.
		return new STUNErrorCodeAttribute((valueBytes[2] & 0x07) * 100 + (valueBytes[3] & 0xFF), new String(valueBytes, 4, valueBytes.length - 4, StandardCharsets.UTF_8));
	}
}
