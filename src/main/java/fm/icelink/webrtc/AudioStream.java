/*
 * Keeps a process-wide, ordered list of audio codec registrations and offers their formats when a
 * stream is built. When a link comes up, the first registration whose format the peer negotiated
 * yields a decoder that feeds a local audio render provider. If there is a local stream, it also
 * yields an encoder wrapped in a RemoteAudioRenderProvider that the local stream renders into.
 * Incoming RTP is looked up by link in the decoder map, depacketized, decoded and rendered.
 * linkDown tears down the sender, the decoder and the local render provider for that link and
 * stream index.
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
 * An audio stream over a local stream: once a link is up, the local audio is encoded with the
 * first registered codec that the peer accepted and sent to it, and its audio is decoded and
 * played.
 */
public class AudioStream extends Stream
{
	/**
	 * Shared by every AudioStream. It is guarded by synchronizing on the list itself, and its
	 * order is the order codecs are offered and tried in.
	 */
	private static ArrayList<AudioRegistration> _registrations = new ArrayList<AudioRegistration>();

	private LocalMediaStream _localStream;
	private HashMap<Link, AudioCodec> _decoders = new HashMap<Link, AudioCodec>();

	/**
	 * A registration with the same key replaces the earlier one; a preferred one is offered
	 * first.
	 */
	public static void registerCodec(String encodingName, int clockRate, int channels, EmptyFunction<AudioCodec> createCodecCallback, boolean preferred) throws Exception
	{
		if (encodingName == null || createCodecCallback == null)
		{
			throw new Exception("An encoding name and a codec callback are required.");
		}
		AudioRegistration registration = new AudioRegistration();
		registration.setEncodingName(encodingName);
		registration.setClockRate(clockRate);
		registration.setChannels(channels);
		registration.setCreateCodecCallback(createCodecCallback);
		synchronized (_registrations)
		{
			for (int i = 0; i < _registrations.size(); i++)
			{
				// A same-key registration is removed first, so re-registering replaces the old
				// entry rather than duplicating it.
				if (_registrations.get(i).getKey().equals(registration.getKey()))
				{
					_registrations.remove(i);
				}
			}
			// Index 0 puts a preferred codec ahead of all earlier ones; otherwise it goes last.
			_registrations.add(preferred ? 0 : _registrations.size(), registration);
		}
	}

	private static AudioRegistration[] getRegistrations()
	{
		synchronized (_registrations)
		{
			// Returns a snapshot, so callers can iterate while other threads register codecs.
			return _registrations.toArray(new AudioRegistration[0]);
		}
	}

	private static StreamFormat[] getRegisteredFormats()
	{
		AudioRegistration[] registrations = getRegistrations();
		StreamFormat[] formats = new StreamFormat[registrations.length];
		for (int i = 0; i < formats.length; i++)
		{
			formats[i] = registrations[i].toStreamFormat();
		}
		return formats;
	}

