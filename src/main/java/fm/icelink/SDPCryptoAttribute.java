package fm.icelink;

import java.util.Base64;

/**
 * a=crypto (RFC 4568): tag, crypto suite and one inline key parameter carrying the master key
 * followed by the master salt, base64-encoded. Lifetime, MKI and session parameters are not used.
 */
public class SDPCryptoAttribute extends SDPAttribute
{
	private int _tag;
	private String _cryptoSuite;
	private byte[] _key;
	private byte[] _salt;

	public SDPCryptoAttribute(int tag, String cryptoSuite)
	{
		super("crypto", null);
		_tag = tag;
		_cryptoSuite = cryptoSuite;
	}

	public int getTag()
	{
		return _tag;
	}
	public void setTag(int value)
	{
		_tag = value;
	}

	public String getCryptoSuite()
	{
		return _cryptoSuite;
	}

	public byte[] getKey()
	{
		return _key;
	}

	public byte[] getSalt()
	{
		return _salt;
	}

	public SDPCryptoAttribute setKeySalt(byte[] key, byte[] salt)
	{
		_key = key;
		_salt = salt;
		return this;
	}

	static SDPCryptoAttribute parseParts(String[] parts) throws Exception
	{
		if (parts.length < 3 || !parts[2].startsWith("inline:"))
		{
			throw new Exception("Invalid crypto attribute.");
		}
		String keySalt = parts[2].substring(7);
		int bar = keySalt.indexOf('|');
		if (bar >= 0)
		{
			keySalt = keySalt.substring(0, bar);
		}
		byte[] bytes = Base64.getDecoder().decode(keySalt);
		// Every suite here has a 128-bit master key; the rest is the (112-bit) salt.
		if (bytes.length <= 16)
		{
			throw new Exception("Invalid crypto attribute key.");
		}
		byte[] key = new byte[16];
		byte[] salt = new byte[bytes.length - 16];
		System.arraycopy(bytes, 0, key, 0, 16);
		System.arraycopy(bytes, 16, salt, 0, salt.length);
		return new SDPCryptoAttribute(Integer.parseInt(parts[0]), parts[1]).setKeySalt(key, salt);
	}

	@Override
	public String getValue()
	{
		byte[] keySalt = new byte[_key.length + _salt.length];
		System.arraycopy(_key, 0, keySalt, 0, _key.length);
		System.arraycopy(_salt, 0, keySalt, _key.length, _salt.length);
		return _tag + " " + _cryptoSuite + " inline:" + Base64.getEncoder().encodeToString(keySalt);
	}
}
