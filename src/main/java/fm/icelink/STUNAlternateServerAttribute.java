/*
 * Encodes ALTERNATE-SERVER exactly as MAPPED-ADDRESS: fromValueBytes decodes through the parent
 * parser and rewraps its address and port in this type, returning null when the parent rejects the
 * value.
 */
package fm.icelink;

/**
 * ALTERNATE-SERVER of a 300 (Try Alternate) response, encoded as MAPPED-ADDRESS is.
 */
public class STUNAlternateServerAttribute extends STUNMappedAddressAttribute
{
	public STUNAlternateServerAttribute(String ipAddress, int port)
	{
		super(ipAddress, port);
	}

	public static STUNAlternateServerAttribute fromValueBytes(byte[] valueBytes) throws Exception
	{
		STUNMappedAddressAttribute address = STUNMappedAddressAttribute.fromValueBytes(valueBytes);
		return (address == null) ? null : new STUNAlternateServerAttribute(address.getIPAddress(), address.getPort());
	}
}
