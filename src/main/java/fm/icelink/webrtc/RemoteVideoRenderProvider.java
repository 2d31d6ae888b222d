/*
 * Acts as a render provider for the local video stream, but sends each frame to one link's peer.
 * It encodes the frame, packetizes it into RTP packets, and sends them on the link.
 */
package fm.icelink.webrtc;

import fm.icelink.Link;
import fm.icelink.RTPPacket;
import fm.icelink.Stream;
import fm.icelink.StreamFormat;

/**
 * Renders local video to a link's peer: encodes, packetizes and sends it.
 */
class RemoteVideoRenderProvider extends VideoRenderProvider
{
	private Link _link;
	private Stream _stream;
	private StreamFormat _format;
	private VideoCodec _encoder;

	public RemoteVideoRenderProvider(Link link, Stream stream, StreamFormat format, VideoCodec encoder)
	{
		this._link = link;
		this._stream = stream;
		this._format = format;
		this._encoder = encoder;
	}

	public Object getControl()
	{
		// Nothing is shown on this device, so there is no view to return.
		return null;
	}

	public void render(VideoBuffer frame) throws Exception
	{
		// A null result means no frame to send this time.
		byte[] encodedFrame = this._encoder.encodeInternal(frame);
		if (encodedFrame != null)
		{
			for (RTPPacket packet : this._encoder.packetize(encodedFrame))
			{
				this._link.sendRTP(this._stream, this._format, packet);
			}
		}
	}

	public void destroy()
	{
		this._encoder.destroyInternal();
	}
}
