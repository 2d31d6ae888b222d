package fm.icelink.webrtc;

import fm.IntegerExtensions;
import fm.Log;
import fm.StringExtensions;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.RTPPacket;

/**
 * A WebRTC video codec.
 */
public abstract class VideoCodec extends Codec
{
	/**
	 * Decode a video frame.
	 * @param encodedFrame The encoded video frame.
	 * @return The decoded video frame.
	 */
	public abstract VideoBuffer decode(byte[] encodedFrame);

	/**
	 * Returns null while destroying or after a logged failure.
	 */
	VideoBuffer decodeInternal(byte[] encodedFrame)
	{
		this.__decoding = true;
		try
		{
			if (this.__destroying)
			{
				return null;
			}
			return this.decode(encodedFrame);
		}
		catch (Exception exception)
		{
			Log.error(StringExtensions.format("Could not decode video frame ({0}).", super.getEncodingName()), exception);
			return null;
		}
		finally
		{
			this.__decoding = false;
		}
	}

	/**
	 * Depacketize an RTP packet.
	 * @return The encoded frame once its last packet arrived, else null.
	 */
	public abstract byte[] depacketize(RTPPacket packet);

	/**
	 * Encode a video frame.
	 * @param videoBuffer The video frame to encode.
	 * @return The encoded video frame.
	 */
	public abstract byte[] encode(VideoBuffer videoBuffer);

	/**
	 * Returns null while destroying or after a logged failure.
	 */
	byte[] encodeInternal(VideoBuffer videoBuffer)
	{
		this.__encoding = true;
		try
		{
			if (this.__destroying)
			{
				return null;
			}
			return this.encode(videoBuffer);
		}
		catch (Exception exception)
		{
			Log.error(StringExtensions.format("Could not encode video frame ({0}).", super.getEncodingName()), exception);
			return null;
		}
		finally
		{
			this.__encoding = false;
		}
	}

	/**
	 * Packetize an encoded frame.
	 * @param frameData The encoded frame.
	 * @return The packets.
	 */
	public abstract RTPPacket[] packetize(byte[] frameData);

	/**
	 * Initialize the codec.
	 */
	public boolean initialize(CodecUsage usage, Conference conference, Link link, String peerId, Object peerState, String encodingName, int clockRate) throws Exception
	{
		return super.initializeBase(usage, conference, link, peerId, peerState, encodingName, clockRate);
	}

	public String toString()
	{
		return StringExtensions.format("{0}, {1}Hz", super.getEncodingName(), IntegerExtensions.toString(super.getClockRate()));
	}
}
