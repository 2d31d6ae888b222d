// Stand-in for the outside VP8 codec library (package avp8): a VP8 VideoCodec that hands on to jcodec 0.2.5's encoder and decoder, with the RTP payload of RFC 7741.
package avp8;

import fm.BitAssistant;
import fm.icelink.RTPPacket;
import fm.icelink.webrtc.VideoBuffer;
import fm.icelink.webrtc.VideoCodec;

import org.jcodec.codecs.vpx.VP8Decoder;
import org.jcodec.codecs.vpx.VP8Encoder;
import org.jcodec.codecs.vpx.VP8Util;
import org.jcodec.codecs.vpx.VPXBooleanDecoder;
import org.jcodec.codecs.vpx.VPXBooleanEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

public class Vp8Codec extends VideoCodec
{
	private static int _maxPayloadSize = 1200;
	private static int _quantizer = 24;

	private VP8Encoder _encoder;
	private VP8Decoder _decoder;
	private long _firstFrameTime = -1;
	private ByteArrayOutputStream _frame;
	private int _lastSequenceNumber = -1;
	private VPXBooleanDecoder _in;
	private VPXBooleanEncoder _out;

	/**
	 * jcodec's samples are signed: a pixel value less 128.
	 */
	public byte[] encode(VideoBuffer videoBuffer)
	{
		if (this._encoder == null)
		{
			this._encoder = VP8Encoder.createVP8Encoder(_quantizer);
		}
		int width = videoBuffer.getWidth(), height = videoBuffer.getHeight();
		Picture picture = Picture.create(width, height, ColorSpace.YUV420J);
		byte[] data = videoBuffer.getData();
		int offset = 0;
		for (int plane = 0; plane < 3; plane++)
		{
			byte[] planeData = picture.getPlaneData(plane);
			int length = (plane == 0) ? width * height : (width / 2) * (height / 2);
			for (int i = 0; i < length; i++)
			{
				planeData[i] = (byte)((data[offset + i] & 0xff) - 128);
			}
			offset += length;
		}
		ByteBuffer output = this._encoder.encodeFrame(picture, ByteBuffer.allocate(width * height * 3)).getData();
		byte[] frame = new byte[output.remaining()];
		output.get(frame);
		try
		{
			return addSkipFlags(frame);
		}
		catch (Exception exception)
		{
			throw new RuntimeException(exception);
		}
	}

	private int copyBit(int probability)
	{
		int bit = this._in.readBit(probability);
		this._out.writeBit(probability, bit);
		return bit;
	}

	/**
	 * Copies an n-bit literal, most significant bit first.
	 */
	private int copyBits(int count)
	{
		int value = 0;
		for (int i = 0; i < count; i++)
		{
			value = (value << 1) | this.copyBit(128);
		}
		return value;
	}

	private int copyTree(int[] tree, int[] probabilities)
	{
		int i = 0;
		do
		{
			i = tree[i + this.copyBit(probabilities[i >> 1])];
		}
		while (i > 0);
		return -i;
	}

	/**
	 * jcodec's decoder reads only key frames that code a skip flag per macroblock (RFC 6386,
	 * mb_no_coeff_skip), which its encoder leaves out. This recodes the first partition with
	 * the flag, always 0, and leaves the token partition as it is.
	 */
	private byte[] addSkipFlags(byte[] frame) throws Exception
	{
		if ((frame[0] & 0x01) != 0)
		{
			return frame;
		}
		int firstPartitionSize = ((frame[0] & 0xff) | ((frame[1] & 0xff) << 8) | ((frame[2] & 0xff) << 16)) >> 5;
		int columns = ((((frame[6] & 0xff) | ((frame[7] & 0xff) << 8)) & 0x3fff) + 15) >> 4;
		int rows = ((((frame[8] & 0xff) | ((frame[9] & 0xff) << 8)) & 0x3fff) + 15) >> 4;
		ByteBuffer partition = ByteBuffer.allocate(firstPartitionSize + 1024 + columns * rows);
		this._in = new VPXBooleanDecoder(ByteBuffer.wrap(frame, 10, frame.length - 10).slice(), 0);
		this._out = new VPXBooleanEncoder(partition);
		this.copyBits(2);
		int[] segmentProbabilities = new int[] { 255, 255, 255 };
		boolean segmentMap = false;
		if (this.copyBits(1) == 1)
		{
			segmentMap = this.copyBits(1) == 1;
			if (this.copyBits(1) == 1)
			{
				this.copyBits(1);
				for (int i = 0; i < 8; i++)
				{
					if (this.copyBits(1) == 1)
					{
						this.copyBits((i < 4) ? 8 : 7);
					}
				}
			}
			if (segmentMap)
			{
				for (int i = 0; i < 3; i++)
				{
					if (this.copyBits(1) == 1)
					{
						segmentProbabilities[i] = this.copyBits(8);
					}
				}
			}
		}
		this.copyBits(10);
		if (this.copyBits(1) == 1 && this.copyBits(1) == 1)
		{
			for (int i = 0; i < 8; i++)
			{
				if (this.copyBits(1) == 1)
				{
					this.copyBits(7);
				}
			}
		}
		if (this.copyBits(2) != 0)
		{
			throw new Exception("Only one token partition is supported.");
		}
		this.copyBits(7);
		for (int i = 0; i < 5; i++)
		{
			if (this.copyBits(1) == 1)
			{
				this.copyBits(5);
			}
		}
		this.copyBits(1);
		Field field = VP8Util.class.getDeclaredField("vp8CoefUpdateProbs");
		// jcodec keeps RFC 6386's coefficient update probabilities package-private.
		field.setAccessible(true);
		int[][][][] updateProbabilities = (int[][][][])field.get(null);
		for (int[][][] a : updateProbabilities)
		{
			for (int[][] b : a)
			{
				for (int[] c : b)
				{
					for (int probability : c)
					{
						if (this.copyBit(probability) == 1)
						{
							this.copyBits(8);
						}
					}
				}
			}
		}
		if (this._in.readBit(128) == 1)
		{
			return frame;
		}
		this._out.writeBit(128, 1);
		for (int i = 0; i < 8; i++)
		{
			this._out.writeBit(128, 1);
		}
		for (int i = 0; i < columns * rows; i++)
		{
			if (segmentMap)
			{
				this.copyTree(VP8Util.segmentTree, segmentProbabilities);
			}
			this._out.writeBit(255, 0);
			if (this.copyTree(VP8Util.keyFrameYModeTree, VP8Util.keyFrameYModeProb) == 4)
			{
				throw new Exception("Macroblocks of 4x4 prediction are not supported.");
			}
			this.copyTree(VP8Util.vp8UVModeTree, VP8Util.vp8KeyFrameUVModeProb);
		}
		this._out.stop();
		int size = partition.position();
		byte[] result = new byte[10 + size + frame.length - 10 - firstPartitionSize];
		int tag = ((frame[0] & 0xff) & 0x1f) | (size << 5);
		result[0] = (byte)tag;
		result[1] = (byte)(tag >> 8);
		result[2] = (byte)(tag >> 16);
		BitAssistant.copy(frame, 3, result, 3, 7);
		partition.flip();
		partition.get(result, 10, size);
		BitAssistant.copy(frame, 10 + firstPartitionSize, result, 10 + size, frame.length - 10 - firstPartitionSize);
		return result;
	}

