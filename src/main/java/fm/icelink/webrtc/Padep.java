package fm.icelink.webrtc;

import fm.icelink.RTPPacket;

/**
 * A WebRTC payload packetizer and depacketizer.
 */
public abstract class Padep
{
	/**
	 * Depacketize an RTP packet.
	 * @return The encoded frame, or null while it is incomplete.
	 */
	public abstract byte[] depacketize(RTPPacket packet);
}
