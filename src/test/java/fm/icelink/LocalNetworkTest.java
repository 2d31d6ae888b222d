/*
 * Checks that the local-network helpers report the loopback address, that its subnet covers the
 * rest of its range and nothing else, and that address types and wildcard forms are judged from
 * the literal text alone.
 */
package fm.icelink;

import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

/**
 * Runs where loopback is the only network that is up.
 */
public class LocalNetworkTest
{
	@Test
	public void loopbackIsAReportedLocalAddressWithItsSubnet() throws Exception
	{
		assertTrue(Arrays.asList(LocalNetwork.getIPAddresses(false)).contains("127.0.0.1"));
		ICELocalAddress loopback = null;
		for (ICELocalAddress localAddress : LocalNetwork.getLocalAddresses(AddressType.IPv4))
		{
			if (localAddress.getIPAddress().equals("127.0.0.1"))
			{
				loopback = localAddress;
			}
		}
		// Another address in the loopback range counts as local. A private IPv4 address and the
		// IPv6 loopback do not.
		assertTrue(loopback.isLocalAddress("127.1.2.3"));
		assertFalse(loopback.isLocalAddress("10.0.0.1"));
		assertFalse(loopback.isLocalAddress("::1"));
	}

	@Test
	public void addressTypesComeFromLiteralsAlone()
	{
		assertEquals(AddressType.IPv4, LocalNetwork.getAddressType("192.168.0.1"));
		assertEquals(AddressType.IPv6, LocalNetwork.getAddressType("fe80::1"));
		// An octet above 255 and a plain host name both come back Unknown.
		assertEquals(AddressType.Unknown, LocalNetwork.getAddressType("256.1.1.1"));
		assertEquals(AddressType.Unknown, LocalNetwork.getAddressType("demo.icelink.fm"));
		assertTrue(TransportAddress.isAny("0.0.0.0"));
		assertTrue(TransportAddress.isAny("::"));
		assertFalse(TransportAddress.isAny("127.0.0.1"));
		assertEquals("::1", TransportAddress.sanitizeIPAddress("[::1]"));
	}
}
