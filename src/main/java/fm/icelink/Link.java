/*
 * Runs one peer connection on top of an ICE agent. initializeInternal resolves each configured
 * server address by DNS into _resolvedServerAddresses. createInternal or acceptInternal then
 * builds the agent on first use, from those addresses and from media streams derived from the base
 * link's streams, and wires its events to private handlers. Those handlers either read the
 * caller's success, failure or complete callbacks back out of the event args' dynamic values and
 * invoke them, or raise the base link's events. Incoming RTP can pass through a per-stream jitter
 * buffer before it is raised with a stream index. Initialization must finish before the agent is
 * built, and the agent must exist before remote candidates are added.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.Dns;
import fm.DoubleAction;
import fm.EmptyAction;
import fm.Global;
import fm.Holder;
import fm.IntegerHolder;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;

import java.util.ArrayList;

/**
 * Represents a connection in IceLink between two clients, negotiated and carried by an ICE agent.
 */
public class Link extends BaseLink {
	/**
	 * Keys under which each ICE media stream stores two dynamic values: its configured Stream
	 * (written while the agent is built) and its negotiated Stream (written when the agent comes
	 * up).
	 */
	private static String _streamKey = "fm.icelink.stream";
	private static String _negotiatedStreamKey = "fm.icelink.negotiatedStream";
	/**
	 * One slot per configured server address, filled by index as DNS callbacks arrive; it is an
	 * empty array when no servers are configured, and it is handed to the agent and to every media
	 * stream.
	 */
	private TransportAddress[] _resolvedServerAddresses;
	/**
	 * Built lazily by the first create or accept call; while it is null, close completes at once
	 * and both send methods return -1.
	 */
	private ICEAgent _agent = null;
	/**
	 * Counts DNS lookups still outstanding; only the callback that brings it to zero invokes the
	 * completion action.
	 */
	private int _resolvesRemaining = 0;
	private Object _resolvesRemainingLock = new Object();

	@Override
	void acceptInternal(final AcceptArgs acceptArgs, final EmptyAction success, final SingleAction<Exception> failure) throws Exception, TLSFatalAlert {
		// Accepting builds a Controlled agent only when none exists yet; an agent already built by
		// createInternal keeps its role.
		if (_agent == null) {
			_agent = createAgent(ICEAgentRole.Controlled);
			attachEvents();
		}
		final Link link = this;
		ICEAcceptArgs args = new ICEAcceptArgs(acceptArgs.getOfferAnswer());
		// Exceptions thrown by the handlers are swallowed here, so an error in a callback never
		// propagates back into the agent.
		args.setOnFailure(new SingleAction<ICEAcceptFailureArgs>() {
			public void invoke(ICEAcceptFailureArgs e) {
				try {
					link.onAcceptInternalFailure(e);
				}
				catch (Exception ex) {
				}
			}
		});
		args.setOnSuccess(new SingleAction<ICEAcceptSuccessArgs>() {
			public void invoke(ICEAcceptSuccessArgs e) {
				try {
					link.onAcceptInternalSuccess(e);
				}
				catch (Exception ex) {
				}
			}
		});
		// The caller's callbacks travel on the args as dynamic values; onAcceptInternalSuccess and
		// onAcceptInternalFailure read them back by these same key strings, so the keys must stay
		// in step.
		args.setDynamicValue("success", success);
		args.setDynamicValue("failure", failure);
		_agent.accept(args);
	}

	@Override
	void addRemoteCandidateInternal(Candidate candidate) throws Exception {
		// This dereferences the agent directly, so create or accept must already have run.
		_agent.addRemoteCandidate(candidate);
	}

