/*
 * Keeps a process-wide, ordered list of video codec registrations and hooks a stream's link events
 * to them. When a link initializes, an Android render provider is attached to it. When the link
 * comes up, the first registration whose format the peer negotiated supplies a decoder kept per
 * link and, if there is a local stream, an encoder that is fed the local frames. Incoming RTP is
 * depacketized and decoded through that link's decoder. When the link goes down, the sender, the
 * decoder and the render provider are torn down in that order.
 */
package fm.icelink.webrtc;

import fm.EmptyFunction;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;
import fm.icelink.Link;
import fm.icelink.LinkReceiveRTPArgs;
import fm.icelink.Stream;
import fm.icelink.StreamFormat;
import fm.icelink.StreamLinkDownArgs;
import fm.icelink.StreamLinkInitArgs;
import fm.icelink.StreamLinkUpArgs;
import fm.icelink.StreamType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A video stream over a local stream. Each link gets a view for the peer's video when it
 * initializes (LinkExtensions.getRemoteVideoControl); once it is up, the local video is encoded
 * with the first registered codec that the peer accepted and sent to it, and its video is
 * decoded into that view.
 */
public class VideoStream extends Stream
{
	/**
	 * Every registration gets this rate, so registration keys can differ only by their upper-cased
	 * names.
	 */
	private static int _clockRate = 90000;
	/**
	 * Shared by all streams in the process; each access locks the list itself.
	 */
	private static ArrayList<VideoRegistration> _registrations = new ArrayList<VideoRegistration>();

	private LocalMediaStream _localStream;
	/**
	 * Written in linkUp, read in receiveRTP and cleared in linkDown, which may run on different
	 * threads, so every access locks this map.
	 */
	private HashMap<Link, VideoCodec> _decoders = new HashMap<Link, VideoCodec>();

	/**
	 * A registration with the same name replaces the earlier one; a preferred one is offered
	 * first.
	 */
	public static void registerCodec(String encodingName, EmptyFunction<VideoCodec> createCodecCallback, boolean preferred) throws Exception
	{
		if (encodingName == null || createCodecCallback == null)
		{
			throw new Exception("An encoding name and a codec callback are required.");
		}
		VideoRegistration registration = new VideoRegistration();
		registration.setEncodingName(encodingName);
		registration.setClockRate(_clockRate);
		registration.setCreateCodecCallback(createCodecCallback);
		synchronized (_registrations)
		{
			// A new registration replaces an older one with the same key: registering "vp8" after
			// "VP8" drops the first entry before the new one is added.
			for (int i = 0; i < _registrations.size(); i++)
			{
				if (_registrations.get(i).getKey().equals(registration.getKey()))
				{
					_registrations.remove(i);
				}
			}
			// A preferred registration goes to index 0, so it is listed first in the stream's
			// formats and is the first one linkUp tries.
			_registrations.add(preferred ? 0 : _registrations.size(), registration);
		}
	}

	private static VideoRegistration[] getRegistrations()
	{
		synchronized (_registrations)
		{
			// Returns a copy taken under the lock, so callers can iterate over it and create
			// codecs without holding the lock.
			return _registrations.toArray(new VideoRegistration[0]);
		}
	}

	private static StreamFormat[] getRegisteredFormats()
	{
		VideoRegistration[] registrations = getRegistrations();
		StreamFormat[] formats = new StreamFormat[registrations.length];
		for (int i = 0; i < formats.length; i++)
		{
			formats[i] = registrations[i].toStreamFormat();
		}
		return formats;
	}

	public VideoStream(LocalMediaStream localStream)
	{
		// The formats are read once here, so a codec registered after this stream is built is not
		// among its formats.
		super(StreamType.Video, getRegisteredFormats());
		this._localStream = localStream;
		final VideoStream stream = this;
		super.addOnLinkInit(new SingleAction<StreamLinkInitArgs>() { public void invoke(StreamLinkInitArgs e) { stream.linkInit(e); } });
		super.addOnLinkUp(new SingleAction<StreamLinkUpArgs>() { public void invoke(StreamLinkUpArgs e) { stream.linkUp(e); } });
		super.addOnLinkDown(new SingleAction<StreamLinkDownArgs>() { public void invoke(StreamLinkDownArgs e) { stream.linkDown(e); } });
		super.addOnLinkReceiveRTP(new SingleAction<LinkReceiveRTPArgs>() { public void invoke(LinkReceiveRTPArgs e) { stream.receiveRTP(e); } });
	}

