/*
 * Holds a=ice-ufrag and generates random ICE strings: generate draws each character from a fixed
 * alphabet through LockedRandomizer, and SDPIcePasswordAttribute reuses it for passwords.
 */
package fm.icelink;

import fm.LockedRandomizer;

public class SDPIceUfragAttribute extends SDPAttribute
{
	/**
	 * 26 upper-case letters, 26 lower-case letters and 10 digits; the length, 62, bounds the
	 * random index.
	 */
	private static final String _iceChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private String _ufrag;

	public SDPIceUfragAttribute(String ufrag)
	{
		super("ice-ufrag", null);
		_ufrag = ufrag;
	}

	public String getUfrag()
	{
		return _ufrag;
	}

	@Override
	public String getValue()
	{
		return _ufrag;
	}

	/**
	 * Eight random ice-chars (RFC 5245 asks for at least four).
	 */
	public static String generateUfrag()
	{
		return generate(8);
	}

	static String generate(int length)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++)
		{
			sb.append(_iceChars.charAt(LockedRandomizer.next(_iceChars.length())));
		}
		return sb.toString();
	}
}
