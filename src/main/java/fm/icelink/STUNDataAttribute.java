package fm.icelink;

/**
 * The DATA of a send or data indication: the payload relayed to or from the peer.
 */
public class STUNDataAttribute extends STUNAttribute
{
	private byte[] _data;

	public STUNDataAttribute(byte[] data)
	{
		_data = data;
	}

	public byte[] getData()
	{
		return _data;
	}

	@Override
	byte[] getValueBytes()
	{
		return getData();
	}
}