	public AudioStream(LocalMediaStream localStream)
	{
		// Formats are read once here, so codecs registered after this stream is built are not
		// offered by it.
		super(StreamType.Audio, getRegisteredFormats());
		this._localStream = localStream;
		final AudioStream stream = this;
		super.addOnLinkInit(new SingleAction<StreamLinkInitArgs>() { public void invoke(StreamLinkInitArgs e) { LinkExtensions.getInsertRemoteStream(e.getLink()); } });
		super.addOnLinkUp(new SingleAction<StreamLinkUpArgs>() { public void invoke(StreamLinkUpArgs e) { stream.linkUp(e); } });
		super.addOnLinkDown(new SingleAction<StreamLinkDownArgs>() { public void invoke(StreamLinkDownArgs e) { stream.linkDown(e); } });
		super.addOnLinkReceiveRTP(new SingleAction<LinkReceiveRTPArgs>() { public void invoke(LinkReceiveRTPArgs e) { stream.receiveRTP(e); } });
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
			// Tries registrations in list order, so the first one the peer accepted wins and the
			// method returns after it. When none match, the link gets no audio.
			for (AudioRegistration registration : getRegistrations())
			{
				StreamFormat format = registration.toStreamFormat();
				if (format.getMatchingNegotiatedFormat(negotiatedStream.getFormats()) != null)
				{
					AudioCodec decoder = registration.createCodec(CodecUsage.Decoder, e.getConference(), link, link.getPeerId(), link.getPeerState());
					AudioRenderProvider render = new AndroidAudioRenderProvider();
					AudioRenderInitializeArgs initializeArgs = new AudioRenderInitializeArgs();
					initializeArgs.setClockRate(registration.getClockRate());
					initializeArgs.setChannels(registration.getChannels());
					// Sets up the playback provider with the registration's clock rate and channel
					// count before any decoded audio reaches it.
					render.initializeInternal(initializeArgs);
					LinkExtensions.getInsertRemoteStream(link).addAudioRenderProvider(render);
					LinkExtensions.setLocalAudioRenderProvider(link, render, e.getStreamIndex());
					synchronized (this._decoders)
					{
						// Keyed by link, so receiveRTP finds the decoder without touching the
						// other providers.
						this._decoders.put(link, decoder);
					}
					// Without a local stream the link only receives audio, so no encoder or sender
					// is made.
					if (this._localStream != null)
					{
						AudioCodec encoder = registration.createCodec(CodecUsage.Encoder, e.getConference(), link, link.getPeerId(), link.getPeerState());
						RemoteAudioRenderProvider sender = new RemoteAudioRenderProvider(link, this, format, encoder);
						LinkExtensions.setRemoteAudioRenderProvider(link, sender, e.getStreamIndex());
						this._localStream.addAudioRenderProvider(sender);
					}
					Log.info(StringExtensions.format("Audio codec for link: {0}", registration.getKey()));
					return;
				}
			}
		}
		catch (Exception exception)
		{
			Log.error("Could not start audio on link.", exception);
		}
	}

	private void receiveRTP(LinkReceiveRTPArgs e)
	{
		AudioCodec decoder;
		synchronized (this._decoders)
		{
			decoder = this._decoders.get(e.getLink());
		}
		if (decoder != null)
		{
			// Returns null while a frame is still incomplete, and nothing is decoded for that
			// packet.
			byte[] encodedFrame = decoder.depacketize(e.getPacket());
			if (encodedFrame != null)
			{
				LinkExtensions.renderRemoteAudio(e.getLink(), decoder.decodeInternal(encodedFrame));
			}
		}
	}

	private void linkDown(StreamLinkDownArgs e)
	{
		Link link = e.getLink();
		int id = e.getStreamIndex();
		try
		{
			RemoteAudioRenderProvider sender = LinkExtensions.getRemoteAudioRenderProvider(link, id);
			if (sender != null)
			{
				// Removing the sender from the local stream before destroying it stops capture
				// from rendering into the destroyed encoder. A sender exists only when linkUp had
				// a local stream.
				this._localStream.removeAudioRenderProvider(sender);
				sender.destroyInternal();
				LinkExtensions.unsetRemoteAudioRenderProvider(link, id);
			}
			AudioCodec decoder;
			synchronized (this._decoders)
			{
				decoder = this._decoders.remove(link);
			}
			if (decoder != null)
			{
				decoder.destroyInternal();
			}
			AudioRenderProvider render = LinkExtensions.getLocalAudioRenderProvider(link, id);
			if (render != null)
			{
				render.destroyInternal();
				LinkExtensions.unsetLocalAudioRenderProvider(link, id);
			}
		}
		catch (Exception exception)
		{
			Log.error("Could not stop audio on link.", exception);
		}
		// Runs after the catch, so it happens even when the teardown above failed.
		LinkExtensions.getDeleteRemoteStream(link);
	}
}
