/*
 * Gives the XOR-mapped address its own type and label, and reuses the masking and parsing of
 * STUNXorPeerAddressAttribute.
 */
package fm.icelink;

/**
 * XOR-MAPPED-ADDRESS, masked as XOR-PEER-ADDRESS is.
 */
public class STUNXorMappedAddressAttribute extends STUNXorPeerAddressAttribute
{
	public STUNXorMappedAddressAttribute(String ipAddress, int port, byte[] transactionId)
	{
		super(ipAddress, port, transactionId);
	}

	@Override
	public String toString()
	{
		return fm.StringExtensions.format("XOR-MAPPED-ADDRESS {0}:{1}", getIPAddress(), fm.IntegerExtensions.toString(Integer.valueOf(getPort())));
	}

	public static STUNXorMappedAddressAttribute fromValueBytes(byte[] valueBytes, byte[] transactionId)
	{
		// The peer-address parser does the unmasking; when it returns null this returns null, and
		// otherwise its IP and port are copied into the mapped type.
		STUNXorPeerAddressAttribute address = STUNXorPeerAddressAttribute.fromValueBytes(valueBytes, transactionId);
		return (address == null) ? null : new STUNXorMappedAddressAttribute(address.getIPAddress(), address.getPort(), transactionId);
	}
}