	/**
	 * Called once per agent, right after it is created, so each agent event reaches exactly one
	 * private handler.
	 */
	private void attachEvents() throws Exception {
		final Link link = this;
		_agent.addOnInit(new SingleAction<ICEAgentInitArgs>() {
			public void invoke(ICEAgentInitArgs e) {
				try {
					link.onAgentInit(e);
				}
				catch (Exception ex) {
				}
			}
		});
		_agent.addOnUp(new SingleAction<ICEAgentUpArgs>() {
			public void invoke(ICEAgentUpArgs e) {
				try {
					link.onAgentUp(e);
				}
				catch (Exception ex) {
				}
			}
		});
		_agent.addOnCandidate(new SingleAction<ICEAgentCandidateArgs>() {
			public void invoke(ICEAgentCandidateArgs e) {
				try {
					link.onAgentCandidate(e);
				}
				catch (Exception ex) {
				}
			}
		});
		_agent.addOnReceiveRTP(new SingleAction<ICEAgentReceiveRTPArgs>() {
			public void invoke(ICEAgentReceiveRTPArgs e) {
				try {
					link.onAgentReceiveRTP(e);
				}
				catch (Exception ex) {
				}
			}
		});
		_agent.addOnReceiveRTCP(new SingleAction<ICEAgentReceiveRTCPArgs>() {
			public void invoke(ICEAgentReceiveRTCPArgs e) {
				try {
					link.onAgentReceiveRTCP(e);
				}
				catch (Exception ex) {
				}
			}
		});
		_agent.addOnDown(new SingleAction<ICEAgentDownArgs>() {
			public void invoke(ICEAgentDownArgs e) {
				try {
					link.onAgentDown(e);
				}
				catch (Exception ex) {
				}
			}
		});
	}

	@Override
	void closeInternal(final CloseArgs closeArgs, final SingleAction<Exception> complete) throws Exception {
		// With no agent there is nothing to tear down, so the completion runs synchronously with a
		// null exception.
		if (_agent == null) {
			complete.invoke(null);
		}
		else {
			final Link link = this;
			ICEDisconnectArgs disconnectArgs = new ICEDisconnectArgs(closeArgs.getReason());
			disconnectArgs.setOnComplete(new SingleAction<ICEDisconnectCompleteArgs>() {
				public void invoke(ICEDisconnectCompleteArgs e) {
					try {
						link.onDisconnectComplete(e);
					}
					catch (Exception ex) {
					}
				}
			});
			// onDisconnectComplete retrieves this action under the same key and passes it the
			// agent's exception.
			disconnectArgs.setDynamicValue("complete", complete);
			_agent.disconnect(disconnectArgs);
		}
	}

	private ICEAgent createAgent(ICEAgentRole role) throws Exception, TLSFatalAlert {
		// getMediaStreams also stores each configured Stream on its media stream, and
		// _resolvedServerAddresses must already be filled, which is why initialization has to
		// complete first.
		ICEAgent agent = new ICEAgent(role, _resolvedServerAddresses, getMediaStreams(), super.getRelayUsernames(), super.getRelayRealms(), super.getRelayPasswords(), super.getDtlsCertificate());
		// This null-safe comparison turns early candidates on only when the mode is Early; a null
		// mode yields false.
		agent.setEarlyCandidates(super.getCandidateMode() == null ? super.getCandidateMode() == CandidateMode.Early : super.getCandidateMode().equals(CandidateMode.Early));
		agent.setEarlyCandidatesTimeout(super.getEarlyCandidatesTimeout());
		agent.setVirtualAdapters(super.getVirtualAdapters());
		agent.setSuppressPrivateCandidates(super.getSuppressPrivateCandidates());
		agent.setSuppressPublicCandidates(super.getSuppressPublicCandidates());
		agent.setSuppressRelayCandidates(super.getSuppressRelayCandidates());
		return agent;
	}

	@Override
	void createInternal(CreateArgs createArgs, boolean controlling, final SingleAction<OfferAnswer> success, final SingleAction<Exception> failure) throws Exception, TLSFatalAlert {
		if (_agent == null) {
			// The controlling flag picks the role only on the first call; later calls reuse the
			// existing agent.
			_agent = createAgent(controlling ? ICEAgentRole.Controlling : ICEAgentRole.Controlled);
			attachEvents();
		}
		final Link link = this;
		ICECreateArgs args = new ICECreateArgs();
		args.setOnFailure(new SingleAction<ICECreateFailureArgs>() {
			public void invoke(ICECreateFailureArgs e) {
				try {
					link.onCreateInternalFailure(e);
				}
				catch (Exception ex) {
				}
			}
		});
		args.setOnSuccess(new SingleAction<ICECreateSuccessArgs>() {
			public void invoke(ICECreateSuccessArgs e) {
				try {
					link.onCreateInternalSuccess(e);
				}
				catch (Exception ex) {
				}
			}
		});
		args.setDynamicValue("success", success);
		args.setDynamicValue("failure", failure);
		_agent.create(args);
	}

