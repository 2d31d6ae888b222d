/*
 * Encodes and decodes a STUN XOR-PEER-ADDRESS value, which holds an IP address and port combined
 * with the transaction id of its message. getValueBytes builds the wire value from the stored
 * address, port and transaction id. The static fromValueBytes reverses it and fills a new instance
 * through the private constructor and setters. Both directions make the same STUNAttribute xorPort
 * and xorIPAddress calls, so an instance must hold the transaction id of the message it belongs
 * to.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.IntegerExtensions;

class STUNXorPeerAddressAttribute extends STUNAttribute
{
	private String _ipAddress;

		public String getIPAddress()
		{
			return _ipAddress;
		}

		public void setIPAddress(String value)
		{
			_ipAddress = value;
		}

	private int _port;

		public int getPort()
		{
			return _port;
		}

		public void setPort(int value)
		{
			_port = value;
		}

	private byte[] _transactionId;

		public byte[] getTransactionId()
		{
			return _transactionId;
		}

		/**
		 * Only the constructor and fromValueBytes set this, so the id used for encoding is the one
		 * the attribute was created or parsed with.
		 */
		private void setTransactionId(byte[] value)
		{
			_transactionId = value;
		}

	private STUNXorPeerAddressAttribute()
	{
	}

	public STUNXorPeerAddressAttribute(String ipAddress, int port, byte[] transactionId)
	{
		setIPAddress(TransportAddress.sanitizeIPAddress(ipAddress));
		setPort(port);
		setTransactionId(transactionId);
	}

	@Override
	byte[] getValueBytes()
	{
		ByteCollection bytes = new ByteCollection();
		// The first byte is always zero and the second is the family, so an IPv4 value is 1 + 1 +
		// 2 + 4 = 8 bytes and an IPv6 value is 20 bytes.
		bytes.add(0);

		// address family: 1 = IPv4, 2 = IPv6
		AddressType addressType = LocalNetwork.getAddressType(getIPAddress());
		if (addressType == AddressType.IPv4)
		{
			bytes.add(1);
		}
		else if (addressType == AddressType.IPv6)
		{
			bytes.add(2);
		}

		byte[] portBytes = BitAssistant.getShortBytesFromIntegerNetwork(getPort());
		STUNAttribute.xorPort(portBytes, getTransactionId());
		bytes.addRange(portBytes);

		byte[] addressBytes;
		// If the address cannot be turned into bytes, a blank address is encoded instead of
		// failing: the IPv4 blank for IPv4, otherwise the IPv6 blank.
		try
		{
			addressBytes = LocalNetwork.getAddressBytes(getIPAddress());
		}
		catch (Exception ex)
		{
			if (addressType == AddressType.IPv4)
			{
				addressBytes = STUNAttribute.getBlankIPv4AddressBytes();
			}
			else
			{
				addressBytes = STUNAttribute.getBlankIPv6AddressBytes();
			}
		}

		STUNAttribute.xorIPAddress(addressBytes, getTransactionId());
		bytes.addRange(addressBytes);

		return bytes.toArray();
	}

	@Override
	public String toString()
	{
		return fm.StringExtensions.format("XOR-PEER-ADDRESS {0}:{1}", getIPAddress(), IntegerExtensions.toString(Integer.valueOf(getPort())));
	}

	public static STUNXorPeerAddressAttribute fromValueBytes(byte[] valueBytes, byte[] transactionId)
	{
		STUNXorPeerAddressAttribute xorPeerAddressAttribute = null;

		if (valueBytes == null || valueBytes.length < 2)
		{
			return null;
		}

		AddressType addressType = AddressType.Unknown;
		if (valueBytes[1] == 1)
		{
			addressType = AddressType.IPv4;
		}
		else if (valueBytes[1] == 2)
		{
			addressType = AddressType.IPv6;
		}

		// The value needs 4 header bytes plus the address, so at least 8 bytes for IPv4 and 20 for
		// IPv6; an unknown family or a shorter value returns null.
		int expectedAddressBytesLength = (addressType == AddressType.IPv4) ? 4 : 16;
		if (addressType != AddressType.Unknown && valueBytes.length >= 4 + expectedAddressBytesLength)
		{
			byte[] portBytes = BitAssistant.subArray(valueBytes, 2, 2);
			STUNAttribute.xorPort(portBytes, transactionId);
			int port = BitAssistant.toIntegerFromShortNetwork(portBytes, 0);

			int addressBytesLength = (addressType == AddressType.IPv4) ? 4 : 16;
			byte[] addressBytes = BitAssistant.subArray(valueBytes, 4, addressBytesLength);
			STUNAttribute.xorIPAddress(addressBytes, transactionId);

			String ipAddress = fm.StringExtensions.empty;
			// A decoded address that cannot be turned into text becomes the blank address of its
			// family, and the attribute is still returned.
			try
			{
				ipAddress = TransportAddress.sanitizeIPAddress(LocalNetwork.getAddress(addressBytes));
			}
			catch (Exception ex)
			{
				if (addressType == AddressType.IPv4)
				{
					ipAddress = STUNAttribute.getBlankIPv4Address();
				}
				else
				{
					ipAddress = STUNAttribute.getBlankIPv6Address();
				}
			}

			xorPeerAddressAttribute = new STUNXorPeerAddressAttribute();
			xorPeerAddressAttribute.setTransactionId(transactionId);
			xorPeerAddressAttribute.setPort(port);
			xorPeerAddressAttribute.setIPAddress(ipAddress);
		}

		return xorPeerAddressAttribute;
	}
}
