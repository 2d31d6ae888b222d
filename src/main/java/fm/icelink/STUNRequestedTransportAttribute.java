package fm.icelink;

/**
 * REQUESTED-TRANSPORT: the IP protocol number of the relay asked for, then three reserved bytes.
 */
public class STUNRequestedTransportAttribute extends STUNAttribute
{
	private int _protocol;

	public STUNRequestedTransportAttribute(int protocol)
	{
		_protocol = protocol;
	}

	public int getProtocol()
	{
		return _protocol;
	}

	public static int getUdpProtocol()
	{
		return 17;
	}

	public static int getTcpProtocol()
	{
		return 6;
	}

	@Override
	byte[] getValueBytes()
	{
		return new byte[] { (byte)getProtocol(), 0, 0, 0 };
	}

	public static STUNRequestedTransportAttribute fromValueBytes(byte[] valueBytes)
	{
		return (valueBytes.length < 1) ? null : new STUNRequestedTransportAttribute(valueBytes[0] & 0xFF);
	}
}
