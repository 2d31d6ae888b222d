/*
 * Pairs an IP address string with a port as a value whose equality and hash cover both fields, so
 * it can serve as a hash map key. It formats itself as address:port. Two static helpers work on
 * bare address strings: one tests for the wildcard address and one strips brackets and zone.
 */
package fm.icelink;

/**
 * An IP address and port.
 */
public class TransportAddress
{
	private String _ipAddress;
	private int _port;

	public TransportAddress(String ipAddress, int port)
	{
		_ipAddress = ipAddress;
		_port = port;
	}

	public String getIPAddress()
	{
		return _ipAddress;
	}

	public int getPort()
	{
		return _port;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Null or any other type fails the instanceof test, so it is unequal without a cast.
		if (!(obj instanceof TransportAddress))
		{
			return false;
		}
		TransportAddress address = (TransportAddress)obj;
		// Objects.equals lets two addresses with null IP strings compare equal.
		return java.util.Objects.equals(getIPAddress(), address.getIPAddress()) && getPort() == address.getPort();
	}

	@Override
	public int hashCode()
	{
		// Hashes the same two fields that equals compares, as hash maps need.
		return java.util.Objects.hash(getIPAddress(), getPort());
	}

	@Override
	public String toString()
	{
		String format = (LocalNetwork.getAddressType(getIPAddress()) == AddressType.IPv6) ? "[{0}]:{1}" : "{0}:{1}";
		return fm.StringExtensions.format(format, getIPAddress(), fm.IntegerExtensions.toString(Integer.valueOf(getPort())));
	}

	/**
	 * True for the wildcard address of either family.
	 */
	public static boolean isAny(String ipAddress)
	{
		try
		{
			// Throws for an unparsable string; the catch below turns that into false.
			byte[] addressBytes = LocalNetwork.getAddressBytes(ipAddress);
			for (byte b : addressBytes)
			{
				if (b != 0)
				{
					return false;
				}
			}
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * Drops the brackets around an IPv6 literal and its zone (the part after '%').
	 */
	public static String sanitizeIPAddress(String ipAddress)
	{
		if (ipAddress == null)
		{
			return null;
		}
		String sanitized = ipAddress.trim();
		// Brackets go only when both are present, so "[::1" is left as it is.
		if (sanitized.startsWith("[") && sanitized.endsWith("]"))
		{
			sanitized = sanitized.substring(1, sanitized.length() - 1);
		}
		int zone = sanitized.indexOf('%');
		// "[fe80::1%eth0]" loses its brackets above and then its zone here, giving "fe80::1".
		return (zone < 0) ? sanitized : sanitized.substring(0, zone);
	}
}
