/*
 * Checks SRTP and SRTCP protection by the Encryptor: fixed key-derivation and keystream vectors, a
 * whole protected packet, and the round trip between two encryptors whose key pairs are swapped.
 * The round trip covers out-of-order packets across the sequence-number wrap, replays, tampered
 * bytes, and RTP and RTCP data sent to the wrong decrypt method. The modes decide the length of
 * the authentication tag and whether the payload is encrypted, and the Null mode passes packets
 * through unchanged.
 */
package fm.icelink;

import static org.junit.Assert.*;

import org.junit.Test;

public class EncryptorTest
{
	private static byte[] hex(String hex)
	{
		// Two hex digits make one byte, so "0A1B" gives {10, 27}; an odd final digit is ignored.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
		{
			bytes[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	private static final byte[] _masterKey = hex("E1D1A04BBDFB00F95C07463AF37BB78B");
	private static final byte[] _masterSalt = hex("0EC675AD498AFEEBB6960B3AABE6");
	private static final byte[] _otherKey = hex("000102030405060708090A0B0C0D0E0F");
	private static final byte[] _otherSalt = hex("101112131415161718191A1B1C1D");

	private static RTPPacket packet(int sequenceNumber)
	{
		// A 12-byte RTP header plus this 4-byte payload gives the 16 bytes that the length checks
		// below add the tag to.
		RTPPacket packet = new RTPPacket(new byte[] { 5, 6, 7, 8 });
		packet.setPayloadType((byte)96);
		packet.setSequenceNumber(sequenceNumber);
		packet.setSynchronizationSource(1234);
		return packet;
	}

	private static void assertRefused(Encryptor encryptor, byte[] data)
	{
		try
		{
			// The data is sent to the decrypt method its type calls for. The test fails unless
			// that call throws; a null return counts as not refused.
			if (RTCPPacket.isRTCP(data, data.length))
			{
				encryptor.decryptRTCP(data);
			}
			else
			{
				encryptor.decryptRTP(data);
			}
			fail();
		}
		catch (Exception expected)
		{
		}
	}

	@Test
	public void rfc3711KeyDerivationAndKeystreamVectors() throws Exception
	{
		// RFC 3711 appendix B.3
		assertArrayEquals(hex("C68F6A88ABBDE30D49907B1B13300BA6"), Encryptor.deriveKey(_masterKey, _masterSalt, 0, 16));
		assertArrayEquals(hex("30B2A1B3BB5D65E6AEDD841258F6"), Encryptor.deriveKey(_masterKey, _masterSalt, 2, 14));
		assertArrayEquals(hex("CEE518CD1F5209C74600F8D3EB46D8F445A83CD5"), Encryptor.deriveKey(_masterKey, _masterSalt, 1, 20));
		// RFC 3711 appendix B.2: the first three keystream blocks
		byte[] keystream = new byte[48];
		Encryptor.transform(hex("2B7E151628AED2A6ABF7158809CF4F3C"), hex("F0F1F2F3F4F5F6F7F8F9FAFBFCFD"), 0, 0, keystream, 0, 48);
		assertArrayEquals(hex("E03EAD0935C95E80E166B16DD92B4EB4D23513162B02D0F72A43A2FE4A5F97AB41E95B3BB0A2E8DD477901E4FCA894C0"), keystream);
		// a whole AES_CM_128_HMAC_SHA1_80 packet under the same master key
		Encryptor encryptor = new Encryptor(EncryptionMode.Default, _masterKey, _masterSalt, _masterKey, _masterSalt);
		byte[] protectedPacket = hex("800f1234decafbadcafebabe4e55dc4ce79978d88ca4d215949d2402b78d6acc99ea179b8dbb");
		// The encryptor uses the same master key and salt in both directions, and its output must
		// match the expected bytes exactly.
		assertArrayEquals(protectedPacket, encryptor.encryptRTP(RTPPacket.parseBytes(hex("800f1234decafbadcafebabeabababababababababababababababab"))));
	}

	@Test
	public void peersWithMirroredKeysReadEachOtherAndRefuseTamperingAndReplays() throws Exception
	{
		// The key pairs are swapped between the two, so whatever local encrypts, remote decrypts
		// with the same keys.
		Encryptor local = new Encryptor(EncryptionMode.Aes128Strong, _masterKey, _masterSalt, _otherKey, _otherSalt);
		Encryptor remote = new Encryptor(EncryptionMode.Aes128Strong, _otherKey, _otherSalt, _masterKey, _masterSalt);

		byte[] zeroth = local.encryptRTP(packet(65534));
		byte[] first = local.encryptRTP(packet(65535));
		byte[] second = local.encryptRTP(packet(0));
		// Aes128Strong adds a 10-byte tag: 12 + 4 + 10 = 26.
		assertEquals(12 + 4 + 10, first.length);
		assertEquals(65534, remote.decryptRTP(zeroth).getSequenceNumber());
		// Packet 0 is decrypted before 65535, so the remote side sees the sequence wrap before the
		// late packet arrives.
		assertArrayEquals(new byte[] { 5, 6, 7, 8 }, remote.decryptRTP(second).getPayload());
		// late but inside the window, from before the sequence wrap
		assertEquals(65535, remote.decryptRTP(first).getSequenceNumber());
		// Decrypting a packet a second time is refused as a replay, even one first accepted late.
		assertRefused(remote, first);
		assertRefused(remote, second);
		byte[] third = local.encryptRTP(packet(1));
		// Byte 13 is the second payload byte after the 12-byte header; flipping one bit must fail
		// authentication.
		third[13] ^= 1;
		assertRefused(remote, third);
		third[13] ^= 1;
		// After the bit is restored, the packet still decrypts once, so the refused attempt did
		// not mark sequence 1 as seen.
		assertEquals(1, remote.decryptRTP(third).getSequenceNumber());
		// the sender's own key does not read its packets
		assertRefused(local, local.encryptRTP(packet(2)));

		RTCPByePacket bye = new RTCPByePacket(new long[] { 1234 });
		bye.setReasonForLeaving("bye");
		byte[] rtcp = local.encryptRTCP(new RTCPPacket[] { new RTCPRrPacket(1234), bye });
		// Each decrypt method returns null for the other kind of data instead of throwing.
		assertNull(remote.decryptRTP(rtcp));
		assertNull(remote.decryptRTCP(second));
		byte[] tampered = rtcp.clone();
		tampered[9] ^= 1;
		assertRefused(remote, tampered);
		RTCPPacket[] packets = remote.decryptRTCP(rtcp);
		assertEquals("bye", ((RTCPByePacket)packets[1]).getReasonForLeaving());
		// Replayed RTCP is refused just as replayed RTP is.
		assertRefused(remote, rtcp);
	}

	@Test
	public void modesSetTagLengthAndWhetherPayloadsAreHidden() throws Exception
	{
		Encryptor weak = new Encryptor(EncryptionMode.Aes128Weak, _masterKey, _masterSalt, _masterKey, _masterSalt);
		// Aes128Weak adds a 4-byte tag: 12 + 4 + 4 = 20.
		assertEquals(12 + 4 + 4, weak.encryptRTP(packet(1)).length);

		Encryptor authenticated = new Encryptor(EncryptionMode.NullStrong, _masterKey, _masterSalt, _masterKey, _masterSalt);
		byte[] data = authenticated.encryptRTP(packet(1));
		assertEquals(12 + 4 + 10, data.length);
		// NullStrong leaves the payload readable, since its first byte is still 5, but it still
		// adds a 10-byte tag.
		assertEquals(5, data[12]);
		assertEquals(1, authenticated.decryptRTP(data).getSequenceNumber());
		data = authenticated.encryptRTP(packet(2));
		data[12] = 0;
		// Zeroing a readable payload byte still fails the tag check.
		assertRefused(authenticated, data);

		Encryptor plain = new Encryptor(EncryptionMode.Null, null, null, null, null);
		// Null mode takes null keys and returns the packet bytes unchanged in both directions.
		assertArrayEquals(packet(3).getBytes(), plain.encryptRTP(packet(3)));
		assertEquals(3, plain.decryptRTP(packet(3).getBytes()).getSequenceNumber());
		assertTrue(plain.decryptRTCP(plain.encryptRTCP(new RTCPPacket[] { new RTCPRrPacket(1) }))[0] instanceof RTCPRrPacket);
	}
}
