/*
 * Describes one media stream by its type and formats, and carries settings for that stream:
 * encryption mode, queue bound and jitter delay. It also passes link events on to the handlers
 * registered on the stream. Package code turns the stream into an ICEMediaStream for the offer
 * with toICEMediaStream, and back with fromICEMediaStream. It then pairs the local stream with the
 * negotiated one through equals, which compares type and shared formats. The raise and doRaise
 * methods copy link-level event data into per-stream args that hold the stream's index, and send
 * any handler exception to the link.
 */
package fm.icelink;

import fm.AsyncException;
import fm.Delegate;
import fm.IntegerHolder;
import fm.SingleAction;

import java.util.ArrayList;

/**
 * A media stream that a conference offers on each of its links. Its handlers hear every link's
 * init, up and down, and the RTP and RTCP that each link receives for it.
 */
public class Stream
{
	private StreamType _type;
	private StreamFormat[] _formats;
	private EncryptionMode _encryptionMode;
	/**
	 * -1 by default; fromICEMediaStream copies the media stream's value over it.
	 */
	private int _maxQueuedPackets = -1;
	/**
	 * 0 by default, so there is no jitter buffer unless this is set or copied from a negotiated
	 * media stream.
	 */
	private int _jitterBufferDelay = 0;
	/**
	 * Set by a link on the stream it negotiated, when a jitter delay was agreed.
	 */
	JitterBuffer _jitterBuffer;

	/**
	 * Each handler field holds the Delegate.combine of the handlers added and is null when there
	 * are none; the raise methods read it once into a local.
	 */
	private SingleAction<StreamLinkInitArgs> _onLinkInit;
	private SingleAction<StreamLinkUpArgs> _onLinkUp;
	private SingleAction<StreamLinkDownArgs> _onLinkDown;
	private SingleAction<LinkReceiveRTPArgs> _onLinkReceiveRTP;
	private SingleAction<LinkReceiveRTCPArgs> _onLinkReceiveRTCP;

	public Stream(StreamType type, StreamFormat[] formats)
	{
		_type = type;
		_formats = formats;
	}

	public StreamType getType() { return _type; }

	public StreamFormat[] getFormats() { return _formats; }

	/**
	 * The primary format: the first.
	 */
	public StreamFormat getFormat()
	{
		return (_formats == null || _formats.length == 0) ? null : _formats[0];
	}

	/**
	 * Null leaves the mode to the negotiation's default (DTLS-SRTP).
	 */
	public EncryptionMode getEncryptionMode() { return _encryptionMode; }
	public void setEncryptionMode(EncryptionMode value) { _encryptionMode = value; }

	/**
	 * -1 leaves the socket's queue unbounded.
	 */
	public int getMaxQueuedPackets() { return _maxQueuedPackets; }
	public void setMaxQueuedPackets(int value) { _maxQueuedPackets = value; }

	/**
	 * Above 0, received RTP passes a jitter buffer.
	 */
	public int getJitterBufferDelay() { return _jitterBufferDelay; }
	public void setJitterBufferDelay(int value) { _jitterBufferDelay = value; }

	public void addOnLinkInit(SingleAction<StreamLinkInitArgs> value) { _onLinkInit = Delegate.combine(_onLinkInit, value); }
	public void removeOnLinkInit(SingleAction<StreamLinkInitArgs> value) { _onLinkInit = Delegate.remove(_onLinkInit, value); }

	public void addOnLinkUp(SingleAction<StreamLinkUpArgs> value) { _onLinkUp = Delegate.combine(_onLinkUp, value); }
	public void removeOnLinkUp(SingleAction<StreamLinkUpArgs> value) { _onLinkUp = Delegate.remove(_onLinkUp, value); }

	public void addOnLinkDown(SingleAction<StreamLinkDownArgs> value) { _onLinkDown = Delegate.combine(_onLinkDown, value); }
	public void removeOnLinkDown(SingleAction<StreamLinkDownArgs> value) { _onLinkDown = Delegate.remove(_onLinkDown, value); }

	public void addOnLinkReceiveRTP(SingleAction<LinkReceiveRTPArgs> value) { _onLinkReceiveRTP = Delegate.combine(_onLinkReceiveRTP, value); }
	public void removeOnLinkReceiveRTP(SingleAction<LinkReceiveRTPArgs> value) { _onLinkReceiveRTP = Delegate.remove(_onLinkReceiveRTP, value); }

