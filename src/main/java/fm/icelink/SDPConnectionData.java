/*
 * Represents a c= line: parse requires three tokens but keeps only the third, the address, and
 * toString rebuilds the network and address type from that address through describe.
 */
package fm.icelink;

/**
 * c=IN IP4|IP6 address (RFC 4566).
 */
public class SDPConnectionData
{
	private String _connectionAddress;

	public SDPConnectionData(String connectionAddress)
	{
		_connectionAddress = connectionAddress;
	}

	public void update(String connectionAddress)
	{
		_connectionAddress = connectionAddress;
	}

	/**
	 * "IN IP4 address", or IP6 for an address with a colon.
	 */
	static String describe(String address)
	{
		return ((address.indexOf(':') >= 0) ? "IN IP6 " : "IN IP4 ") + address;
	}

	static SDPConnectionData parse(String value) throws Exception
	{
		String[] parts = value.trim().split(" +");
		if (parts.length != 3)
		{
			throw new Exception("Invalid connection data.");
		}
		return new SDPConnectionData(parts[2]);
	}

	@Override
	public String toString()
	{
		return "c=" + describe(_connectionAddress);
	}
}
