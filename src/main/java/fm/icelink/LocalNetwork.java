package fm.icelink;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The addresses of this machine's network interfaces, and conversions of IP address literals.
 * Every interface that is up counts, loopback included (last), so a machine whose only network
 * is loopback still has an address to bind.
 */
public class LocalNetwork
{
	private static final String _ipv4Pattern = "((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)";

	/**
	 * The type of an IP address literal; host names and anything else are Unknown.
	 */
	public static AddressType getAddressType(String ipAddress)
	{
		if (ipAddress == null)
		{
			return AddressType.Unknown;
		}
		if (ipAddress.matches(_ipv4Pattern))
		{
			return AddressType.IPv4;
		}
		if (ipAddress.indexOf(':') >= 0)
		{
			// A literal with ':' is parsed as IPv6 and never looked up; an IPv4-mapped one comes
			// back as IPv4.
			try
			{
				return (InetAddress.getByName(ipAddress) instanceof Inet6Address) ? AddressType.IPv6 : AddressType.IPv4;
			}
			catch (Exception ex)
			{
			}
		}
		return AddressType.Unknown;
	}

	public static byte[] getAddressBytes(String ipAddress) throws Exception
	{
		if (getAddressType(ipAddress) == AddressType.Unknown)
		{
			throw new Exception(fm.StringExtensions.format("{0} is not an IP address.", ipAddress));
		}
		return InetAddress.getByName(ipAddress).getAddress();
	}

	public static String getAddress(byte[] addressBytes) throws Exception
	{
		return InetAddress.getByAddress(addressBytes).getHostAddress();
	}

	public static String[] getIPAddresses(boolean ipv6) throws Exception
	{
		ICELocalAddress[] localAddresses = getLocalAddresses(ipv6 ? AddressType.IPv6 : AddressType.IPv4);
		String[] ipAddresses = new String[localAddresses.length];
		for (int i = 0; i < localAddresses.length; i++)
		{
			ipAddresses[i] = localAddresses[i].getIPAddress();
		}
		return ipAddresses;
	}

	public static ICELocalAddress[] getLocalAddresses(AddressType addressType) throws Exception
	{
		ArrayList<ICELocalAddress> localAddresses = new ArrayList<ICELocalAddress>();
		ArrayList<ICELocalAddress> loopbackAddresses = new ArrayList<ICELocalAddress>();
		for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
		{
			if (networkInterface.isUp())
			{
				for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses())
				{
					String ipAddress = interfaceAddress.getAddress().getHostAddress();
					if (getAddressType(ipAddress) == addressType)
					{
						byte[] mask = new byte[interfaceAddress.getAddress().getAddress().length];
						for (int bit = 0; bit < interfaceAddress.getNetworkPrefixLength() && bit < mask.length * 8; bit++)
						{
							mask[bit / 8] |= (byte)(0x80 >> (bit % 8));
						}
						ICELocalAddress localAddress = new ICELocalAddress(ipAddress, getAddress(mask), getAdapterSpeed(networkInterface));
						(interfaceAddress.getAddress().isLoopbackAddress() ? loopbackAddresses : localAddresses).add(localAddress);
					}
				}
			}
		}
		localAddresses.addAll(loopbackAddresses);
		return localAddresses.toArray(new ICELocalAddress[0]);
	}

	/**
	 * In bits per second, from the link speed Linux gives in Mb/s; 0 where there is none
	 * (loopback, virtual interfaces).
	 */
	private static long getAdapterSpeed(NetworkInterface networkInterface)
	{
		try
		{
			byte[] speed = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("/sys/class/net", networkInterface.getName(), "speed"));
			return Math.max(0, Long.parseLong(new String(speed, "US-ASCII").trim()) * 1000000L);
		}
		catch (Exception ex)
		{
			return 0;
		}
	}
}
