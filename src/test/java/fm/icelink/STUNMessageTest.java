/*
 * Exercises STUN encoding and parsing. It covers message integrity and fingerprint under
 * short-term and long-term keys, XOR-masked addresses for both families, rejection of bytes that
 * are not a whole message, error responses mapped to exception classes, and a published sample
 * IPv6 response. Most tests build a message, serialize it with getBytes, parse it back with
 * parseBytes and compare fields, so each attribute's writer and reader are checked together.
 */
package fm.icelink;

import static org.junit.Assert.*;

import org.junit.Test;

public class STUNMessageTest
{
	/**
	 * Turns hex text into bytes two digits at a time, with spaces allowed; since the length is
	 * halved with rounding down, an odd trailing digit is ignored.
	 */
	private static byte[] hex(String hex)
	{
		hex = hex.replace(" ", "");
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
		{
			bytes[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	@Test
	public void integrityAndFingerprintSurviveTheWireAndCheckOnlyWithTheirKey()
	{
		// short-term, as ICE checks sign and check a binding request
		STUNBindingRequest request = new STUNBindingRequest();
		request.setUsername(new STUNUsernameAttribute("local:remote"));
		request.setPriority(new STUNPriorityAttribute(2130706431));
		request.setUseCandidate(new STUNUseCandidateAttribute());
		// The key is given when the attribute is built; the parsed copy is then checked with
		// isValid against the same key and against a different one.
		request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createShortTermKey("secret")));
		request.setFingerprint(new STUNFingerprintAttribute());
		STUNMessage parsed = STUNMessage.parseBytes(request.getBytes());
		assertTrue(parsed instanceof STUNBindingRequest);
		assertEquals(STUNMessageType.Request, parsed.getMessageType());
		assertArrayEquals(request.getTransactionId(), parsed.getTransactionId());
		assertEquals("local:remote", parsed.getUsername().getValue());
		assertEquals(2130706431, parsed.getPriority().getPriority());
		assertNotNull(parsed.getUseCandidate());
		assertNotNull(parsed.getFingerprint());
		assertTrue(parsed.getMessageIntegrity().isValid(STUN.createShortTermKey("secret")));
		assertFalse(parsed.getMessageIntegrity().isValid(STUN.createShortTermKey("wrong")));

		// long-term, as a TURN client signs an allocate request and the server checks it
		assertArrayEquals(hex("e6c3cf9cf6875c55f100ea769f2f3c98"), STUN.createLongTermKey("test", "icelink", "pa55w0rd"));
		STUNAllocateRequest allocate = new STUNAllocateRequest();
		allocate.setRequestedTransport(new STUNRequestedTransportAttribute(STUNRequestedTransportAttribute.getUdpProtocol()));
		allocate.setEvenPort(new STUNEvenPortAttribute(true));
		allocate.setUsername(new STUNUsernameAttribute("test"));
		allocate.setRealm(new STUNRealmAttribute("icelink"));
		allocate.setNonce(new STUNNonceAttribute("n0nce"));
		allocate.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey("test", "icelink", "pa55w0rd")));
		STUNMessage parsedAllocate = STUNMessage.parseBytes(allocate.getBytes());
		assertTrue(parsedAllocate instanceof STUNAllocateRequest);
		// 17 is the UDP protocol number carried by the requested-transport attribute.
		assertEquals(17, parsedAllocate.getRequestedTransport().getProtocol());
		assertTrue(parsedAllocate.getEvenPort()._reserveNextHigher);
		assertEquals("n0nce", parsedAllocate.getNonce().getValue());
		assertTrue(parsedAllocate.getMessageIntegrity().isValid(STUN.createLongTermKey("test", "icelink", "pa55w0rd")));
		assertFalse(parsedAllocate.getMessageIntegrity().isValid(STUN.createLongTermKey("test", "icelink", "other")));

