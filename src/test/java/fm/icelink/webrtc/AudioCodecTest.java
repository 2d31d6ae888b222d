/*
 * Checks that AudioCodec.encodeInternal gathers captured bytes across calls and hands encode() one
 * packet-size slice at a time. Any remainder is carried into the next call.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import fm.icelink.RTPPacket;

import java.util.Arrays;

import org.junit.Test;

public class AudioCodecTest
{
	/**
	 * Encodes a packet as its first byte and its length.
	 */
	static class MarkingCodec extends AudioCodec
	{
		MarkingCodec()
		{
			super(20);
		}

		public byte[] encode(AudioBuffer audioBuffer)
		{
			// The length is divided by 64 so that it fits in a byte: 3840 / 64 = 60.
			return new byte[] { audioBuffer.getData()[audioBuffer.getIndex()], (byte)(audioBuffer.getLength() / 64) };
		}

		public AudioBuffer decode(byte[] encodedFrame) { return null; }

		public RTPPacket[] packetize(byte[] frameData) { return null; }

		public byte[] depacketize(RTPPacket packet) { return null; }
	}

	private static AudioBuffer buffer(int length, int value)
	{
		byte[] data = new byte[length + 10];
		Arrays.fill(data, (byte)value);
		return new AudioBuffer(data, 10, length);
	}

	@Test
	public void captureIsCutIntoPacketTimesKeepingTheRest() throws Exception
	{
		MarkingCodec codec = new MarkingCodec();
		codec.initialize(CodecUsage.Encoder, null, null, null, null, "opus", 48000, 2);
		// 48000 Hz × 2 channels × 2 bytes × 20 ms gives 3840 bytes per packet.
		assertEquals(3840, codec.getPacketSize());

		assertNull(codec.encodeInternal(buffer(1000, 1)));
		// 1000 + 5000 = 6000 bytes make one 3840-byte packet, which starts with the first buffer's
		// 1s, and 2160 bytes are kept.
		byte[][] packets = codec.encodeInternal(buffer(5000, 2));
		assertEquals(1, packets.length);
		assertEquals(1, packets[0][0]);
		assertEquals(60, packets[0][1]);

		// The 2160 kept bytes plus 5520 make 7680, exactly two packets. The first starts with the
		// leftover 2s, and the second lies wholly in this buffer.
		packets = codec.encodeInternal(buffer(1680 + 3840, 3));
		assertEquals(2, packets.length);
		assertEquals(2, packets[0][0]);
		assertEquals(3, packets[1][0]);
	}
}
