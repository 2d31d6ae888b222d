package fm.icelink;

/**
 * a=rtcp (RFC 3605): the RTCP port, with its address when one is known.
 */
public class SDPRtcpAttribute extends SDPAttribute
{
	private int _port;
	private String _connectionAddress;

	public SDPRtcpAttribute(int port, String connectionAddress)
	{
		super("rtcp", null);
		update(port, connectionAddress);
	}

	public void update(int port, String connectionAddress)
	{
		_port = port;
		_connectionAddress = connectionAddress;
	}

	@Override
	public String getValue()
	{
		if (_connectionAddress == null)
		{
			return Integer.toString(_port);
		}
		return _port + " " + SDPConnectionData.describe(_connectionAddress);
	}
}
