package fm.icelink;

/**
 * The 8-byte RESERVATION-TOKEN that names a port the server holds for a later allocation.
 */
public class STUNReservationTokenAttribute extends STUNAttribute
{
	private byte[] _token;

	public STUNReservationTokenAttribute(byte[] token)
	{
		_token = token;
	}

	public byte[] getToken()
	{
		return _token;
	}

	@Override
	byte[] getValueBytes()
	{
		return getToken();
	}
}
