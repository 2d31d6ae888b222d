// Stand-in for the outside Opus codec library (package aopus): an Opus AudioCodec that hands on to concentus 1.0.2's encoder and decoder, with the RTP payload of RFC 7587.
package aopus;

import fm.BitAssistant;
import fm.icelink.RTPPacket;
import fm.icelink.webrtc.AudioBuffer;
import fm.icelink.webrtc.AudioCodec;
import fm.icelink.webrtc.AudioPadep;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;

public class OpusCodec extends AudioCodec
{
	private static int _maxFrameSamples = 5760;
	private static int _maxPacketSize = 1275;

	private OpusEncoder _encoder;
	private OpusDecoder _decoder;
	private OpusPadep _padep = new OpusPadep();

	/**
	 * One packet is one frame, and its timestamp advances by the frame's samples.
	 */
	private class OpusPadep extends AudioPadep
	{
		public RTPPacket[] packetize(byte[] frame, int offset, int length)
		{
			RTPPacket packet = new RTPPacket(BitAssistant.subArray(frame, offset, length));
			packet.setTimestamp(super.getNextTimestamp(getClockRate(), getPacketTime()));
			return new RTPPacket[] { packet };
		}

		public byte[] depacketize(RTPPacket packet)
		{
			return packet.getPayload();
		}
	}

	public OpusCodec()
	{
		super(20);
	}

	public byte[] encode(AudioBuffer audioBuffer)
	{
		try
		{
			if (this._encoder == null)
			{
				this._encoder = new OpusEncoder(super.getClockRate(), super.getChannels(), OpusApplication.OPUS_APPLICATION_VOIP);
			}
			byte[] output = new byte[_maxPacketSize];
			int length = this._encoder.encode(audioBuffer.getData(), audioBuffer.getIndex(), audioBuffer.getLength() / (2 * super.getChannels()), output, 0, output.length);
			return BitAssistant.subArray(output, 0, length);
		}
		catch (Exception exception)
		{
			throw new RuntimeException(exception);
		}
	}

	public AudioBuffer decode(byte[] encodedFrame)
	{
		try
		{
			if (this._decoder == null)
			{
				this._decoder = new OpusDecoder(super.getClockRate(), super.getChannels());
			}
			byte[] output = new byte[_maxFrameSamples * 2 * super.getChannels()];
			int samples = this._decoder.decode(encodedFrame, 0, encodedFrame.length, output, 0, _maxFrameSamples, false);
			return new AudioBuffer(output, 0, samples * 2 * super.getChannels());
		}
		catch (Exception exception)
		{
			throw new RuntimeException(exception);
		}
	}

	public RTPPacket[] packetize(byte[] frameData)
	{
		return this._padep.packetize(frameData, 0, frameData.length);
	}

	public byte[] depacketize(RTPPacket packet)
	{
		return this._padep.depacketize(packet);
	}
}
