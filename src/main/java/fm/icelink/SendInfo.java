/*
 * Exposes the parts of a STUN indication to be sent through a TURN allocation. The peer address
 * and data are read from the indication's XOR-PEER-ADDRESS and DATA attributes on each call, and
 * the allocation address comes from the optional allocation.
 */
package fm.icelink;

/**
 * Specifies the indication to send through a TURN allocation.
 */
public class SendInfo
{
	private TURNAllocation _allocation;

		private TURNAllocation getAllocation()
		{
			return _allocation;
		}

		private void setAllocation(TURNAllocation value)
		{
			_allocation = value;
		}

	/**
	 * Gets the allocation address.
	 */
	public TransportAddress getAllocationAddress()
	{
		// Null when the one-argument constructor was used, because no allocation is held then.
		return (getAllocation() == null) ? null : new TransportAddress(
			getAllocation().getLocalIPAddress(),
			getAllocation().getLocalPort());
	}

	/**
	 * Gets the data.
	 */
	public byte[] getData()
	{
		STUNDataAttribute data = getIndication().getData();
		return (data == null) ? null : data.getData();
	}

	public void setData(byte[] value)
	{
		// Writes through to the indication itself rather than to a copy kept here.
		getIndication().setData(new STUNDataAttribute(value));
	}

	private STUNMessage _indication;

		private STUNMessage getIndication()
		{
			return _indication;
		}

		private void setIndication(STUNMessage value)
		{
			_indication = value;
		}

	/**
	 * Gets the peer address.
	 */
	public TransportAddress getPeerAddress()
	{
		STUNXorPeerAddressAttribute xorPeerAddress = getIndication().getXorPeerAddress();
		return (xorPeerAddress == null) ? null : new TransportAddress(
			xorPeerAddress.getIPAddress(),
			xorPeerAddress.getPort());
	}

	SendInfo(STUNMessage indication)
	{
		this(indication, null);
	}

	SendInfo(STUNMessage indication, TURNAllocation allocation)
	{
		setIndication(indication);
		setAllocation(allocation);
	}
}
