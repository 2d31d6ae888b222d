/*
 * Holds one local interface address and tests whether another address shares its subnet by masking
 * both with the stored mask.
 */
package fm.icelink;

/**
 * A local IP address with its subnet mask and the speed (bits per second) of its adapter.
 */
public class ICELocalAddress
{
	private String _ipAddress;
	private String _subnetMask;
	private long _adapterSpeed;

	public ICELocalAddress(String ipAddress, String subnetMask, long adapterSpeed)
	{
		_ipAddress = ipAddress;
		_subnetMask = subnetMask;
		_adapterSpeed = adapterSpeed;
	}

	public String getIPAddress()
	{
		return _ipAddress;
	}

	public String getSubnetMask()
	{
		return _subnetMask;
	}

	public long getAdapterSpeed()
	{
		return _adapterSpeed;
	}

	/**
	 * True when ipAddress lies in this address's subnet.
	 */
	public boolean isLocalAddress(String ipAddress)
	{
		try
		{
			byte[] localBytes = LocalNetwork.getAddressBytes(getIPAddress());
			byte[] maskBytes = LocalNetwork.getAddressBytes(getSubnetMask());
			byte[] otherBytes = LocalNetwork.getAddressBytes(ipAddress);
			// Unequal array lengths, such as 4 bytes against 16, count as another network rather
			// than being compared.
			if (otherBytes.length != localBytes.length || maskBytes.length != localBytes.length)
			{
				return false;
			}
			for (int i = 0; i < localBytes.length; i++)
			{
				if ((localBytes[i] & maskBytes[i]) != (otherBytes[i] & maskBytes[i]))
				{
					return false;
				}
			}
			return true;
		}
		catch (Exception ex)
		{
			// Any exception while parsing, such as one from getAddressBytes, returns false instead
			// of propagating.
			return false;
		}
	}

	@Override
	public String toString()
	{
		return fm.StringExtensions.format("{0} ({1})", getIPAddress(), getSubnetMask());
	}
}
