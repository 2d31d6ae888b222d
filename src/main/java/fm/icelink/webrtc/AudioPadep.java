package fm.icelink.webrtc;

import fm.icelink.RTPPacket;

/**
 * A WebRTC payload depacketizer.
 *
 */
public abstract class AudioPadep extends Padep
{
	private int _timestamp;
	
	protected AudioPadep()
	{
		this._timestamp = 0;
	}
	
	/**
	 * Returns the current timestamp, then advances it by the packet's sample count. For example,
	 * 20 ms at 48000 Hz advances it by 960.
	 */
	public long getNextTimestamp(int clockRate, int milliseconds)
	{
		int timestamp = this._timestamp;
		this._timestamp += milliseconds * clockRate / 1000;
		return timestamp;
	}
	
	/**
	 * Packetize some audio data.
	 * @param frame The encoded frame.
	 * @param offset The offset in the encoded frame.
	 * @param length The length in the encoded frame.
	 * @return The packet.
	 */
	public abstract RTPPacket[] packetize(byte[] frame, int offset, int length);
}
