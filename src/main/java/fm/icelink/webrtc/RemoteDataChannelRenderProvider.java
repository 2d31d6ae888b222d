package fm.icelink.webrtc;

/**
 * Sends data channel buffers to a link's peer.
 */
abstract class RemoteDataChannelRenderProvider
{
	/**
	 * @return The number of bytes sent, or -1.
	 */
	public abstract int render(DataChannelBuffer buffer);
}
