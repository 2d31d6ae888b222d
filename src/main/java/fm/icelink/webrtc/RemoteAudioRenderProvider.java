/*
 * Acts as a render provider for the local audio stream, but sends each buffer to one link's peer.
 * It encodes the audio, packetizes each encoded frame into RTP packets, and sends them on that
 * link under its stream and format.
 */
package fm.icelink.webrtc;

import fm.icelink.Link;
import fm.icelink.RTPPacket;
import fm.icelink.Stream;
import fm.icelink.StreamFormat;

/**
 * Renders local audio to a link's peer: encodes, packetizes and sends it.
 */
class RemoteAudioRenderProvider extends AudioRenderProvider
{
	private Link _link;
	private Stream _stream;
	private StreamFormat _format;
	private AudioCodec _encoder;

	public RemoteAudioRenderProvider(Link link, Stream stream, StreamFormat format, AudioCodec encoder)
	{
		this._link = link;
		this._stream = stream;
		this._format = format;
		this._encoder = encoder;
	}

	public void initialize(AudioRenderInitializeArgs renderArgs)
	{
	}

	public void render(AudioBuffer frame) throws Exception
	{
		// One buffer may yield no encoded frame (null), or several; null entries are skipped.
		byte[][] encodedFrames = this._encoder.encodeInternal(frame);
		if (encodedFrames == null)
		{
			return;
		}
		for (byte[] encodedFrame : encodedFrames)
		{
			if (encodedFrame != null)
			{
				for (RTPPacket packet : this._encoder.packetize(encodedFrame))
				{
					this._link.sendRTP(this._stream, this._format, packet);
				}
			}
		}
	}

	/**
	 * Destroying the encoder makes later encodes return null, so late buffers send nothing.
	 */
	public void destroy()
	{
		this._encoder.destroyInternal();
	}
}