	private void linkInit(StreamLinkInitArgs e)
	{
		// Without a local stream the view falls back to LayoutScale.Contain.
		LayoutScale scale = (this._localStream == null) ? LayoutScale.Contain : this._localStream.getDefaultVideoScale();
		VideoRenderProvider render = new AndroidVideoRenderProvider(DefaultProviders.getAndroidContext(), scale);
		LinkExtensions.getInsertRemoteStream(e.getLink()).addVideoRenderProvider(render);
		LinkExtensions.setLocalVideoRenderProvider(e.getLink(), render, e.getStreamIndex());
	}

	private void linkUp(StreamLinkUpArgs e)
	{
		Link link = e.getLink();
		try
		{
			Stream negotiatedStream = super.getMatchingNegotiatedStream(e.getNegotiatedStreams());
			if (negotiatedStream == null)
			{
				return;
			}
			// Walks the registrations in list order, so the first one the peer also negotiated
			// wins, and the return at the end stops the search there.
			for (VideoRegistration registration : getRegistrations())
			{
				StreamFormat format = registration.toStreamFormat();
				if (format.getMatchingNegotiatedFormat(negotiatedStream.getFormats()) != null)
				{
					// A decoder is always created for the chosen codec, so video can be received
					// even when nothing is sent.
					VideoCodec decoder = registration.createCodec(CodecUsage.Decoder, e.getConference(), link, link.getPeerId(), link.getPeerState());
					synchronized (this._decoders)
					{
						this._decoders.put(link, decoder);
					}
					// With no local stream the link only receives: no encoder and no sender are
					// created.
					if (this._localStream != null)
					{
						VideoCodec encoder = registration.createCodec(CodecUsage.Encoder, e.getConference(), link, link.getPeerId(), link.getPeerState());
						RemoteVideoRenderProvider sender = new RemoteVideoRenderProvider(link, this, format, encoder);
						LinkExtensions.setRemoteVideoRenderProvider(link, sender, e.getStreamIndex());
						this._localStream.addVideoRenderProvider(sender);
					}
					Log.info(StringExtensions.format("Video codec for link: {0}", registration.getKey()));
					// If no registration matches, no decoder is stored for the link, and
					// receiveRTP then drops that link's packets.
					return;
				}
			}
		}
		catch (Exception exception)
		{
			Log.error("Could not start video on link.", exception);
		}
	}

	private void receiveRTP(LinkReceiveRTPArgs e)
	{
		VideoCodec decoder;
		synchronized (this._decoders)
		{
			decoder = this._decoders.get(e.getLink());
		}
		if (decoder != null)
		{
			// depacketize returns null until a frame's last packet arrives, so most packets end
			// here without decoding.
			byte[] encodedFrame = decoder.depacketize(e.getPacket());
			if (encodedFrame != null)
			{
				// decodeInternal returns null while the codec is being destroyed or after a logged
				// failure, and that null is passed on as it is.
				LinkExtensions.renderRemoteVideo(e.getLink(), decoder.decodeInternal(encodedFrame));
			}
		}
	}

	private void linkDown(StreamLinkDownArgs e)
	{
		Link link = e.getLink();
		int id = e.getStreamIndex();
		try
		{
			RemoteVideoRenderProvider sender = LinkExtensions.getRemoteVideoRenderProvider(link, id);
			if (sender != null)
			{
				// The sender is removed from the local stream before it is destroyed, so the local
				// stream does not hand it frames afterwards.
				this._localStream.removeVideoRenderProvider(sender);
				sender.destroy();
				LinkExtensions.unsetRemoteVideoRenderProvider(link, id);
			}
			VideoCodec decoder;
			synchronized (this._decoders)
			{
				decoder = this._decoders.remove(link);
			}
			if (decoder != null)
			{
				// The decoder is removed from the map under the lock first, so receiveRTP no
				// longer finds it once it is being destroyed.
				decoder.destroyInternal();
			}
			VideoRenderProvider render = LinkExtensions.getLocalVideoRenderProvider(link, id);
			if (render != null)
			{
				render.destroy();
				LinkExtensions.unsetLocalVideoRenderProvider(link, id);
			}
		}
		catch (Exception exception)
		{
			Log.error("Could not stop video on link.", exception);
		}
		// Placed outside the try, so the link's remote stream is cleaned up even when an earlier
		// teardown step throws.
		LinkExtensions.getDeleteRemoteStream(link);
	}
}
