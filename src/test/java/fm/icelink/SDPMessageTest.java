/*
 * Builds an SDP offer in code and checks that its text parses back to identical text, with every
 * attribute restored as its own class and in the order it was added. A second test feeds text the
 * writer does not produce, such as bare line feeds, IPv6, port counts and unhandled attributes,
 * then several malformed messages that must throw. A third carries a candidate and an offer
 * through their JSON wrappers.
 */
package fm.icelink;

import static org.junit.Assert.*;

import org.junit.Test;

public class SDPMessageTest
{
	private static SDPMessage offer()
	{
		// as ICEMediaStream.toSDPMediaDescription and ICEAgent's early candidates build it
		SDPMessage sdp = new SDPMessage(new SDPOrigin("127.0.0.1"), "IceLink");
		// Avpf with the flag true gives the protocol that the text below shows as RTP/SAVPF.
		SDPMediaDescription media = new SDPMediaDescription(new SDPRtpAvpMedia("audio", 1, SDPRtpAvpMedia.fromRtpMode(RtpMode.Avpf, true), new int[] { 111, 0 }));
		media.setConnectionData(new SDPConnectionData("0.0.0.0"));
		media.addMediaAttribute(new SDPRtcpAttribute(1, "0.0.0.0"));
		media.addMediaAttribute(new SDPIceUfragAttribute("uFrg"));
		media.addMediaAttribute(new SDPIcePasswordAttribute(SDPIcePasswordAttribute.generatePassword("uFrg")));
		media.addMediaAttribute(new SDPSendReceiveAttribute());
		media.addMediaAttribute(new SDPRtcpMuxAttribute());
		media.addMediaAttribute(new SDPFingerprintAttribute("sha-256", "AB:CD:EF:01"));
		media.addMediaAttribute(new SDPSetupAttribute(SDPSetup.getActPass()));
		// setKeySalt returns the attribute, so it can be passed straight in; the 14-byte salt ends
		// in 14, which the test reads back at index 13.
		media.addMediaAttribute(new SDPCryptoAttribute(1, SDPCryptoSuite.getAESCM128HMACSHA180()).setKeySalt(new byte[16], new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 }));
		media.addMediaAttribute(new SDPRtpMapAttribute(111, "opus", 48000, "2"));
		media.addMediaAttribute(new SDPRtpMapAttribute(0, "PCMU", 8000, null));
		media.addMediaAttribute(new SDPCandidateAttribute("1", 1, "udp", 2130706431L, "192.168.1.5", 50000, SDPCandidateType.getHost()));
		SDPCandidateAttribute relay = new SDPCandidateAttribute("2", 1, "udp", 16777215L, "10.0.0.1", 60000, SDPCandidateType.getRelayed());
		relay.setRelatedAddress("192.168.1.5");
		relay.setRelatedPort(50000);
		media.addMediaAttribute(relay);
		// Port and connection address change after the wildcard values were set: the m= and c=
		// lines show the new values, while a=rtcp keeps 0.0.0.0.
		media.getMedia().setTransportPort(50000);
		media.getConnectionData().update("192.168.1.5");
		sdp.addMediaDescription(media);
		return sdp;
	}

	@Test
	public void offerWithCandidatesFingerprintAndCryptoReadsBackTheSame() throws Exception
	{
		String text = offer().toString();
		SDPMessage parsed = SDPMessage.parse(text);
		// Comparing the original text with the re-serialized text makes any field the parser loses
		// or reorders show as a mismatch.
		assertEquals(text, parsed.toString());
		assertTrue(text.contains("\r\nm=audio 50000 RTP/SAVPF 111 0\r\nc=IN IP4 192.168.1.5\r\na=rtcp:1 IN IP4 0.0.0.0\r\n"));
		assertTrue(text.contains("\r\na=candidate:2 1 udp 16777215 10.0.0.1 60000 typ relay raddr 192.168.1.5 rport 50000\r\n"));

		SDPMediaDescription media = parsed.getMediaDescriptions()[0];
		assertEquals(RtpMode.Avpf, SDPRtpAvpMedia.toRtpMode(media.getMedia().getTransportProtocol()));
		SDPAttribute[] attributes = media.getMediaAttributes();
		// Index 5 is the fingerprint, 7 the crypto attribute and 11 the relay candidate, all of
		// which are read below.
		Class<?>[] kinds = { SDPRtcpAttribute.class, SDPIceUfragAttribute.class, SDPIcePasswordAttribute.class, SDPSendReceiveAttribute.class, SDPRtcpMuxAttribute.class, SDPFingerprintAttribute.class, SDPSetupAttribute.class, SDPCryptoAttribute.class, SDPRtpMapAttribute.class, SDPRtpMapAttribute.class, SDPCandidateAttribute.class, SDPCandidateAttribute.class };
		assertEquals(kinds.length, attributes.length);
		for (int i = 0; i < kinds.length; i++)
		{
			assertEquals(kinds[i], attributes[i].getClass());
		}
		assertEquals("AB:CD:EF:01", ((SDPFingerprintAttribute)attributes[5]).getFingerprint());
		SDPCryptoAttribute crypto = (SDPCryptoAttribute)attributes[7];
		assertEquals(EncryptionMode.Default, SDPCryptoSuite.getEncryptionMode(crypto.getCryptoSuite()));
		assertArrayEquals(new byte[16], crypto.getKey());
		assertEquals(14, crypto.getSalt()[13]);
		SDPCandidateAttribute relay = (SDPCandidateAttribute)attributes[11];
		assertEquals("192.168.1.5", relay.getRelatedAddress());
		assertEquals(50000, relay.getRelatedPort());
	}

	@Test
	public void foreignLinesAreReadOrKeptAndBrokenOnesRefused() throws Exception
	{
		// Lines end in a bare line feed instead of CRLF, and the origin and connection are IPv6.
		String text = "v=0\no=alice 7 2 IN IP6 ::1\ns=-\nb=AS:64\nt=0 0\na=ice-ufrag:abcd\na=group:BUNDLE 0\n"
			+ "m=video 9/2 RTP/AVP 96\nc=IN IP6 ::1\na=mid:0\na=fmtp:96 max-fr=30\na=recvonly\na=candidate:x 2 UDP 5 ::1 9 typ srflx generation 0\n";
		SDPMessage parsed = SDPMessage.parse(text);
		assertEquals("abcd", ((SDPIceUfragAttribute)parsed.getSessionAttributes()[0]).getUfrag());
		assertEquals("a=group:BUNDLE 0", parsed.getSessionAttributes()[1].toString());
		SDPMediaDescription media = parsed.getMediaDescriptions()[0];
		// "9/2" gives port 9; the count after the slash does not end up in the port.
		assertEquals(9, media.getMedia().getTransportPort());
		assertEquals(RtpMode.Avp, SDPRtpAvpMedia.toRtpMode(media.getMedia().getTransportProtocol()));
		assertEquals("c=IN IP6 ::1", media.getConnectionData().toString());
		// Attributes keep their order: mid at 0, fmtp written back verbatim at 1, recvonly at 2
		// and the candidate at 3.
		assertEquals("a=fmtp:96 max-fr=30", media.getMediaAttributes()[1].toString());
		assertTrue(media.getMediaAttributes()[2] instanceof SDPReceiveOnlyAttribute);
		SDPCandidateAttribute candidate = (SDPCandidateAttribute)media.getMediaAttributes()[3];
		assertEquals(2, candidate.getComponentId());
		// A candidate without rport gives -1, and uppercase UDP and a trailing generation pair are
		// accepted.
		assertEquals(-1, candidate.getRelatedPort());

		// Each of these must throw: one with no version or origin line, one whose candidate lacks
		// the typ keyword, and one with a line that has no type= prefix.
		for (String broken : new String[] { "s=no origin\r\n", "v=0\r\no=- 1 1 IN IP4 1.2.3.4\r\nm=audio 1 RTP/AVP 0\r\na=candidate:1 1 udp 1 1.2.3.4 1 host\r\n", "v=0\r\no=- 1 1 IN IP4 1.2.3.4\r\ngarbage\r\n" })
		{
			try
			{
				SDPMessage.parse(broken);
				fail(broken);
			}
			catch (Exception expected)
			{
			}
		}
	}

	@Test
	public void candidatesAndOffersTravelAsText() throws Exception
	{
		Candidate candidate = new Candidate();
		candidate.setSdpMediaIndex(new fm.NullableInteger(1));
		candidate.setSdpCandidateAttribute(new SDPCandidateAttribute("3", 1, "udp", 100, "10.0.0.1", 3478, SDPCandidateType.getServerReflexive()).toString());
		Candidate read = Candidate.fromJson(candidate.toJson());
		assertEquals(1, read.getSdpMediaIndex().getValue());
		assertEquals(candidate.getSdpCandidateAttribute(), read.getSdpCandidateAttribute());
		// The type is derived from the attribute text: srflx gives Public, and setting relay text
		// changes it to Relay.
		assertEquals(CandidateType.Public, read.getType());
		read.setSdpCandidateAttribute("a=candidate:1 1 udp 1 10.0.0.1 5 typ relay");
		assertEquals(CandidateType.Relay, read.getType());

		OfferAnswer offerAnswer = new OfferAnswer();
		offerAnswer.setIsOffer(true);
		offerAnswer.setSdpMessage(offer().toString());
		offerAnswer.setTieBreaker("42");
		OfferAnswer readOffer = OfferAnswer.fromJson(offerAnswer.toJson());
		assertTrue(readOffer.getIsOffer());
		assertEquals("42", readOffer.getTieBreaker());
		// Offer text carried inside JSON still parses and re-serializes to the same string.
		assertEquals(offerAnswer.getSdpMessage(), SDPMessage.parse(readOffer.getSdpMessage()).toString());
	}
}