		// a changed byte after the integrity is signed fails it
		byte[] bytes = allocate.getBytes();
		// Byte 27 is past the 20-byte header, inside the first attribute, so one flipped bit
		// changes the signed content. With no fingerprint on this message the bytes still parse,
		// and only the integrity check fails.
		bytes[27] ^= 1;
		STUNMessage tampered = STUNMessage.parseBytes(bytes);
		assertFalse(tampered.getMessageIntegrity().isValid(STUN.createLongTermKey("test", "icelink", "pa55w0rd")));
	}

	@Test
	public void xorAddressesRoundTripForIPv4AndIPv6()
	{
		STUNBindingResponse response = new STUNBindingResponse(hex("b7e7a701bc34d686fa87dfae"), true);
		// The transaction id is passed in because the XOR mask for IPv6 covers it as well as the
		// magic cookie.
		response.setXorMappedAddress(new STUNXorMappedAddressAttribute("192.0.2.1", 32853, response.getTransactionId()));
		// port and address masked with the magic cookie (RFC 5769 section 2.2)
		assertArrayEquals(hex("0001 a147 e112a643"), response.getXorMappedAddress().getValueBytes());
		STUNMessage parsed = STUNMessage.parseBytes(response.getBytes());
		assertTrue(parsed instanceof STUNBindingResponse);
		assertEquals(STUNMessageType.SuccessResponse, parsed.getMessageType());
		// The parser removes the mask, giving back the plain address and port.
		assertEquals("192.0.2.1", parsed.getXorMappedAddress().getIPAddress());
		assertEquals(32853, parsed.getXorMappedAddress().getPort());

		STUNAllocateResponse allocate = new STUNAllocateResponse(STUN.createTransactionId(), true);
		allocate.setXorRelayedAddress(new STUNXorRelayedAddressAttribute("2001:db8::1", 49152, allocate.getTransactionId()));
		allocate.setMappedAddress(new STUNMappedAddressAttribute("10.1.2.3", 3478));
		STUNDataIndication indication = new STUNDataIndication();
		indication.setXorPeerAddress(new STUNXorPeerAddressAttribute("::1", 5000, indication.getTransactionId()));
		indication.setData(new STUNDataAttribute(new byte[] { 1, 2, 3 }));
		STUNMessage parsedAllocate = STUNMessage.parseBytes(allocate.getBytes());
		STUNMessage parsedIndication = STUNMessage.parseBytes(indication.getBytes());
		// Parsed IPv6 text is in the full eight-group form, as the ::1 check below shows, so the
		// expected side uses that form and the comparison goes through TransportAddress.
		assertEquals(new TransportAddress("2001:db8:0:0:0:0:0:1", 49152), new TransportAddress(parsedAllocate.getXorRelayedAddress().getIPAddress(), parsedAllocate.getXorRelayedAddress().getPort()));
		assertEquals("10.1.2.3", parsedAllocate.getMappedAddress().getIPAddress());
		assertEquals(3478, parsedAllocate.getMappedAddress().getPort());
		assertTrue(parsedIndication instanceof STUNDataIndication);
		assertEquals("0:0:0:0:0:0:0:1", parsedIndication.getXorPeerAddress().getIPAddress());
		assertEquals(5000, parsedIndication.getXorPeerAddress().getPort());
		assertArrayEquals(new byte[] { 1, 2, 3 }, parsedIndication.getData().getData());
	}

	@Test
	public void bytesThatAreNotAWholeStunMessageParseToNull()
	{
		STUNSendIndication indication = new STUNSendIndication();
		indication.setData(new STUNDataAttribute(new byte[] { 9, 9, 9, 9, 9 }));
		indication.setFingerprint(new STUNFingerprintAttribute());
		byte[] bytes = indication.getBytes();

		// A null array gives null, not an exception.
		assertNull(STUNMessage.parseBytes(null));
		// These two fixed byte strings are not STUN messages, and each gives null.
		assertNull(STUNMessage.parseBytes(hex("80 60 0001 00000000 12345678 000000000000")));
		assertNull(STUNMessage.parseBytes(hex("16 fefd 0000 0000 0000 0000 0000 0010 01 000000")));
		// Cutting the last four bytes leaves fewer bytes than the header's length field claims, so
		// the result is null.
		assertNull(STUNMessage.parseBytes(fm.BitAssistant.subArray(bytes, 0, bytes.length - 4)));
		byte[] badFingerprint = bytes.clone();
		// A changed final byte breaks the fingerprint, and the whole parse returns null; a broken
		// integrity, by contrast, still parses and only fails isValid.
		badFingerprint[bytes.length - 1] ^= 1;
		assertNull(STUNMessage.parseBytes(badFingerprint));

		// over TCP, a message is parsed from the front of the stream and its length given
		byte[] stream = new byte[bytes.length + 7];
		System.arraycopy(bytes, 0, stream, 0, bytes.length);
		fm.IntegerHolder length = new fm.IntegerHolder(0);
		assertTrue(STUNMessage.parseBytes(stream, length) instanceof STUNSendIndication);
		assertEquals(bytes.length, length.getValue());
	}

	@Test
	public void errorResponsesCarryTheirCodeReasonAndException()
	{
		STUNAllocateRequest request = new STUNAllocateRequest();
		// Builds the message of the request's method with the given type, keeping the request's
		// transaction id; it parses back as a STUNAllocateResponse of type ErrorResponse.
		STUNMessage error = STUNMessage.createSiblingMessage(request.getClass(), STUNMessageType.ErrorResponse, request.getTransactionId());
		// getCode maps an exception class to its error code: 438 for a stale nonce, and 0 for a
		// class it does not map, such as plain Exception.
		error.setErrorCode(new STUNErrorCodeAttribute(STUNException.getCode(STUNStaleNonceException.class), "Stale Nonce"));
		error.setNonce(new STUNNonceAttribute("fresh"));
		error.setRealm(new STUNRealmAttribute("icelink"));
		STUNMessage parsed = STUNMessage.parseBytes(error.getBytes());
		assertTrue(parsed instanceof STUNAllocateResponse);
		assertEquals(STUNMessageType.ErrorResponse, parsed.getMessageType());
		assertEquals(438, parsed.getErrorCode().getCode());
		assertEquals("Stale Nonce", parsed.getErrorCode().getReason());
		// createException picks the exception class from the code and carries the message's nonce
		// and realm, so a caller can retry with them.
		STUNException exception = STUNException.createException(parsed.getErrorCode().getCode(), parsed);
		assertTrue(exception instanceof STUNStaleNonceException);
		assertEquals("fresh", ((STUNStaleNonceException)exception).getNonce().getValue());
		assertEquals("icelink", ((STUNStaleNonceException)exception).getRealm().getValue());

		STUNBindingResponse tryAlternate = new STUNBindingResponse(STUN.createTransactionId(), false);
		tryAlternate.setErrorCode(new STUNErrorCodeAttribute(300, "Try Alternate"));
		tryAlternate.setAlternateServer(new STUNAlternateServerAttribute("127.0.0.2", 3479));
		STUNMessage parsedAlternate = STUNMessage.parseBytes(tryAlternate.getBytes());
		STUNException alternate = STUNException.createException(parsedAlternate.getErrorCode().getCode(), parsedAlternate);
		assertEquals("127.0.0.2", ((STUNTryAlternateException)alternate).getAlternateServer().getIPAddress());
		assertEquals(3479, ((STUNTryAlternateException)alternate).getAlternateServer().getPort());

		assertEquals(401, STUNException.getCode(STUNUnauthorizedException.class));
		assertEquals(447, STUNException.getCode(STUNConnectionTimeoutOrFailureException.class));
		assertEquals(0, STUNException.getCode(Exception.class));
		// An unmapped code gives null, and an indication has no error-response sibling, which also
		// gives null.
		assertNull(STUNException.createException(499, parsed));
		assertNull(STUNMessage.createSiblingMessage(STUNSendIndication.class, STUNMessageType.ErrorResponse, request.getTransactionId()));
	}

	@Test
	public void rfc5769SampleIPv6ResponseParsesAndChecks()
	{
		// RFC 5769 section 2.3, with SOFTWARE (not handled here, so skipped) padded by spaces
		byte[] bytes = hex("0101 0048 2112a442 b7e7a701 bc34d686 fa87dfae"
			+ "8022 000b 74657374 20766563 746f7220"
			+ "0020 0014 0002a147 0113a9fa a5d3f179 bc25f4b5 bed2b9d9"
			+ "0008 0014 a382954e 4be67bf1 1784c97c 8292c275 bfe3ed41"
			+ "8028 0004 c8fb0b4c");
		// Integrity is checked over the sample's own bytes, including the attribute the parser
		// skips, and a key differing only in the case of its last letter fails.
		STUNMessage response = STUNMessage.parseBytes(bytes);
		assertTrue(response instanceof STUNBindingResponse);
		assertEquals(STUNMessageType.SuccessResponse, response.getMessageType());
		assertEquals(new TransportAddress("2001:db8:1234:5678:11:2233:4455:6677", 32853), new TransportAddress(response.getXorMappedAddress().getIPAddress(), response.getXorMappedAddress().getPort()));
		assertTrue(response.getMessageIntegrity().isValid(STUN.createShortTermKey("VOkJxbRl1RmTxUk/WvJxBt")));
		assertFalse(response.getMessageIntegrity().isValid(STUN.createShortTermKey("VOkJxbRl1RmTxUk/WvJxBT")));
	}
}
