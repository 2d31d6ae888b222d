/*
 * Holds the USERNAME text, writing it out as UTF-8 bytes and reading it back from UTF-8 bytes in
 * the same way.
 */
package fm.icelink;

import java.nio.charset.StandardCharsets;

/**
 * The USERNAME value, UTF-8 text.
 */
public class STUNUsernameAttribute extends STUNAttribute
{
	private String _value;

	public STUNUsernameAttribute(String value)
	{
		_value = value;
	}

	public String getValue()
	{
		return _value;
	}

	@Override
	byte[] getValueBytes()
	{
		return getValue().getBytes(StandardCharsets.UTF_8);
	}

	public static STUNUsernameAttribute fromValueBytes(byte[] valueBytes)
	{
		// Malformed UTF-8 bytes decode to replacement characters instead of throwing.
		return new STUNUsernameAttribute(new String(valueBytes, StandardCharsets.UTF_8));
	}
}
