package fm.icelink;

/**
 * EVEN-PORT: the relay port is to be even; with the R bit the next higher port is held as well.
 */
public class STUNEvenPortAttribute extends STUNAttribute
{
	boolean _reserveNextHigher;

	public STUNEvenPortAttribute(boolean reserveNextHigher)
	{
		_reserveNextHigher = reserveNextHigher;
	}

	@Override
	byte[] getValueBytes()
	{
		return new byte[] { (byte)(_reserveNextHigher ? 0x80 : 0) };
	}

	public static STUNEvenPortAttribute fromValueBytes(byte[] valueBytes)
	{
		return (valueBytes.length < 1) ? null : new STUNEvenPortAttribute((valueBytes[0] & 0x80) != 0);
	}
}