	private void dnsResolveCallback(String[] serverIPAddresses, Object stateObj) {
		LinkInitializeState state = (LinkInitializeState)stateObj;
		// A null or empty lookup result falls back to the loopback address, so the slot is still
		// filled. Only the first resolved address is used.
		if (serverIPAddresses == null || ArrayExtensions.getLength(serverIPAddresses) == 0) {
			serverIPAddresses = new String[] { "127.0.0.1" };
		}
		TransportAddress address = new TransportAddress(serverIPAddresses[0], state.getPort());
		Log.infoFormat("Server address resolved to {0}.", new String[] { address.toString() });
		// The lock guards both the slot write and the counter. With three servers, the callbacks
		// take the counter from 3 to 2 to 1 to 0, and only the third reaches the completion call,
		// which runs outside the lock.
		synchronized (_resolvesRemainingLock) {
			_resolvedServerAddresses[state.getIndex()] = address;
			_resolvesRemaining -= 1;
			if (_resolvesRemaining > 0) {
				return;
			}
		}
		if (state.getComplete() != null) {
			state.getComplete().invoke(this);
		}
	}

	private void doRaiseReceiveRTCP(RTCPPacket[] packets, ICEMediaStream mediaStream) throws Exception {
		Stream stream = Stream.fromICEMediaStream(mediaStream);
		// The index counts configured streams of the same type that come before the matching one.
		// For streams [audio A, video V, audio B] and a packet on B: A has the same type but is
		// not equal, so the index becomes 1; V is skipped; B breaks the loop, leaving index 1.
		int streamIndex = 0;
		for (Stream interfaceStream : super.getStreams()) {
			if (interfaceStream.getType() == null ? interfaceStream.getType() == stream.getType() : interfaceStream.getType().equals(stream.getType())) {
				if (interfaceStream == null ? interfaceStream == stream : interfaceStream.equals(stream)) {
					break;
				}
				streamIndex += 1;
			}
		}
		// The stream-level event is raised first, then the link-level one, both with the same
		// index.
		getStream(mediaStream).doRaiseReceiveRTCP(this, packets, streamIndex);
		super.raiseReceiveRTCP(packets, stream, streamIndex);
	}

	private void doRaiseReceiveRTP(RTPPacket packet, ICEMediaStream mediaStream, ICEMediaFormat mediaFormat) throws Exception {
		Stream stream = Stream.fromICEMediaStream(mediaStream);
		// The format is the configured one whose payload type equals the packet's RTP payload
		// type, or null if none matches.
		StreamFormat format = getMatchingStreamFormat(stream, mediaFormat);
		int streamIndex = 0;
		for (Stream interfaceStream : super.getStreams()) {
			if (interfaceStream.getType() == null ? interfaceStream.getType() == stream.getType() : interfaceStream.getType().equals(stream.getType())) {
				if (interfaceStream == null ? interfaceStream == stream : interfaceStream.equals(stream)) {
					break;
				}
				streamIndex += 1;
			}
		}
		getStream(mediaStream).doRaiseReceiveRTP(this, packet, streamIndex, format);
		super.raiseReceiveRTP(packet, stream, streamIndex, format);
	}

	private CandidateType getCandidateTypeFromSDP(String sdpCandidateType) {
		CandidateType candidateType;
		// Server-reflexive and peer-reflexive types both map to Public and relayed maps to Relay;
		// any other value falls through to Private.
		if (sdpCandidateType == null ? sdpCandidateType == SDPCandidateType.getServerReflexive() : sdpCandidateType.equals(SDPCandidateType.getServerReflexive())) {
			candidateType = CandidateType.Public;
		}
		else if (sdpCandidateType == null ? sdpCandidateType == SDPCandidateType.getPeerReflexive() : sdpCandidateType.equals(SDPCandidateType.getPeerReflexive())) {
			candidateType = CandidateType.Public;
		}
		else if (sdpCandidateType == null ? sdpCandidateType == SDPCandidateType.getRelayed() : sdpCandidateType.equals(SDPCandidateType.getRelayed())) {
			candidateType = CandidateType.Relay;
		}
		else {
			candidateType = CandidateType.Private;
		}
		return candidateType;
	}

