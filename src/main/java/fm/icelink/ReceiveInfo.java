package fm.icelink;

/**
 * Specifies the data indication a TURN allocation forwards to its client.
 */
public class ReceiveInfo
{
	private STUNDataIndication _indication;

	private TURNAllocation _allocation;

	/**
	 * Gets the allocation address.
	 */
	public TransportAddress getAllocationAddress()
	{
		return new TransportAddress(_allocation.getLocalIPAddress(), _allocation.getLocalPort());
	}

	public byte[] getData()
	{
		STUNDataAttribute data = _indication.getData();
		return (data == null) ? null : data.getData();
	}

	public void setData(byte[] value)
	{
		// Replaces the DATA attribute of the indication that is then sent to the client.
		_indication.setData(new STUNDataAttribute(value));
	}

	public TransportAddress getPeerAddress()
	{
		STUNXorPeerAddressAttribute xorPeerAddress = _indication.getXorPeerAddress();
		return (xorPeerAddress == null) ? null : new TransportAddress(xorPeerAddress.getIPAddress(), xorPeerAddress.getPort());
	}

	ReceiveInfo(STUNDataIndication indication, TURNAllocation allocation)
	{
		_indication = indication;
		_allocation = allocation;
	}
}
