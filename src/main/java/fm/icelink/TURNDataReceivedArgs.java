package fm.icelink;

/**
 * A datagram that arrived at an allocation's relayed socket from a peer.
 */
class TURNDataReceivedArgs
{
	private TURNUdpAllocation _allocation;

	private TransportAddress _remoteAddress;

	private byte[] _data;

	public TURNUdpAllocation getAllocation()
	{
		return _allocation;
	}

	public TransportAddress getRemoteAddress()
	{
		return _remoteAddress;
	}

	public byte[] getData()
	{
		return _data;
	}

	TURNDataReceivedArgs(TURNUdpAllocation allocation, TransportAddress remoteAddress, byte[] data)
	{
		_allocation = allocation;
		_remoteAddress = remoteAddress;
		_data = data;
	}
}
