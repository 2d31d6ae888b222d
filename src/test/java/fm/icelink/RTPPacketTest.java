/*
 * Round-trips RTP and compound RTCP packets through their byte forms. The RTP test sets header
 * fields to the top of their ranges and reads them back. It then parses hand-built bytes whose
 * optional parts must be skipped to find the payload. The RTCP test joins serialized
 * sender-report, bye and PLI packets with raw SDES, generic NACK and unrecognised bytes. It checks
 * each part, the re-serialized bytes and the refusal of a bad length.
 */
package fm.icelink;

import static org.junit.Assert.*;

import java.util.Date;
import org.junit.Test;

public class RTPPacketTest
{
	@Test
	public void rtpReadsBackAndSkipsSourcesExtensionAndPadding()
	{
		RTPPacket packet = new RTPPacket(new byte[] { 1, 2, 3 });
		packet.setMarker(true);
		packet.setPayloadType((byte)96);
		// 65535 and 4294967295 are the largest 16-bit sequence number and 32-bit timestamp, so
		// reading them back unsigned is checked here.
		packet.setSequenceNumber(65535);
		packet.setTimestamp(4294967295L);
		packet.setSynchronizationSource(3735928559L);
		RTPPacket parsed = RTPPacket.parseBytes(packet.getBytes());
		assertTrue(parsed.getMarker());
		assertEquals(96, parsed.getPayloadType());
		assertEquals(65535, parsed.getSequenceNumber());
		assertEquals(4294967295L, parsed.getTimestamp());
		assertEquals(3735928559L, parsed.getSynchronizationSource());
		assertArrayEquals(new byte[] { 1, 2, 3 }, parsed.getPayload());

		// padding, one contributing source and a one-word header extension
		byte[] bytes = { (byte)0xB1, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0, 4, (byte)0xBE, (byte)0xDE, 0, 1, 9, 9, 9, 9, 7, 8, 0, 0, 3 };
		parsed = RTPPacket.parseBytes(bytes);
		assertArrayEquals(new byte[] { 7, 8 }, parsed.getPayload());
		assertEquals(3, parsed.getSynchronizationSource());
		// With the final byte changed, the same buffer no longer parses, and parseBytes returns
		// null instead of throwing.
		bytes[28] = 9;
		assertNull(RTPPacket.parseBytes(bytes));
		// A bare twelve-byte header with a different first byte is refused as well.
		assertNull(RTPPacket.parseBytes(new byte[] { 0x40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }));
	}

	@Test
	public void compoundRtcpGivesItsParts() throws Exception
	{
		Date now = new Date(1700000000123L);
		RTCPSrPacket report = new RTCPSrPacket(11, now, 900, 5, 500);
		report.setReportBlocks(new RTCPReportBlock[] { new RTCPReportBlock(22, (short)12, -3, 70000, 40, 1234, 5678) });
		RTCPByePacket bye = new RTCPByePacket(new long[] { 11, 12 });
		bye.setReasonForLeaving("done");
		RTCPPliPacket pli = new RTCPPliPacket(22);
		pli.setPacketSenderSynchronizationSource(11);
		byte[] sdes = { (byte)0x81, (byte)202, 0, 3, 0, 0, 0, 11, 1, 2, 'a', 'b', 0, 0, 0, 0 };
		byte[] nack = { (byte)0x81, (byte)205, 0, 3, 0, 0, 0, 11, 0, 0, 0, 22, 0, 5, 0, 1 };
		byte[] unknown = { (byte)0x80, (byte)210, 0, 0 };
		byte[] bytes = RTCPPacket.getBytes(new RTCPPacket[] { report, bye, pli });
		byte[] compound = new byte[bytes.length + sdes.length + nack.length + unknown.length];
		System.arraycopy(bytes, 0, compound, 0, bytes.length);
		System.arraycopy(sdes, 0, compound, bytes.length, sdes.length);
		System.arraycopy(nack, 0, compound, bytes.length + sdes.length, nack.length);
		// The unknown packet is exactly four bytes, so compound.length - 4 is the offset just
		// after the NACK.
		System.arraycopy(unknown, 0, compound, compound.length - 4, 4);

		RTCPPacket[] parts = RTCPPacket.parseBytes(compound);
		// Six packets go in but only five parts come back: the trailing packet of an unrecognised
		// type is left out without failing the whole parse.
		assertEquals(5, parts.length);
		RTCPSrPacket sr = (RTCPSrPacket)parts[0];
		assertEquals(11, sr.getSynchronizationSource());
		assertEquals(now, sr.getTimestamp());
		assertEquals(900, sr.getRtpTimestamp());
		assertEquals(500, sr.getOctetCount());
		RTCPReportBlock block = sr.getReportBlocks()[0];
		assertEquals(22, block.getSynchronizationSource());
		assertEquals(12, block.getFractionLost());
		assertEquals(-3, block.getCumulativeNumberOfPacketsLost());
		assertEquals(70000, block.getExtendedHighestSequenceNumberReceived());
		assertEquals(5678, block.getDelaySinceLastSenderReport());
		assertEquals("done", ((RTCPByePacket)parts[1]).getReasonForLeaving());
		assertArrayEquals(new long[] { 11, 12 }, ((RTCPByePacket)parts[1]).getSynchronizationSources());
		assertEquals(11, ((RTCPPliPacket)parts[2]).getPacketSenderSynchronizationSource());
		assertEquals(22, ((RTCPPliPacket)parts[2]).getMediaSourceSynchronizationSource());
		assertTrue(parts[3] instanceof RTCPSdesPacket);
		assertTrue(parts[4] instanceof RTCPGenericNackPacket);
		// Re-serializing the parsed parts gives back the original bytes: the first three match one
		// getBytes call, and the raw SDES and NACK match byte for byte.
		assertArrayEquals(bytes, RTCPPacket.getBytes(new RTCPPacket[] { parts[0], parts[1], parts[2] }));
		assertArrayEquals(sdes, parts[3].getBytes());
		assertArrayEquals(nack, parts[4].getBytes());

		// a length running past the end
		compound[3] = 100;
		// One bad length makes the whole compound parse return null, not only the first part.
		assertNull(RTCPPacket.parseBytes(compound));
		// the middle 32 bits of the NTP time, as a report block's LSR
		assertEquals((NetworkTimeProtocol.dateTimeToNTP(now) >>> 16) & 0xFFFFFFFFL, NetworkTimeProtocol.dateTimeToCompactNTP(sr.getTimestamp()));
	}
}