	/**
	 * Return true if one or more streams are relayed.
	 */
	public boolean getIsRelayed() throws Exception {
		// A null result, which means the local and remote counts differ, is reported as not
		// relayed.
		boolean[] streamsRelayed = getIsStreamRelayed();
		if (streamsRelayed != null) {
			for (boolean streamRelayed : streamsRelayed) {
				if (streamRelayed) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Return true for each stream if the stream is relayed (elementwise).
	 */
	public boolean[] getIsStreamRelayed() throws Exception {
		CandidateType[] localCandidateTypes = getLocalCandidateTypes();
		CandidateType[] remoteCandidateTypes = getRemoteCandidateTypes();
		boolean[] streamsRelayed;
		// Both arrays hold one entry per component with an active pair, so entries are per
		// component rather than per stream; if the counts differ, no pairing is attempted.
		if (ArrayExtensions.getLength(localCandidateTypes) != ArrayExtensions.getLength(remoteCandidateTypes)) {
			streamsRelayed = null;
		}
		else {
			streamsRelayed = new boolean[ArrayExtensions.getLength(localCandidateTypes)];
			for (int i = 0; i < ArrayExtensions.getLength(streamsRelayed); i++) {
				// An entry is true when either end of the pair at that position is a Relay
				// candidate.
				streamsRelayed[i] = (localCandidateTypes[i] == null ? localCandidateTypes[i] == CandidateType.Relay : localCandidateTypes[i].equals(CandidateType.Relay)) || (remoteCandidateTypes[i] == null ? remoteCandidateTypes[i] == CandidateType.Relay : remoteCandidateTypes[i].equals(CandidateType.Relay));
			}
		}
		return streamsRelayed;
	}

	/**
	 * Get the local candidates.
	 */
	public Candidate[] getLocalCandidates() throws Exception {
		// Only components that have an active pair with a non-null local candidate contribute; the
		// result is empty before the agent exists.
		ArrayList<Candidate> candidateArray = new ArrayList<Candidate>();
		if (_agent != null && _agent.getMediaStreams() != null) {
			for (ICEMediaStream mediaStream : _agent.getMediaStreams()) {
				for (ICEComponent component : mediaStream.getComponents()) {
					if (component.getActiveCandidatePair() != null) {
						ICECandidate candidate = component.getActiveCandidatePair().getLocalCandidate();
						if (candidate != null) {
							candidateArray.add(candidate.toCandidate());
						}
					}
				}
			}
		}
		return candidateArray.toArray(new Candidate[0]);
	}

	/**
	 * Get the local candidate types.
	 */
	public CandidateType[] getLocalCandidateTypes() throws Exception {
		ArrayList<CandidateType> candidateTypeArray = new ArrayList<CandidateType>();
		if (_agent != null && _agent.getMediaStreams() != null) {
			for (ICEMediaStream mediaStream : _agent.getMediaStreams()) {
				for (ICEComponent component : mediaStream.getComponents()) {
					if (component.getActiveCandidatePair() != null) {
						// One type is added for each active pair, in the same stream and component
						// order as getRemoteCandidateTypes, so positions line up.
						candidateTypeArray.add(getCandidateTypeFromSDP(SDPCandidateType.getCandidateTypeForCandidate(component.getActiveCandidatePair().getLocalCandidate())));
					}
				}
			}
		}
		return candidateTypeArray.toArray(new CandidateType[0]);
	}

	private StreamFormat getMatchingStreamFormat(Stream stream, ICEMediaFormat mediaFormat) {
		for (StreamFormat streamFormat : stream.getFormats()) {
			if (streamFormat.getPayloadType() == mediaFormat.getRtpPayloadType()) {
				return streamFormat;
			}
		}
		return null;
	}

	private ICEMediaStream[] getMediaStreams() throws Exception {
		int port = 0;
		ArrayList<ICEMediaStream> mediaStreamArray = new ArrayList<ICEMediaStream>();
		// dynamic RTP payload types start at 96
		int fmtp = 96;
		for (Stream localStream : super.getStreams()) {
			IntegerHolder fmtpHolder = new IntegerHolder(0);
			// toICEMediaStream starts assigning payload numbers at fmtp, and the value it writes
			// into the holder becomes the start for the next stream, so numbering continues across
			// streams instead of restarting at 96.
			ICEMediaStream mediaStream = Stream.toICEMediaStream(localStream, fmtp, fmtpHolder, _resolvedServerAddresses, port);
			fmtp = fmtpHolder.getValue();
			// This counter goes up by one per stream, so the first stream is given 0 and the
			// second 1.
			port += 1;
			mediaStream._rtpPortMin = super.getRtpPortMin();
			mediaStream._rtpPortMax = super.getRtpPortMax();
			mediaStream._maxQueuedPackets = localStream.getMaxQueuedPackets();
			mediaStream._jitterBufferDelay = localStream.getJitterBufferDelay();
			mediaStreamArray.add(mediaStream);
			// This mapping lets the receive paths find the configured Stream for a media stream
			// through getStream.
			setStream(mediaStream, localStream);
		}
		return mediaStreamArray.toArray(new ICEMediaStream[0]);
	}

	private Stream getNegotiatedStream(ICEMediaStream mediaStream) {
		return Global.tryCast(mediaStream.getDynamicValue(_negotiatedStreamKey), Stream.class);
	}

	/**
	 * Get the remote candidates.
	 */
	public Candidate[] getRemoteCandidates() throws Exception {
		ArrayList<Candidate> candidateArray = new ArrayList<Candidate>();
		if (_agent != null && _agent.getMediaStreams() != null) {
			for (ICEMediaStream mediaStream : _agent.getMediaStreams()) {
				for (ICEComponent component : mediaStream.getComponents()) {
					if (component.getActiveCandidatePair() != null) {
						// This mirrors getLocalCandidates but takes the remote end of each active
						// pair.
						ICECandidate candidate = component.getActiveCandidatePair().getRemoteCandidate();
						if (candidate != null) {
							candidateArray.add(candidate.toCandidate());
						}
					}
				}
			}
		}
		return candidateArray.toArray(new Candidate[0]);
	}

	/**
	 * Get the remote candidate types.
	 */
	public CandidateType[] getRemoteCandidateTypes() throws Exception {
		ArrayList<CandidateType> candidateTypeArray = new ArrayList<CandidateType>();
		if (_agent != null && _agent.getMediaStreams() != null) {
			for (ICEMediaStream mediaStream : _agent.getMediaStreams()) {
				for (ICEComponent component : mediaStream.getComponents()) {
					if (component.getActiveCandidatePair() != null) {
						candidateTypeArray.add(getCandidateTypeFromSDP(SDPCandidateType.getCandidateTypeForCandidate(component.getActiveCandidatePair().getRemoteCandidate())));
					}
				}
			}
		}
		return candidateTypeArray.toArray(new CandidateType[0]);
	}

	private Stream getStream(ICEMediaStream mediaStream) {
		return Global.tryCast(mediaStream.getDynamicValue(_streamKey), Stream.class);
	}

	@Override
	void initializeInternal(final SingleAction<Link> complete) {
		Log.info("Link initializing with LAN/WAN support.");
		String[] serverIPAddresses = super.getServerAddresses();
		if (serverIPAddresses == null || ArrayExtensions.getLength(serverIPAddresses) == 0) {
			// With no servers configured, completion runs synchronously with an empty address
			// array, and no DNS lookups are made.
			_resolvesRemaining = 0;
			_resolvedServerAddresses = new TransportAddress[_resolvesRemaining];
			if (complete != null) {
				complete.invoke(this);
			}
		}
		else {
			_resolvesRemaining = ArrayExtensions.getLength(serverIPAddresses);
			_resolvedServerAddresses = new TransportAddress[_resolvesRemaining];
			for (int i = 0; i < ArrayExtensions.getLength(serverIPAddresses); i++) {
				String serverAddress = serverIPAddresses[i];
				String host = null;
				int port = 0;
				Holder<String> hostHolder = new Holder<String>(host);
				IntegerHolder portHolder = new IntegerHolder(port);
				// parseAddress returns the host and port through the holders; the host is
				// resolved, and the port is carried on the state.
				BaseConference.parseAddress(serverAddress, hostHolder, portHolder);
				host = hostHolder.getValue();
				port = portHolder.getValue();
				final Link link = this;
				// Each lookup carries its own index and port, because callbacks can arrive in any
				// order and must fill the right slot.
				LinkInitializeState state = new LinkInitializeState();
				state.setComplete(complete);
				state.setPort(port);
				state.setIndex(i);
				Dns.resolve(host, new DoubleAction<String[], Object>() {
					public void invoke(String[] serverIPAddresses, Object stateObj) {
						try {
							link.dnsResolveCallback(serverIPAddresses, stateObj);
						}
						catch (Exception ex) {
						}
					}
				}, state);
			}
		}
	}

	private void onAcceptInternalFailure(ICEAcceptFailureArgs e) throws Exception {
		// A Controlling agent accepts answers and a Controlled one accepts offers, which picks the
		// message. The agent is disconnected before the caller's failure runs.
		String message = (_agent.getRole() == null ? _agent.getRole() == ICEAgentRole.Controlling : _agent.getRole().equals(ICEAgentRole.Controlling)) ? "Could not accept answer." : "Could not accept offer.";
		_agent.disconnect(new ICEDisconnectArgs(message));
		SingleAction<Exception> failure = (SingleAction<Exception>)e.getDynamicValue("failure");
		// The wrapped exception keeps the agent's exception as its cause, and its message is the
		// role message followed by that exception's message.
		failure.invoke(new Exception(StringExtensions.format("{0} {1}", message, e.getException().getMessage()), e.getException()));
	}

	private void onAcceptInternalSuccess(ICEAcceptSuccessArgs e) {
		EmptyAction success = (EmptyAction)e.getDynamicValue("success");
		success.invoke();
	}

	private void onAgentCandidate(ICEAgentCandidateArgs e) throws Exception {
		super.raiseCandidate(e.getCandidate());
	}

	private void onAgentDown(ICEAgentDownArgs e) throws Exception {
		String reason = "Link closed.";
		// A non-empty agent reason is appended in parentheses, for example "Link closed.
		// (timeout)", while the bare reason is also passed on separately.
		if (!StringExtensions.isNullOrEmpty(e.getReason())) {
			reason = StringExtensions.concat(reason, " (", e.getReason(), ")");
		}
		super.raiseDown(new Exception(reason), e.getReason(), e.getDeadStreamDetected());
	}

	private void onAgentInit(ICEAgentInitArgs e) throws Exception {
		// The base link is told whether this side is controlling; a null role counts as not
		// controlling.
		super.raiseInit(e.getRole() == null ? e.getRole() == ICEAgentRole.Controlling : e.getRole().equals(ICEAgentRole.Controlling));
	}

	private void onAgentReceiveRTCP(ICEAgentReceiveRTCPArgs e) throws Exception {
		doRaiseReceiveRTCP(e.getPackets(), e.getMediaStream());
	}

	private void onAgentReceiveRTP(ICEAgentReceiveRTPArgs e) throws Exception {
		Stream stream = getNegotiatedStream(e.getMediaStream());
		// With no negotiated stream, or no jitter buffer on it, the packet is raised immediately.
		if (stream == null || stream._jitterBuffer == null) {
			doRaiseReceiveRTP(e.getPacket(), e.getMediaStream(), e.getMediaFormat());
		}
		else {
			JitterBuffer buffer = stream._jitterBuffer;
			JitterBufferPacket packet = new JitterBufferPacket();
			packet.setPacket(e.getPacket());
			packet.setMediaStream(e.getMediaStream());
			packet.setMediaFormat(e.getMediaFormat());
			buffer.addPacket(packet);
			// After the new packet is added, up to getMaxDepth packets are drained, stopping at
			// the first null, so one arrival can raise zero, one or several packets.
			for (int i = 0; i < buffer.getMaxDepth(); i++) {
				JitterBufferPacket dequeuedPacket = buffer.removePacket();
				if (dequeuedPacket == null) {
					break;
				}
				doRaiseReceiveRTP(dequeuedPacket.getPacket(), dequeuedPacket.getMediaStream(), dequeuedPacket.getMediaFormat());
			}
		}
	}

	private void onAgentUp(ICEAgentUpArgs e) throws Exception {
		ArrayList<Stream> negotiatedArray = new ArrayList<Stream>();
		for (int i = 0; i < ArrayExtensions.getLength(e.getMediaStreams()); i++) {
			ICEMediaStream mediaStream = e.getMediaStreams()[i];
			// Disabled media streams get no negotiated Stream, so their RTP bypasses any jitter
			// buffer, and they are left out of the negotiated list.
			if (!mediaStream.getDisabled()) {
				Stream negotiatedStream = Stream.fromICEMediaStream(mediaStream);
				// A buffer is attached only when the negotiated delay is positive, and it is named
				// after the media stream's SDP media type.
				if (negotiatedStream.getJitterBufferDelay() > 0) {
					JitterBuffer buffer = new JitterBuffer(5);
					buffer.setName(mediaStream.getSdpMediaType());
					negotiatedStream._jitterBuffer = buffer;
				}
				negotiatedArray.add(negotiatedStream);
				setNegotiatedStream(mediaStream, negotiatedStream);
			}
		}
		// The negotiated list is set before raiseUp, so Up handlers can already read it.
		__negotiatedStreams = negotiatedArray.toArray(new Stream[0]);
		super.raiseUp();
	}

	private void onCreateInternalFailure(ICECreateFailureArgs e) throws Exception {
		// The messages are the reverse of the accept case: a Controlling agent creates offers and
		// a Controlled one creates answers.
		String message = (_agent.getRole() == null ? _agent.getRole() == ICEAgentRole.Controlling : _agent.getRole().equals(ICEAgentRole.Controlling)) ? "Could not create offer." : "Could not create answer.";
		_agent.disconnect(new ICEDisconnectArgs(message));
		SingleAction<Exception> failure = (SingleAction<Exception>)e.getDynamicValue("failure");
		failure.invoke(new Exception(StringExtensions.format("{0} {1}", message, e.getException().getMessage()), e.getException()));
	}

	private void onCreateInternalSuccess(ICECreateSuccessArgs e) {
		SingleAction<OfferAnswer> success = (SingleAction<OfferAnswer>)e.getDynamicValue("success");
		// The offer or answer built by the agent goes straight to the caller's success action,
		// which was stored under "success" in createInternal.
		success.invoke(e.getOfferAnswer());
	}

	private void onDisconnectComplete(ICEDisconnectCompleteArgs e) {
		SingleAction<Exception> complete = (SingleAction<Exception>)e.getDynamicValue("complete");
		complete.invoke(e.getException());
	}

	@Override
	int sendRTCPInternal(int payloadType, RTCPPacket[] packets) throws Exception {
		if (_agent == null) {
			return -1;
		}
		// Casting to byte keeps only the low eight bits of the payload type, and the agent's
		// return value is passed through unchanged.
		return _agent.sendRTCP((byte)payloadType, packets);
	}

	@Override
	int sendRTPInternal(int payloadType, RTPPacket packet) throws Exception {
		if (_agent == null) {
			return -1;
		}
		// As with RTCP, -1 signals that there is no agent yet; otherwise the agent's result is
		// returned.
		return _agent.sendRTP((byte)payloadType, packet);
	}

	private void setNegotiatedStream(ICEMediaStream mediaStream, Stream stream) {
		mediaStream.setDynamicValue(_negotiatedStreamKey, stream);
	}

	private void setStream(ICEMediaStream mediaStream, Stream stream) {
		mediaStream.setDynamicValue(_streamKey, stream);
	}

}