	public void addOnLinkReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value) { _onLinkReceiveRTCP = Delegate.combine(_onLinkReceiveRTCP, value); }
	public void removeOnLinkReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value) { _onLinkReceiveRTCP = Delegate.remove(_onLinkReceiveRTCP, value); }

	/**
	 * A stream equals another of the same type that shares a format with it, so a local stream
	 * equals the stream negotiated from it.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		// When this side's format list is null, nothing matches, even a stream of the same type. A
		// null list on the other side goes to getMatchingNegotiatedFormat, which returns null for
		// it.
		if (!(obj instanceof Stream) || ((Stream)obj).getType() != _type || _formats == null)
		{
			return false;
		}
		// One matching format is enough. A local stream offering opus/48000/2 and VP8/90000 equals
		// a negotiated stream of the same type that holds only OPUS/48000/2, because names match
		// whatever their case.
		for (StreamFormat format : _formats)
		{
			if (format.getMatchingNegotiatedFormat(((Stream)obj).getFormats()) != null)
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		// Only the type is hashed, because equal streams always share a type while their format
		// lists can differ.
		return (_type == null) ? 0 : _type.hashCode();
	}

	/**
	 * The first negotiated stream that equals this one, or null.
	 */
	public Stream getMatchingNegotiatedStream(Stream[] negotiatedStreams)
	{
		if (negotiatedStreams != null)
		{
			for (Stream negotiatedStream : negotiatedStreams)
			{
				// equals runs on this stream, so this stream's formats are the ones searched for
				// in each negotiated stream's list.
				if (equals(negotiatedStream))
				{
					return negotiatedStream;
				}
			}
		}
		return null;
	}

	/**
	 * Builds the ICE media stream that offers this stream. Its formats take dynamic payload types
	 * from fmtp on; the next free one is returned in fmtpHolder.
	 */
	static ICEMediaStream toICEMediaStream(Stream stream, int fmtp, IntegerHolder fmtpHolder, TransportAddress[] serverAddresses, int index) throws Exception
	{
		// Payload types are handed out in format order. With fmtp 96 and two formats, the formats
		// get 96 and 97, and 98 goes into fmtpHolder for the next stream.
		ICEMediaFormat[] mediaFormats = new ICEMediaFormat[stream.getFormats().length];
		for (int i = 0; i < mediaFormats.length; i++)
		{
			StreamFormat format = stream.getFormats()[i];
			mediaFormats[i] = new ICEMediaFormat(fmtp++, format.getEncodingName(), format.getClockRate(), format.getEncodingParameters());
		}
		fmtpHolder.setValue(fmtp);
		// An unset mode offers an empty encryption list instead of a list that holds null.
		EncryptionMode[] encryptionModes = (stream.getEncryptionMode() == null) ? new EncryptionMode[0] : new EncryptionMode[] { stream.getEncryptionMode() };
		// The SDP media type is the stream type's name in lower case, which fromICEMediaStream
		// matches back while ignoring case.
		return new ICEMediaStream(serverAddresses, mediaFormats, stream.getType().toString().toLowerCase(), RtpMode.Avp, Direction.SendReceive, encryptionModes, EncryptionRole.Default, true, false, index);
	}

	/**
	 * Builds the stream that an ICE media stream carries, with its negotiated payload types.
	 */
	static Stream fromICEMediaStream(ICEMediaStream mediaStream)
	{
		ArrayList<StreamFormat> formats = new ArrayList<StreamFormat>();
		for (ICEMediaFormat mediaFormat : mediaStream.getMediaFormats())
		{
			StreamFormat format = new StreamFormat(mediaFormat.getEncodingName(), mediaFormat.getClockRate(), mediaFormat.getEncodingParameters());
			format.setPayloadType(mediaFormat.getRtpPayloadType());
			formats.add(format);
		}
		// The loop does not stop at a match, so the last type whose name matches wins; the type
		// stays null when none matches.
		StreamType type = null;
		for (StreamType t : StreamType.values())
		{
			if (t.toString().equalsIgnoreCase(mediaStream.getSdpMediaType()))
			{
				type = t;
			}
		}
		// The encryption mode is not read from the media stream, so it stays null on the result.
		Stream stream = new Stream(type, formats.toArray(new StreamFormat[0]));
		stream.setMaxQueuedPackets(mediaStream._maxQueuedPackets);
		stream.setJitterBufferDelay(mediaStream._jitterBufferDelay);
		return stream;
	}

	void raiseInit(LinkInitArgs linkArgs, int index) throws Exception
	{
		// The per-stream args are built from the link's args, with this stream's index added.
		StreamLinkInitArgs args = new StreamLinkInitArgs();
		args.setLink(linkArgs.getLink());
		args.setConference(linkArgs.getConference());
		args.setInitiator(linkArgs.getInitiator());
		args.setStreamIndex(index);
		args.setDynamicProperties(linkArgs.getDynamicProperties());
		// The field is read once into a local, so a concurrent remove that sets the field to null
		// between the check and the call cannot lead to invoking null.
		SingleAction<StreamLinkInitArgs> onEvent = _onLinkInit;
		if (onEvent != null)
		{
			try
			{
				onEvent.invoke(args);
			}
			catch (Exception e)
			{
				// A handler's exception does not reach the caller; it goes to the link's handlers
				// or is thrown asynchronously.
				raiseUnhandledException(args.getLink(), e, "Stream -> OnLinkInit");
			}
		}
	}

	void raiseUp(LinkUpArgs linkArgs, int index) throws Exception
	{
		StreamLinkUpArgs args = new StreamLinkUpArgs();
		args.setLink(linkArgs.getLink());
		args.setConference(linkArgs.getConference());
		args.setNegotiatedStreams(linkArgs.getNegotiatedStreams());
		args.setStreamIndex(index);
		args.setDynamicProperties(linkArgs.getDynamicProperties());
		SingleAction<StreamLinkUpArgs> onEvent = _onLinkUp;
		if (onEvent != null)
		{
			try
			{
				onEvent.invoke(args);
			}
			catch (Exception e)
			{
				raiseUnhandledException(args.getLink(), e, "Stream -> OnLinkUp");
			}
		}
	}

	void raiseDown(LinkDownArgs linkArgs, int index) throws Exception
	{
		StreamLinkDownArgs args = new StreamLinkDownArgs();
		args.setLink(linkArgs.getLink());
		args.setConference(linkArgs.getConference());
		args.setException(linkArgs.getException());
		args.setReason(linkArgs.getReason());
		args.setDeadStreamDetected(linkArgs.getDeadStreamDetected());
		args.setStreamIndex(index);
		args.setDynamicProperties(linkArgs.getDynamicProperties());
		SingleAction<StreamLinkDownArgs> onEvent = _onLinkDown;
		if (onEvent != null)
		{
			try
			{
				onEvent.invoke(args);
			}
			catch (Exception e)
			{
				raiseUnhandledException(args.getLink(), e, "Stream -> OnLinkDown");
			}
		}
	}

	void doRaiseReceiveRTP(Link link, RTPPacket packet, int index, StreamFormat format) throws Exception
	{
		// The args are built only when a handler is present, so a packet with no listener costs no
		// allocation.
		SingleAction<LinkReceiveRTPArgs> onEvent = _onLinkReceiveRTP;
		if (onEvent != null)
		{
			LinkReceiveRTPArgs args = new LinkReceiveRTPArgs();
			args.setLink(link);
			args.setConference(link.getConference());
			args.setPacket(packet);
			args.setStream(this);
			args.setStreamIndex(index);
			args.setStreamFormat(format);
			try
			{
				onEvent.invoke(args);
			}
			catch (Exception e)
			{
				raiseUnhandledException(link, e, "Stream -> OnLinkReceiveRTP");
			}
		}
	}

	void doRaiseReceiveRTCP(Link link, RTCPPacket[] packets, int index) throws Exception
	{
		SingleAction<LinkReceiveRTCPArgs> onEvent = _onLinkReceiveRTCP;
		if (onEvent != null)
		{
			LinkReceiveRTCPArgs args = new LinkReceiveRTCPArgs();
			args.setLink(link);
			args.setConference(link.getConference());
			args.setPackets(packets);
			args.setStream(this);
			args.setStreamIndex(index);
			try
			{
				onEvent.invoke(args);
			}
			catch (Exception e)
			{
				raiseUnhandledException(link, e, "Stream -> OnLinkReceiveRTCP");
			}
		}
	}

	/**
	 * A handler's exception goes to the link's unhandled-exception handlers, or is thrown on its
	 * own thread when none takes it.
	 */
	private static void raiseUnhandledException(Link link, Exception exception, String source) throws Exception
	{
		// A null link skips the link's handlers and goes straight to asyncThrow with the given
		// source label.
		if (link == null || !link.raiseUnhandledException(exception))
		{
			AsyncException.asyncThrow(exception, source);
		}
	}
}
