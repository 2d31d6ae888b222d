package fm.icelink;

/**
 * A STUN attribute's value. STUNMessage writes the type, length and padding around it.
 */
public abstract class STUNAttribute
{
	abstract byte[] getValueBytes();

	/**
	 * The port is masked with the high 16 bits of the magic cookie (RFC 5389 section 15.2).
	 */
	static void xorPort(byte[] portBytes, byte[] transactionId)
	{
		portBytes[0] ^= (byte)(STUN.MagicCookie >>> 24);
		portBytes[1] ^= (byte)(STUN.MagicCookie >>> 16);
	}

	/**
	 * An IPv4 address is masked with the magic cookie, an IPv6 one with the cookie followed by the
	 * transaction id.
	 */
	static void xorIPAddress(byte[] addressBytes, byte[] transactionId)
	{
		for (int i = 0; i < addressBytes.length; i++)
		{
			addressBytes[i] ^= (i < 4) ? (byte)(STUN.MagicCookie >>> (24 - 8 * i)) : transactionId[i - 4];
		}
	}

	static String getBlankIPv4Address()
	{
		return "0.0.0.0";
	}

	static String getBlankIPv6Address()
	{
		return "::";
	}

	static byte[] getBlankIPv4AddressBytes()
	{
		return new byte[4];
	}

	static byte[] getBlankIPv6AddressBytes()
	{
		return new byte[16];
	}

	/**
	 * The value of an address attribute: a reserved byte, the family (1 IPv4, 2 IPv6), the port
	 * and the address.
	 */
	static byte[] getAddressValueBytes(String ipAddress, int port)
	{
		byte[] addressBytes;
		try
		{
			addressBytes = LocalNetwork.getAddressBytes(ipAddress);
		}
		catch (Exception ex)
		{
			addressBytes = getBlankIPv4AddressBytes();
		}
		java.nio.ByteBuffer value = java.nio.ByteBuffer.allocate(4 + addressBytes.length);
		value.put((byte)0).put((byte)((addressBytes.length == 4) ? 1 : 2)).putShort((short)port).put(addressBytes);
		return value.array();
	}
}
