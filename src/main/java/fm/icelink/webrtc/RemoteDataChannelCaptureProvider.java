package fm.icelink.webrtc;

/**
 * Receives data channel buffers from a link's peer.
 */
abstract class RemoteDataChannelCaptureProvider
{
}
