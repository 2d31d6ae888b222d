package fm.icelink;

/**
 * MAPPED-ADDRESS: an address and port in the clear, as RFC 3489 servers send them.
 */
public class STUNMappedAddressAttribute extends STUNAttribute
{
	private String _ipAddress;
	private int _port;

	public STUNMappedAddressAttribute(String ipAddress, int port)
	{
		_ipAddress = TransportAddress.sanitizeIPAddress(ipAddress);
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
	byte[] getValueBytes()
	{
		return STUNAttribute.getAddressValueBytes(getIPAddress(), getPort());
	}

	@Override
	public String toString()
	{
		return fm.StringExtensions.format("{0}:{1}", getIPAddress(), fm.IntegerExtensions.toString(Integer.valueOf(getPort())));
	}

	/**
	 * Null for a value shorter than its family (1 IPv4, 2 IPv6) needs, or of another family.
	 */
	public static STUNMappedAddressAttribute fromValueBytes(byte[] valueBytes) throws Exception
	{
		int addressLength = (valueBytes.length < 2) ? 0 : (valueBytes[1] == 1) ? 4 : (valueBytes[1] == 2) ? 16 : 0;
		if (addressLength == 0 || valueBytes.length < 4 + addressLength)
		{
			return null;
		}
		return new STUNMappedAddressAttribute(LocalNetwork.getAddress(fm.BitAssistant.subArray(valueBytes, 4, addressLength)), fm.BitAssistant.toIntegerFromShortNetwork(valueBytes, 2));
	}
}