	public VideoBuffer decode(byte[] encodedFrame)
	{
		if (this._decoder == null)
		{
			this._decoder = new VP8Decoder();
		}
		Size size = this._decoder.getCodecMeta(ByteBuffer.wrap(encodedFrame)).getSize();
		int width = size.getWidth(), height = size.getHeight();
		Picture picture = this._decoder.decodeFrame(ByteBuffer.wrap(encodedFrame), Picture.create((width + 15) & ~15, (height + 15) & ~15, ColorSpace.YUV420J).getData());
		byte[] data = new byte[width * height * 3 / 2];
		int offset = 0;
		for (int plane = 0; plane < 3; plane++)
		{
			byte[] planeData = picture.getPlaneData(plane);
			int stride = picture.getPlaneWidth(plane);
			int planeWidth = (plane == 0) ? width : width / 2, planeHeight = (plane == 0) ? height : height / 2;
			for (int y = 0; y < planeHeight; y++)
			{
				for (int x = 0; x < planeWidth; x++)
				{
					data[offset++] = (byte)(planeData[y * stride + x] + 128);
				}
			}
		}
		return new VideoBuffer(width, height, data);
	}

	/**
	 * Each packet starts with a one-byte payload descriptor, whose S bit marks the frame's first;
	 * the last packet has the marker bit. All carry the frame's 90 kHz timestamp.
	 */
	public RTPPacket[] packetize(byte[] frameData)
	{
		long now = System.currentTimeMillis();
		if (this._firstFrameTime < 0)
		{
			this._firstFrameTime = now;
		}
		long timestamp = (now - this._firstFrameTime) * super.getClockRate() / 1000;
		int count = (frameData.length + _maxPayloadSize - 1) / _maxPayloadSize;
		RTPPacket[] packets = new RTPPacket[count];
		for (int i = 0; i < count; i++)
		{
			int length = Math.min(_maxPayloadSize, frameData.length - i * _maxPayloadSize);
			byte[] payload = new byte[length + 1];
			payload[0] = (byte)((i == 0) ? 0x10 : 0x00);
			BitAssistant.copy(frameData, i * _maxPayloadSize, payload, 1, length);
			packets[i] = new RTPPacket(payload);
			packets[i].setTimestamp(timestamp);
			packets[i].setMarker(i == count - 1);
		}
		return packets;
	}

	/**
	 * Skips the payload descriptor (with its extensions) and joins the payloads from a frame's
	 * first packet to the one with the marker bit. A missing packet drops the frame.
	 */
	public byte[] depacketize(RTPPacket packet)
	{
		byte[] payload = packet.getPayload();
		if (payload == null || payload.length < 1)
		{
			return null;
		}
		int index = 1;
		if ((payload[0] & 0x80) != 0 && payload.length > 1)
		{
			int extension = payload[1];
			index = 2;
			if ((extension & 0x80) != 0)
			{
				index += ((payload[index] & 0x80) != 0) ? 2 : 1;
			}
			if ((extension & 0x40) != 0)
			{
				index++;
			}
			if ((extension & 0x30) != 0)
			{
				index++;
			}
		}
		boolean start = (payload[0] & 0x10) != 0 && (payload[0] & 0x07) == 0;
		int sequenceNumber = packet.getSequenceNumber();
		if (start)
		{
			this._frame = new ByteArrayOutputStream();
		}
		else if (this._frame != null && sequenceNumber != ((this._lastSequenceNumber + 1) & 0xffff))
		{
			this._frame = null;
		}
		this._lastSequenceNumber = sequenceNumber;
		if (this._frame == null || index > payload.length)
		{
			return null;
		}
		this._frame.write(payload, index, payload.length - index);
		if (packet.getMarker())
		{
			byte[] frame = this._frame.toByteArray();
			this._frame = null;
			return frame;
		}
		return null;
	}
}
