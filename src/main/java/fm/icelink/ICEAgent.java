/*
 * Runs one ICE session between this agent and a peer: create builds the local offer or answer,
 * accept takes in the peer's description, and whichever of the two runs second calls doICE, which
 * gathers candidates, reads the peer's credentials, starts the check thread and releases the local
 * candidates queued so far. Peer STUN requests arrive through raisePeerRequest, and a nomination
 * there leads to concludeProcessing. Once every running check list has a nominated pair and no
 * DTLS handshake is still running, the agent moves to Completing, raises Up and replays the RTP,
 * RTCP and close events it queued meanwhile. A timer then calls finalProcessing, which locks the
 * active pairs. _stateLock guards _state and those queues, and sendRTP and sendRTCP do nothing
 * until the state is Completing or Completed.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.BitAssistant;
import fm.CallbackState;
import fm.Delegate;
import fm.DoubleAction;
import fm.Dynamic;
import fm.IntegerExtensions;
import fm.LockedRandomizer;
import fm.Log;
import fm.SingleAction;
import fm.TimeoutTimer;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Extends Dynamic so that every agent-level event (candidate, down, init, up, receive) carries
 * this agent's dynamic properties, while accept, create and disconnect events carry the properties
 * of their own argument objects.
 */
class ICEAgent extends Dynamic
{
	/**
	 * mediaStreams must be non-null because it is iterated here. A null serverAddresses becomes an
	 * empty array, and each null TURN array becomes a one-element array holding an empty string,
	 * so later code that reads these fields never sees null. All desired streams share one cname,
	 * username, password and DTLS certificate.
	 */
	public ICEAgent(ICEAgentRole role, TransportAddress[] serverAddresses, ICEMediaStream[] mediaStreams, String[] turnUsernames, String[] turnRealms, String[] turnPasswords, Certificate dtlsCertificate) throws Exception, TLSFatalAlert
	{
		// set role.
		setRole(role);

		// set server transport addresses, defaulting to none.
		setServerAddresses((serverAddresses == null) ?
			new TransportAddress[] {  } : serverAddresses);

		// save desired media streams.
		_desiredMediaStreams = mediaStreams;

		// set server credentials, defaulting to empty.
		_turnUsernames = (turnUsernames == null) ?
			new String[] { fm.StringExtensions.empty } : turnUsernames;
		 _turnRealms = (turnRealms == null) ?
			new String[] { fm.StringExtensions.empty } : turnRealms;
		_turnPasswords = (turnPasswords == null) ?
			new String[] { fm.StringExtensions.empty } : turnPasswords;

		// assign security certificate.
		_dtlsCertificate = dtlsCertificate;

		// generate initial state objects.
		_generatedCname = SDPIceUfragAttribute.generateUfrag();
		// The username is a second, separate ufrag. The password is derived from it, so the
		// username has to be generated first.
		_generatedUsername = SDPIceUfragAttribute.generateUfrag();
		_generatedPassword = SDPIcePasswordAttribute.generatePassword(_generatedUsername);

		// initialize streams with calculated values.
		for (ICEMediaStream mediaStream : _desiredMediaStreams)
		{
			// Each stream keeps our username and password. raisePeerRequest later checks incoming
			// requests against the username and builds the message-integrity key from the
			// password.
			mediaStream.setAgent(this);
			mediaStream.setCname(_generatedCname);
			mediaStream.setUsername(_generatedUsername);
			mediaStream.setPassword(_generatedPassword);

			// The certificate is only created or refreshed when some stream offers DTLS. It is
			// created lazily on the first such stream and then reused for the rest, so all DTLS
			// streams present the same fingerprint.
			if (mediaStream.getOfferDtls())
			{
				if (_dtlsCertificate == null)
				{
					_dtlsCertificate = Certificate.generateCertificate();
				}
				else if (_dtlsCertificate.getIsExpiring() && _dtlsCertificate.getAutoRegenerate())
				{
					_dtlsCertificate.regenerate();
				}
				mediaStream.setDtlsCertificate(_dtlsCertificate);
			}
			// Streams made here use EncryptionRole.Default. Streams built for an answer in
			// processOfferedMediaStreams use the peer stream's role instead.
			mediaStream.initializeEncryption(mediaStream.getOfferDtls(), EncryptionRole.Default);
		}

		// generate tie-breaker.
		_state = ICEAgentState.Inactive;
		// The tie-breaker is 8 random bytes turned into a 64-bit long by
		// BitAssistant.toLongNetwork. The state starts as Inactive, which doICE needs before it
		// will start. The check thread created next is only started by doICE.
		byte[] tieBreakerBytes = new byte[8];
		LockedRandomizer.nextBytes(tieBreakerBytes);
		setTieBreaker(BitAssistant.toLongNetwork(tieBreakerBytes, 0));

		// create processing threads.
		_checkThread = new ICECheckThread(this);
	}

	/**
	 * Becomes non-null once accept has stored its arguments. create reads it to decide whether it
	 * is answering a peer offer or making the first offer.
	 */
	private ICEAcceptArgs _acceptArgs;

	/**
	 * The peer's parsed description. accept sets it under _stateLock before _acceptArgs, so any
	 * code that sees _acceptArgs also finds this message.
	 */
	private SDPMessage _acceptMessage;

	/**
	 * Becomes non-null once create has run. accept reads it to decide whether the incoming
	 * description is an answer to our offer.
	 */
	private ICECreateArgs _createArgs;

	/**
	 * Non-null while a disconnect is in progress. disconnect refuses a second call while it is
	 * set, and disconnectComplete or the failure path clears it.
	 */
	private ICEDisconnectArgs _disconnectArgs;

	/**
	 * When true, create gathers candidates itself and writes them into the offer instead of
	 * raising a candidate event for each one, and doICE skips gathering.
	 */
	boolean getEarlyCandidates()
	{
		return _earlyCandidates;
	}
	void setEarlyCandidates(boolean value)
	{
		_earlyCandidates = value;
	}
	private boolean _earlyCandidates;

	/**
	 * The value passed to the early-candidate TimeoutTimer. Only candidates collected before the
	 * timer fires go into the offer.
	 */
	int getEarlyCandidatesTimeout()
	{
		return _earlyCandidatesTimeout;
	}
	void setEarlyCandidatesTimeout(int value)
	{
		_earlyCandidatesTimeout = value;
	}
	private int _earlyCandidatesTimeout;

	/**
	 * Set by gatherCandidatesEarly and invoked from gatherCandidatesEarlyTimeout with the
	 * collected candidates and the pending offer.
	 */
	private DoubleAction<ICECandidate[], SDPMessage> _gatherCandidatesEarlyCallback;

	/**
	 * Each handler is a combined delegate built by the add and remove methods. The raise methods
	 * copy the field to a local before checking it for null and invoking it.
	 */
	private SingleAction<ICEAgentCandidateArgs> _onCandidate;
	private SingleAction<ICEAgentDownArgs> _onDown;
	private SingleAction<ICEAgentInitArgs> _onInit;
	private SingleAction<ICEAgentReceiveRTCPArgs> _onReceiveRTCP;
	private SingleAction<ICEAgentReceiveRTPArgs> _onReceiveRTP;
	private SingleAction<ICEAgentUpArgs> _onUp;

	public boolean getSuppressPrivateCandidates()
	{
		return _suppressPrivateCandidates;
	}
	public void setSuppressPrivateCandidates(boolean value)
	{
		_suppressPrivateCandidates = value;
	}
	private boolean _suppressPrivateCandidates;

	public boolean getSuppressPublicCandidates()
	{
		return _suppressPublicCandidates;
	}
	public void setSuppressPublicCandidates(boolean value)
	{
		_suppressPublicCandidates = value;
	}
	private boolean _suppressPublicCandidates;

	public boolean getSuppressRelayCandidates()
	{
		return _suppressRelayCandidates;
	}
	public void setSuppressRelayCandidates(boolean value)
	{
		_suppressRelayCandidates = value;
	}
	private boolean _suppressRelayCandidates;

	/**
	 * Never null after construction, since the constructor replaces null with an empty array.
	 */
	public TransportAddress[] getServerAddresses()
	{
		return _serverAddresses;
	}
	private void setServerAddresses(TransportAddress[] value)
	{
		_serverAddresses = value;
	}
	private TransportAddress[] _serverAddresses;

	public ICEAgentRole getRole()
	{
		return _role;
	}
	private void setRole(ICEAgentRole value)
	{
		_role = value;
	}
	private ICEAgentRole _role;

	private long _tieBreaker;

	/**
	 * Maps an RTP payload type to the stream that carries it. RTP payload types are 7-bit, so 128
	 * slots cover 0 through 127, and callers must pass a value in that range.
	 */
	private ICEMediaStream[] _mediaStreamsByFormat = new ICEMediaStream[128];

	/**
	 * When set, gatherCandidates uses these adapters' addresses instead of scanning the local
	 * network.
	 */
	private VirtualAdapter[] _virtualAdapters;

	/**
	 * Created by gatherCandidatesEarly. When it fires, the offer is finished with whatever
	 * candidates have been collected by then.
	 */
	private TimeoutTimer _earlyCandidatesTimer = null;

	/**
	 * Filled by processCandidate in early mode under _earlyCandidateResultsLock, and copied out
	 * when the timer fires.
	 */
	private ArrayList<ICECandidate> _earlyCandidateResults = new ArrayList<ICECandidate>();

	private Object _earlyCandidateResultsLock = new Object();

	/**
	 * The negotiated streams, added once by create. Their order follows the SDP media
	 * descriptions, which is what lets performAddRemoteCandidate and processAnsweredMediaStreams
	 * address them by index.
	 */
	private ArrayList<ICEMediaStream> _mediaStreams = new ArrayList<ICEMediaStream>();

	/**
	 * Guards _state, the create, accept and disconnect arguments, and the three peer-event queues.
	 * Holding it lets the raisePeer methods decide between queueing an event and delivering it
	 * without racing concludeProcessing.
	 */
	private Object _stateLock = new Object();

	/**
	 * Set by doICE once the peer's credentials and streams are in place. It is read without the
	 * lock in raiseLocalCandidate and read again under _peerReadyLock.
	 */
	private boolean _peerReady = false;

	private Object _peerReadyLock = new Object();

	/**
	 * Local candidates found before doICE is ready. doICE raises them in order and then clears the
	 * list.
	 */
	private ArrayList<ICELocalCandidateArgs> _candidateArgsQueue = new ArrayList<ICELocalCandidateArgs>();

	/**
	 * Peer packets and close requests that arrive before the Completing state. concludeProcessing
	 * replays them in this order: all RTP first, then all RTCP, then closes.
	 */
	private ArrayList<ICEPeerRTPPacketArgs> _peerRTPPacketArgsQueue = new ArrayList<ICEPeerRTPPacketArgs>();

	private ArrayList<ICEPeerRTCPPacketsArgs> _peerRTCPPacketsArgsQueue = new ArrayList<ICEPeerRTCPPacketsArgs>();

	private ArrayList<ICEPeerCloseArgs> _peerCloseArgsQueue = new ArrayList<ICEPeerCloseArgs>();

	/**
	 * Counts the stream closes that have not yet called back. It is set by disconnect and
	 * decremented under _disconnectLock.
	 */
	private int _disconnectsRemaining = 0;

	private Object _disconnectLock = new Object();

	/**
	 * The streams given to the constructor. An offer uses them directly, while an answer builds
	 * new streams by matching the peer's streams against them.
	 */
	private ICEMediaStream[] _desiredMediaStreams;

	/**
	 * Index-parallel TURN credential arrays, passed unchanged to each stream's discoverCandidates.
	 */
	private String[] _turnUsernames;

	private String[] _turnRealms;

	private String[] _turnPasswords;

	private Certificate _dtlsCertificate;

	private String _generatedCname;

	private String _generatedUsername;

	private String _generatedPassword;

	/**
	 * Moves from Inactive to Running in doICE, then to Completing in concludeProcessing and to
	 * Completed in finalProcessing. Failed is set when a check list or DTLS handshake fails, and
	 * disconnect returns the state to Inactive.
	 */
	private ICEAgentState _state;

	private ICECheckThread _checkThread;

	long getTieBreaker()
	{
		return _tieBreaker;
	}
	private void setTieBreaker(long value)
	{
		_tieBreaker = value;
	}

	/**
	 * Returns null for a payload type that no negotiated format uses, which makes the send methods
	 * return -1.
	 */
	private ICEMediaStream getMediaStream(byte format)
	{
		return _mediaStreamsByFormat[format];
	}

	/**
	 * Returns a new array each call, so callers cannot change _mediaStreams through it.
	 */
	public ICEMediaStream[] getMediaStreams()
	{
		return _mediaStreams.toArray(new ICEMediaStream[0]);
	}

	VirtualAdapter[] getVirtualAdapters()
	{
		return _virtualAdapters;
	}
	void setVirtualAdapters(VirtualAdapter[] value)
	{
		_virtualAdapters = value;
	}

	/**
	 * The position of each media description is used as the stream index, so the peer's m-lines
	 * must line up with _mediaStreams. The boolean from performAddRemoteCandidate is ignored, so
	 * unsupported candidates are only logged.
	 */
	private void addEarlyRemoteCandidates(SDPMessage offer) throws Exception
	{
		for (int i = 0; i < ArrayExtensions.getLength(offer.getMediaDescriptions()); i++)
		{
			SDPMediaDescription mediaDescription = offer.getMediaDescriptions()[i];
			for (SDPAttribute mediaAttribute : mediaDescription.getMediaAttributes())
			{
				if (mediaAttribute instanceof SDPCandidateAttribute)
				{
					performAddRemoteCandidate(i, (SDPCandidateAttribute)mediaAttribute);
				}
			}
		}
	}

	/**
	 * Takes the stream index from the candidate and parses its SDP attribute text. The parsed
	 * attribute is cast to a candidate attribute, so the text must be a candidate line.
	 */
	public void addRemoteCandidate(Candidate candidate) throws Exception
	{
		performAddRemoteCandidate(candidate.getSdpMediaIndex().getValue(), (SDPCandidateAttribute)SDPAttribute.parse(candidate.getSdpCandidateAttribute()));
	}

	public void addOnCandidate(SingleAction<ICEAgentCandidateArgs> value)
	{
		_onCandidate = Delegate.<ICEAgentCandidateArgs>combine(_onCandidate, value);
	}
	public void addOnDown(SingleAction<ICEAgentDownArgs> value)
	{
		_onDown = Delegate.<ICEAgentDownArgs>combine(_onDown, value);
	}
	public void addOnInit(SingleAction<ICEAgentInitArgs> value)
	{
		_onInit = Delegate.<ICEAgentInitArgs>combine(_onInit, value);
	}
	public void addOnReceiveRTCP(SingleAction<ICEAgentReceiveRTCPArgs> value)
	{
		_onReceiveRTCP = Delegate.<ICEAgentReceiveRTCPArgs>combine(_onReceiveRTCP, value);
	}
	public void addOnReceiveRTP(SingleAction<ICEAgentReceiveRTPArgs> value)
	{
		_onReceiveRTP = Delegate.<ICEAgentReceiveRTPArgs>combine(_onReceiveRTP, value);
	}
	public void addOnUp(SingleAction<ICEAgentUpArgs> value)
	{
		_onUp = Delegate.<ICEAgentUpArgs>combine(_onUp, value);
	}

	/**
	 * For each format of each stream, the payload type slot points to that stream. If two streams
	 * share a payload type, the later stream in _mediaStreams wins. For example, audio with
	 * payload type 0 and video with 96 fill slots 0 and 96. Slots are only overwritten, never
	 * cleared.
	 */
	private void buildMediaStreamsByFormat()
	{
		for (ICEMediaStream s : _mediaStreams)
		{
			for (ICEMediaFormat f: s.getMediaFormats())
			{
				_mediaStreamsByFormat[f.getRtpPayloadType()] = s;
			}
		}
	}

	/**
	 * Returns quietly while a running check list still lacks a nominated pair or a DTLS handshake
	 * is still running, so it is safe to call after each nomination. The last call, once all
	 * conditions hold, does the work.
	 */
	void concludeProcessing() throws Exception
	{
		Log.debug("Checking whether processing can be concluded...");

		// wait until every running check list has a nominated pair.
		for (ICEMediaStream mediaStream : _mediaStreams)
		{
			for (ICEComponent component : mediaStream.getComponents())
			{
				// Only check lists in the Running state must have a nomination. Failed or
				// completed lists do not hold the agent back.
				if (component.getCheckList().getState() == ICECheckListState.Running &&
					!component.getValidList().getHasNominated())
				{
					Log.debug("Cannot conclude processing - not all streams have a nominated candidate pair.");
					return;
				}
			}
		}

		// wait until no DTLS handshake is still running.
		boolean canFinish = true;
		// The flag stops both loops as soon as one DTLS component is still running.
		for (ICEMediaStream mediaStream : _mediaStreams)
		{
			if (mediaStream.getUseDtls())
			{
				for (ICEComponent component : mediaStream.getComponents())
				{
					if (component.getDtlsState() == ICEDtlsState.Running)
					{
						Log.debug("Cannot conclude processing - not all streams have completed DTLS handshake.");
						canFinish = false;
						break;
					}
				}
			}
			if (!canFinish)
			{
				break;
			}
		}

		if (canFinish)
		{
			// The failure decision and the event replay run under _stateLock. That way a raisePeer
			// call on another thread either queues its event before the replay or waits and
			// delivers it directly afterwards.
			synchronized (_stateLock)
			{
				for (ICEMediaStream mediaStream : _mediaStreams)
				{
					for (ICEComponent component : mediaStream.getComponents())
					{
						// A single failed check list in any stream makes the whole agent Failed.
						if (component.getCheckList().getState() == ICECheckListState.Failed)
						{
							_state = ICEAgentState.Failed;
						}
					}
				}

				if (_state == ICEAgentState.Failed)
				{
					raiseDown("One or more media streams failed to initialize.", false);
				}
				else
				{
					for (ICEMediaStream mediaStream : _mediaStreams)
					{
						// DTLS results are checked only when no check list has failed, and only
						// for streams that use DTLS.
						if (mediaStream.getUseDtls())
						{
							for (ICEComponent component : mediaStream.getComponents())
							{
								if (component.getDtlsState() == ICEDtlsState.Failed)
								{
									_state = ICEAgentState.Failed;
								}
							}
						}
					}

					if (_state == ICEAgentState.Failed)
					{
						raiseDown("One or more media streams failed to complete DTLS handshake.", false);
					}
					else
					{
						// Completing or Completed means an earlier call already concluded. Without
						// this check the Up event and the replay would run twice.
						if (_state != ICEAgentState.Completing &&
							_state != ICEAgentState.Completed)
						{
							Log.debug("Concluding processing...");
							try
							{
								// The state moves to Completing before raiseUp, so sendRTP and
								// sendRTCP already work inside Up handlers, and new peer events go
								// straight to processing instead of the queues.
								_state = ICEAgentState.Completing;
								raiseUp();

								// process queued up events.
								for (ICEPeerRTPPacketArgs packetsArgs : _peerRTPPacketArgsQueue)
								{
									processPeerRTPPacket(packetsArgs.getPacket(), packetsArgs.getLocalCandidate(), packetsArgs.getRemoteAddress(), packetsArgs.getMediaStream(), packetsArgs.getMediaFormat());
								}
								_peerRTPPacketArgsQueue.clear();

								for (ICEPeerRTCPPacketsArgs packetsArgs : _peerRTCPPacketsArgsQueue)
								{
									processPeerRTCPPackets(packetsArgs.getPackets(), packetsArgs.getLocalCandidate(), packetsArgs.getRemoteAddress(), packetsArgs.getMediaStream());
								}
								_peerRTCPPacketsArgsQueue.clear();

								// Close requests are replayed last. Each one calls disconnect,
								// which takes _stateLock again; Java locks are re-entrant, so the
								// same thread can take it.
								for (ICEPeerCloseArgs closeArgs : _peerCloseArgsQueue)
								{
									processPeerCloseArgs(closeArgs.getReason());
								}
								_peerCloseArgsQueue.clear();
								
								Log.debug("Setting timeout for final processing...");
								ICEAgent agent = this;
								// finalProcessing runs later from a TimeoutTimer started with 500.
								// Its exceptions are caught and dropped.
								new TimeoutTimer(new SingleAction<Object>() { public void invoke(Object state) {
									try { agent.finalProcessing(state); } catch (Exception ex) { }
								}}, null).start(500);
							}
							catch (Exception ex)
							{
								// On failure the state stays Completing, so later calls only log
								// that they are repeats.
								Log.fatal("Could not conclude processing.", ex);
							}
						}
						else
						{
							Log.debug("Ignoring repeat call to conclude processing.");
						}
					}
				}
			}
		}
	}

	/**
	 * Throws if called twice. A parse error from the peer's description is thrown straight to the
	 * caller before _acceptArgs is set, so accept can be tried again. Later failures are reported
	 * through the failure and complete events instead.
	 */
	public void accept(ICEAcceptArgs acceptArgs) throws Exception, TLSFatalAlert
	{
		synchronized (_stateLock)
		{
			if (_acceptArgs != null)
			{
				throw new Exception("Accept has already been invoked.");
			}

			// parse the peer's session description before the args are seen, so create, running
			// on another thread, never finds the args without the message.
			_acceptMessage = SDPMessage.parse(acceptArgs.getOfferAnswer().getSdpMessage());

			// save accept arguments.
			_acceptArgs = acceptArgs;
		}

		try
		{
			// When create has already run, the peer's description is an answer to our offer. When
			// it has not, it is an offer, and create will later build the answer from
			// _acceptMessage.
			if (_createArgs != null)
			{
				// get the peer's media streams.
				ICEMediaStream[] acceptStreams =
					ICEMediaStream.fromSDPMediaDescriptions(
						_acceptMessage.getMediaDescriptions(),
						_acceptMessage,
						getServerAddresses());

				// process accepted streams.
				processAnsweredMediaStreams(acceptStreams);

				// build formats for accepted streams.
				buildMediaStreamsByFormat();

				// add any remote candidates from the peer's message.
				addEarlyRemoteCandidates(_acceptMessage);
			}
			else
			{
				// Raised only on the path where the peer's offer arrives first, which makes this
				// agent the answering side.
				raiseInit();
			}
		}
		catch (Exception ex)
		{
			// raise accept failure and exit early.
			raiseAcceptFailure(ex);
			// Complete is raised after failure as well as after success, so a complete handler
			// runs once per accept either way.
			raiseAcceptComplete();
			return;
		}

		// raise success event.
		raiseAcceptSuccess();
		raiseAcceptComplete();

		// ICE starts only when the offer already exists. Otherwise finishCreate starts it after
		// create has run.
		if (_createArgs != null)
		{
			// begin ICE process.
			doICE();
		}
	}

	/**
	 * Throws if called twice. Works in two ways: it answers a stored peer offer, or it makes a new
	 * offer from the desired streams. On success it ends through finishCreate, or through the
	 * early-candidate timer first when early candidates are on.
	 */
	public void create(ICECreateArgs createArgs) throws Exception, TLSFatalAlert
	{
		synchronized (_stateLock)
		{
			if (_createArgs != null)
			{
				throw new Exception("Create has already been invoked.");
			}

			// save create arguments.
			_createArgs = createArgs;
		}

		// create a new offer.
		SDPMessage sdp;
		try
		{
			// The answering path. Streams are built from the peer's offer and matched to the
			// desired streams, and candidates already in the offer are added.
			if (_acceptArgs != null)
			{
				// get the peer's media streams.
				ICEMediaStream[] offerStreams =
					ICEMediaStream.fromSDPMediaDescriptions(
						_acceptMessage.getMediaDescriptions(),
						_acceptMessage,
						getServerAddresses());

				// process offered stream objects.
				ArrayListExtensions.addRange(_mediaStreams, processOfferedMediaStreams(offerStreams));

				// build formats for offered streams.
				buildMediaStreamsByFormat();

				// add any remote candidates from the offer.
				addEarlyRemoteCandidates(_acceptMessage);
			}
			else
			{
				raiseInit();

				// register the user-defined streams.
				ArrayListExtensions.addRange(_mediaStreams, _desiredMediaStreams);
			}

			// create initial offer.
			sdp = new SDPMessage(new SDPOrigin("127.0.0.1"), "IceLink");
		}
		catch (Exception ex)
		{
			// raise create failure and exit early.
			raiseCreateFailure(ex);
			raiseCreateComplete();
			return;
		}

		// begin to construct the offer.
		try
		{
			// One media description per stream, in _mediaStreams order, so SDP index i refers to
			// stream i.
			for (ICEMediaStream mediaStream : _mediaStreams)
			{
				// add media stream to the SDP message.
				sdp.addMediaDescription(mediaStream.toSDPMediaDescription());
			}
		}
		catch (Exception ex)
		{
			// raise create failure and exit early.
			raiseCreateFailure(ex);
			raiseCreateComplete();
			return;
		}

		// In early mode create returns before the success event. The offer is finished on the
		// timer thread once the timeout fires.
		if (getEarlyCandidates())
		{
			ICEAgent agent = this;
			gatherCandidatesEarly(new DoubleAction<ICECandidate[], SDPMessage>() { public void invoke(ICECandidate[] candidates, SDPMessage offer) {
				// This runs on the timer thread, so a failure is raised here, not thrown.
				try { agent.gatheredCandidatesEarly(candidates, offer); } catch (Exception ex) { agent.raiseCreateFailure(ex); agent.raiseCreateComplete(); }
			}}, sdp);
		}
		else
		{
			// finish creating the offer message.
			finishCreate(sdp);
		}
	}

	/**
	 * Failures are thrown inside the try so that one catch reports them. It raises down and a
	 * disconnect complete carrying the exception, then clears _disconnectArgs so another
	 * disconnect may run; a call refused because one is running raises only its own complete.
	 */
	public void disconnect(ICEDisconnectArgs disconnectArgs) throws Exception
	{
		// The ownership check in the catch relies on _disconnectArgs being set before the inactive
		// check can throw.
		try
		{
			synchronized (_stateLock)
			{
				// Only one disconnect may run at a time. A second call gets a complete event
				// carrying this exception, while the running disconnect is left alone.
				if (_disconnectArgs != null)
				{
					throw new Exception("Disconnect operation is currently running.");
				}

				_disconnectArgs = disconnectArgs;

				// if agent is inactive, there is nothing to close.
				if (_state == ICEAgentState.Inactive)
				{
					// Disconnecting an agent that never started, or has already stopped, raises
					// Down and a complete event with this exception.
					throw new Exception("Agent is inactive.");
				}

				// stop processing threads.
				_checkThread.stop();

				// store number of disconnects remaining.
				_disconnectsRemaining = ArrayListExtensions.getCount(_mediaStreams);

				// close all media streams in the background.
				for (ICEMediaStream mediaStream : _mediaStreams)
				{
					// Each stream closes in the background and calls disconnectComplete with the
					// reason as its state. _disconnectsRemaining is set before any close starts,
					// so even a fast callback sees the full count.
					ICEAgent agent = this;
					mediaStream.close(disconnectArgs.getReason(), new CallbackState(new SingleAction<Object>() { public void invoke(Object state) {
						try { agent.disconnectComplete(state); } catch (Exception ex) { }
					}}, disconnectArgs.getReason()));
				}

				// set state to inactive.
				_state = ICEAgentState.Inactive;
			}
		}
		catch (Exception ex)
		{
			// A disconnect refused because another is running leaves that one's state alone.
			boolean own = (_disconnectArgs == disconnectArgs);
			if (own) { raiseDown(disconnectArgs.getReason(), false); }
			raiseDisconnectComplete(disconnectArgs, ex);
			if (own) { _disconnectArgs = null; }
		}
	}

	/**
	 * Only the last stream to finish closing raises Down and the disconnect complete event. For
	 * example, with two streams the first callback drops the count to 1 and returns, and the
	 * second drops it to 0 and continues. The lock protects the decrement only.
	 */
	private void disconnectComplete(Object callbackState)
	{
		synchronized (_disconnectLock)
		{
			_disconnectsRemaining--;
			if (_disconnectsRemaining > 0)
			{
				return;
			}
		}

		// raise disconnected event.
		raiseDown((String)callbackState, false);
		raiseDisconnectComplete(_disconnectArgs, null);
		_disconnectArgs = null;
	}

	/**
	 * Runs only from the Inactive state, so whichever of accept or finishCreate calls second does
	 * the work and any other call returns at once. Candidates are gathered here unless create
	 * already gathered them in early mode.
	 */
	private void doICE() throws Exception, TLSFatalAlert
	{
		synchronized (_stateLock)
		{
			// if agent is not inactive, there is nothing to start.
			if (_state != ICEAgentState.Inactive)
			{
				return;
			}

			// update state.
			_state = ICEAgentState.Running;
		}

		// gather candidates, if not done so already.
		if (!getEarlyCandidates())
		{
			gatherCandidates();
		}

		try
		{
			// save the peer's username and password.
			for (SDPAttribute sessionAttribute : _acceptMessage.getSessionAttributes())
			{
				if (sessionAttribute instanceof SDPIceUfragAttribute)
				{
					String peerUsername = ((SDPIceUfragAttribute)sessionAttribute).getUfrag();

					// update media streams.
					for (ICEMediaStream mediaStream : _mediaStreams)
					{
						mediaStream.setPeerUsername(peerUsername);
					}
				}
				else if (sessionAttribute instanceof SDPIcePasswordAttribute)
				{
					String peerPassword = ((SDPIcePasswordAttribute)sessionAttribute).getPassword();

					// update media streams.
					for (ICEMediaStream mediaStream : _mediaStreams)
					{
						mediaStream.setPeerPassword(peerPassword);
					}
				}
			}

			// get the peer's media streams.
			ArrayList<ICEMediaStream> peerStreams = new ArrayList<ICEMediaStream>();
			// Each peer stream keeps the position of its media description as its index.
			int mediaDescIndex = 0;
			for (SDPMediaDescription mediaDescription : _acceptMessage.getMediaDescriptions())
			{
				peerStreams.add(ICEMediaStream.fromSDPMediaDescription(mediaDescription, _acceptMessage, getServerAddresses(), mediaDescIndex++));
			}

			// initialize our own media streams with the peer's streams.
			for (ICEMediaStream mediaStream : _mediaStreams)
			{
				// Every local stream receives the full list of peer streams and does its own
				// matching.
				mediaStream.initialize(peerStreams.toArray(new ICEMediaStream[0]));
			}

			// set checking state on all components.
			for (ICEMediaStream mediaStream : _mediaStreams)
			{
				// Check lists are set to Running before the check thread starts, so its first pass
				// already finds work.
				for (ICEComponent component : mediaStream.getComponents())
				{
					component.getCheckList().setState(ICECheckListState.Running);
				}
			}

			// kick off processing threads.
			_checkThread.start();

			// we are now ready to process peer events.
			synchronized (_peerReadyLock)
			{
				_peerReady = true;

				// raise events for all ready candidates.
				for (ICELocalCandidateArgs args : _candidateArgsQueue)
				{
					processCandidate(args.getCandidate());
				}
				_candidateArgsQueue.clear();
			}
		}
		catch (Exception ex)
		{
			// raise down event to indicate that ICE processing failed.
			raiseDown(fm.StringExtensions.concat("ICE processing failed. ", ex.getMessage()), false);
		}
	}
	
	/**
	 * Runs on the timer thread that concludeProcessing started. Each component's check list is
	 * marked Completed, its active pair is locked, and keep-alives start on that pair.
	 */
	private void finalProcessing(Object state) throws Exception
	{
		synchronized (_stateLock)
		{
			Log.debug("Stopping threads...");
			_state = ICEAgentState.Completed;

			// stop processing threads.
			_checkThread.stop();

			Log.debug("Locking active candidate pairs...");
			for (ICEMediaStream mediaStream : _mediaStreams)
			{
				for (ICEComponent component : mediaStream.getComponents())
				{
					component.getCheckList().setState(ICECheckListState.Completed);
					component.lockActiveCandidatePair();
					component.getActiveCandidatePair().startKeepAlive();
				}
			}
		}
	}

	/**
	 * Success and complete are raised before ICE starts, so the caller can send the offer or
	 * answer to the peer while checks begin. ICE starts here only on the answering path, where
	 * accept has already run.
	 */
	private void finishCreate(SDPMessage offer) throws Exception, TLSFatalAlert
	{
		// send the offer in a success event.
		OfferAnswer offerAnswer = new OfferAnswer();
		offerAnswer.setSdpMessage(offer.toString());
		raiseCreateSuccess(offerAnswer);
		raiseCreateComplete();

		if (_acceptArgs != null)
		{
			// kick off the ICE process.
			doICE();
		}
	}

	/**
	 * Errors are logged and not rethrown, so the caller carries on with whatever candidates the
	 * streams found before the failure.
	 */
	private void gatherCandidates() throws Exception, TLSFatalAlert
	{
		try
		{
			// get all local IP addresses.
			ICELocalAddress[] localAddresses;

			if (getVirtualAdapters() == null)
			{
				// The address family follows the first server address, and IPv4 is used when no
				// servers are configured.
				AddressType addressType = (ArrayExtensions.getLength(getServerAddresses()) == 0) ?
					AddressType.IPv4 :
					LocalNetwork.getAddressType(getServerAddresses()[0].getIPAddress());

				localAddresses =
					LocalNetwork.getLocalAddresses(addressType);

				// warn if a server address appears to be on the same
				// local network as one of these IP addresses.
				for (ICELocalAddress localAddress : localAddresses)
				{
					for (TransportAddress serverAddress : getServerAddresses())
					{
						String localIPAddress = localAddress.getIPAddress();
						// The warning fires when the server address falls inside a local subnet
						// without being the local address itself.
						if (localAddress.isLocalAddress(serverAddress.getIPAddress()) &&
							!Objects.equals(localIPAddress, serverAddress.getIPAddress()))
						{
							Log.errorFormat("Local address {0} and server address {1} appear " +
								"to be on the same local network. STUN/TURN servers should " +
								"reside on public networks separate from peer networks.",
								new String[] { localAddress.getIPAddress(), serverAddress.getIPAddress() });
						}
					}
				}
			}
			else
			{
				localAddresses = new ICELocalAddress[ArrayExtensions.getLength(getVirtualAdapters())];
				for (int i = 0; i < ArrayExtensions.getLength(getVirtualAdapters()); i++)
				{
					// Virtual adapters get a fixed mask string and the fixed number shown, not
					// values read from a real interface.
					localAddresses[i] = new ICELocalAddress(getVirtualAdapters()[i].getIPAddress(), "255.255.255.0", 1000000000L);
				}
			}

			if (Log.getIsDebugEnabled())
			{
				for (ICELocalAddress localAddress : localAddresses)
				{
					Log.debugFormat("Discovered local address {0}.", new String[] { localAddress.toString() });
				}
			}

			for (ICEMediaStream mediaStream : _mediaStreams)
			{
				// Disabled streams, which are streams the peer's offer could not be matched to,
				// gather no candidates.
				if (!mediaStream.getDisabled())
				{
					mediaStream.discoverCandidates(localAddresses, _turnUsernames, _turnRealms, _turnPasswords);
				}
			}
		}
		catch (Exception ex)
		{
			Log.error("Could not discover candidates.", ex);
		}
	}

	/**
	 * The timer starts before gathering, so the timeout counts from the start of discovery. Each
	 * candidate found meanwhile reaches processCandidate, which in early mode appends it to
	 * _earlyCandidateResults.
	 */
	private void gatherCandidatesEarly(DoubleAction<ICECandidate[], SDPMessage> callback, SDPMessage offer) throws Exception, TLSFatalAlert
	{
		// save callback.
		_gatherCandidatesEarlyCallback = callback;

		// set timeout.
		ICEAgent agent = this;
		_earlyCandidatesTimer = new TimeoutTimer(new SingleAction<Object>() { public void invoke(Object state) {
			try { agent.gatherCandidatesEarlyTimeout(state); } catch (Exception ex) { }
		}}, offer);
		_earlyCandidatesTimer.start(getEarlyCandidatesTimeout());

		// gather candidates.
		gatherCandidates();
	}

	/**
	 * Takes a snapshot of the candidates collected so far. Candidates that arrive later are still
	 * appended to the list, but they are neither written into this offer nor raised as events.
	 */
	private void gatherCandidatesEarlyTimeout(Object callbackState)
	{
		SDPMessage offer = (SDPMessage)callbackState;
		ICECandidate[] candidates;
		synchronized (_earlyCandidateResultsLock)
		{
			candidates = _earlyCandidateResults.toArray(new ICECandidate[0]);
		}
		_gatherCandidatesEarlyCallback.invoke(candidates, offer);
	}

	/**
	 * Adds each candidate to the media description at its stream's index, then sets each
	 * description's default address. Component 1 sets the port and connection address, and
	 * component 2 updates the rtcp attribute. When a description has several candidates for one
	 * component, the last one wins. If it has no component 2 candidate, the RTP one is used, so
	 * candidates on port 5000 for component 1 only give both m= and rtcp port 5000.
	 */
	private void gatheredCandidatesEarly(ICECandidate[] candidates, SDPMessage offer) throws Exception, TLSFatalAlert
	{
		for (ICECandidate candidate : candidates)
		{
			offer.getMediaDescriptions()[candidate.getComponent().getMediaStream().getIndex()].addMediaAttribute(candidate.toSDPCandidateAttribute());
		}

		// set default candidate.
		for (SDPMediaDescription mediaDescription : offer.getMediaDescriptions())
		{
			SDPCandidateAttribute rtpCandidate = null;
			SDPCandidateAttribute rtcpCandidate = null;
			for (SDPAttribute mediaAttribute : mediaDescription.getMediaAttributes())
			{
				if (mediaAttribute instanceof SDPCandidateAttribute)
				{
					SDPCandidateAttribute candidateAttribute = (SDPCandidateAttribute)mediaAttribute;
					if (candidateAttribute.getComponentId() == 1)
					{
						rtpCandidate = candidateAttribute;
					}
					else if (candidateAttribute.getComponentId() == 2)
					{
						rtcpCandidate = candidateAttribute;
					}
				}
			}
			if (rtpCandidate != null && rtcpCandidate == null)
			{
				rtcpCandidate = rtpCandidate;
			}
			if (rtpCandidate != null)
			{
				if (mediaDescription.getMedia() != null)
				{
					mediaDescription.getMedia().setTransportPort(rtpCandidate.getPort());
				}
				if (mediaDescription.getConnectionData() != null)
				{
					mediaDescription.getConnectionData().update(rtpCandidate.getConnectionAddress());
				}
			}
			if (rtcpCandidate != null)
			{
				for (SDPAttribute mediaAttribute : mediaDescription.getMediaAttributes())
				{
					if (mediaAttribute instanceof SDPRtcpAttribute)
					{
						((SDPRtcpAttribute)mediaAttribute).update(rtcpCandidate.getPort(), rtcpCandidate.getConnectionAddress());
					}
				}
			}
		}

		// continue processing.
		finishCreate(offer);
	}

	/**
	 * mediaIndex is a position in _mediaStreams, and an index out of range throws from the list
	 * access. Returns true only when the candidate was added to a component.
	 */
	private boolean performAddRemoteCandidate(int mediaIndex, SDPCandidateAttribute candidate) throws Exception
	{
		boolean added = false;

		// get the target media stream.
		ICEMediaStream mediaStream = ArrayListExtensions.getItem(_mediaStreams).get(mediaIndex);

		// only UDP is supported.
		if ("udp".equals(fm.StringExtensions.toLower(candidate.getProtocol())))
		{
			// Component ids start at 1. With two components, id 2 maps to components[1], while id
			// 0 or id 3 is logged and skipped.
			if (candidate.getComponentId() < 1 || candidate.getComponentId() > ArrayExtensions.getLength(mediaStream.getComponents()))
			{
				if (Log.getIsDebugEnabled())
				{
					Log.debugFormat("Could not add SDP candidate '{0}' for {1} stream. Component with index {2} does not exist.", new String[] { candidate.toString(), mediaStream.getSdpMediaType(), IntegerExtensions.toString(Integer.valueOf(candidate.getComponentId())) });
				}
			}
			else
			{
				// add and pair candidate.
				ICEComponent component = mediaStream.getComponents()[candidate.getComponentId() - 1];
				// Adding the candidate also pairs it, and the pair priority depends on this
				// agent's role.
				component.addRemoteCandidate(ICECandidate.fromSDPCandidateAttribute(candidate, component), getRole());
				added = true;
			}
		}
		else
		{
			if (Log.getIsDebugEnabled())
			{
				Log.debugFormat("Could not add SDP candidate '{0}' for {1} stream. Non-UDP candidates are not supported.", new String[] { candidate.toString(), mediaStream.getSdpMediaType() });
			}
		}

		return added;
	}

	/**
	 * Narrows each of our offered streams to what the answer at the same index accepted. The
	 * stream counts must match, and the n-th answer stream is taken to correspond to our n-th
	 * stream.
	 */
	private void processAnsweredMediaStreams(ICEMediaStream[] peerStreams) throws Exception
	{
		// ensure that both sides have the same number of streams.
		if (ArrayListExtensions.getCount(_mediaStreams) != ArrayExtensions.getLength(peerStreams))
		{
			throw new Exception("Answer contained an unexpected number of media streams.");
		}

		// ensure that both sides have the same stream capabilities.
		for (int i = 0; i < ArrayExtensions.getLength(peerStreams); i++)
		{
			ICEMediaStream peerStream = peerStreams[i];
			ICEMediaStream mediaStream = ArrayListExtensions.getItem(_mediaStreams).get(i);

			// A stream the peer rejected is marked disabled, so later sends on it throw.
			mediaStream.setDisabled(peerStream.getDisabled());

			mediaStream.setRemoteFingerprintAttribute(peerStream.getFingerprintAttribute());

			for (EncryptionMode encryptionMode : mediaStream.getEncryptionModes())
			{
				boolean found = false;
				for (EncryptionMode peerEncryptionMode : peerStream.getEncryptionModes())
				{
					if (encryptionMode == peerEncryptionMode)
					{
						found = true;
						break;
					}
				}

				if (!found)
				{
					mediaStream.removeEncryptionMode(encryptionMode);
				}
			}

			// A format survives only if the answer has one with the same encoding name, clock
			// rate, parameters and payload type. A peer that renumbers a payload type therefore
			// removes that format here.
			for (ICEMediaFormat format : mediaStream.getMediaFormats())
			{
				boolean found = false;
				for (ICEMediaFormat peerFormat : peerStream.getMediaFormats())
				{
					if (Objects.equals(format.getEncodingName(), peerFormat.getEncodingName()) &&
						format.getClockRate() == peerFormat.getClockRate() &&
						Objects.equals(format.getEncodingParameters(), peerFormat.getEncodingParameters()) &&
						format.getRtpPayloadType() == peerFormat.getRtpPayloadType())
					{
						found = true;
						break;
					}
				}

				if (!found)
				{
					mediaStream.removeMediaFormat(format);
				}
			}
		}
	}

	/**
	 * In early mode candidates are collected for the offer and no candidate event is raised.
	 * Otherwise each one becomes a public Candidate and is raised at once.
	 */
	private void processCandidate(ICECandidate candidate) throws Exception
	{
		if (getEarlyCandidates())
		{
			synchronized (_earlyCandidateResultsLock)
			{
				_earlyCandidateResults.add(candidate);
			}
		}
		else
		{
			// raise candidate event.
			raiseCandidate(candidate.toCandidate());
		}
	}

	/**
	 * Builds one answer stream per offered peer stream, in the peer's order, so the answer lines
	 * up with the offer. For each peer stream it takes the first desired stream of the same media
	 * type that shares at least one format and either DTLS or an encryption mode. A peer stream
	 * with no such match becomes a disabled copy of itself.
	 */
	private ICEMediaStream[] processOfferedMediaStreams(ICEMediaStream[] peerStreams) throws Exception, TLSFatalAlert
	{
		// get streams from peer.
		ArrayList<ICEMediaStream> streams = new ArrayList<ICEMediaStream>();

		for (ICEMediaStream peerStream : peerStreams)
		{
			boolean useDtls = false;
			boolean offerDtls = false;
			ICEMediaStream stream = null;

			// build shared list of supported formats and encryption modes.
			for (ICEMediaStream mediaStream : _desiredMediaStreams)
			{
				// limit media streams to same type.
				if (Objects.equals(mediaStream.getSdpMediaType(), peerStream.getSdpMediaType()))
				{
					// determine whether to use DTLS.
					if (mediaStream.getOfferDtls() && peerStream.getOfferDtls())
					{
						useDtls = true;
						offerDtls = true;
					}
					else
					{
						useDtls = false;
						offerDtls = false;
					}

					boolean multiplexRtpRtcp = false;
					if (mediaStream.getMultiplexRtpRtcp() && peerStream.getMultiplexRtpRtcp())
					{
						multiplexRtpRtcp = true;
					}

					// make sure to include an encryption mode if not using DTLS.
					if (ArrayExtensions.getLength(peerStream.getEncryptionModes()) > 0 || useDtls)
					{
						ArrayList<ICEMediaFormat> formats = new ArrayList<ICEMediaFormat>();
						ArrayList<EncryptionMode> encryptionModes = new ArrayList<EncryptionMode>();

						for (ICEMediaFormat peerFormat : peerStream.getMediaFormats())
						{
							for (ICEMediaFormat mediaFormat : mediaStream.getMediaFormats())
							{
								// Payload types are not compared here, and the peer's format
								// object is kept. For example, if the peer offers opus/48000/2 as
								// 111 and we list it as 96, the answer uses 111.
								if (Objects.equals(mediaFormat.getEncodingName(), peerFormat.getEncodingName()) && (mediaFormat.getClockRate() == peerFormat.getClockRate()) && Objects.equals(mediaFormat.getEncodingParameters(), peerFormat.getEncodingParameters()))
								{
									formats.add(peerFormat);
									break;
								}
							}
						}

						for (EncryptionMode peerEncryptionMode : peerStream.getEncryptionModes())
						{
							for (EncryptionMode encryptionMode : mediaStream.getEncryptionModes())
							{
								if (encryptionMode == peerEncryptionMode)
								{
									encryptionModes.add(peerEncryptionMode);
									break;
								}
							}
						}

						if (ArrayListExtensions.getCount(formats) > 0 && (useDtls || ArrayListExtensions.getCount(encryptionModes) > 0))
						{
							// With DTLS no SDES-style mode is listed. Without it, only the first
							// shared mode is kept, and modes are taken in the peer's order.
							EncryptionMode[] finalEncryptionModes = useDtls ?
								new EncryptionMode[] { } :
								new EncryptionMode[] { ArrayListExtensions.getItem(encryptionModes).get(0) };

							stream = new ICEMediaStream(getServerAddresses(), formats.toArray(new ICEMediaFormat[0]), mediaStream.getSdpMediaType(), mediaStream.getRtpMode(), mediaStream.getDirection(), finalEncryptionModes, mediaStream.getEncryptionRole(), offerDtls, multiplexRtpRtcp, peerStream.getIndex());
							stream._rtpPortMin = mediaStream._rtpPortMin;
							stream._rtpPortMax = mediaStream._rtpPortMax;
							stream._maxQueuedPackets = mediaStream._maxQueuedPackets;
							stream._jitterBufferDelay = mediaStream._jitterBufferDelay;
							stream.setDynamicProperties(mediaStream.getDynamicProperties());
							if (offerDtls)
							{
								stream.setRemoteFingerprintAttribute(peerStream.getFingerprintAttribute());
							}
							// The first suitable desired stream wins, and later desired streams of
							// the same type are not tried.
							break;
						}
					}
				}
			}

			// we don't support the offered stream, so disable it.
			if (stream == null)
			{
				// A disabled mirror of the peer stream keeps one answer description per offered
				// description, which the peer expects when it matches by index.
				stream = new ICEMediaStream(getServerAddresses(), peerStream.getMediaFormats(), peerStream.getSdpMediaType(), peerStream.getRtpMode(), peerStream.getDirection(), peerStream.getEncryptionModes(), peerStream.getEncryptionRole(), peerStream.getOfferDtls(), peerStream.getMultiplexRtpRtcp(), peerStream.getIndex());
				stream.setDisabled(true);
			}

			// initialize own stream with state.
			stream.setAgent(this);
			stream.setCname(_generatedCname);
			stream.setUsername(_generatedUsername);
			stream.setPassword(_generatedPassword);
			// Same certificate handling as the constructor, so offered and answered DTLS streams
			// share one certificate.
			if (stream.getOfferDtls())
			{
				if (_dtlsCertificate == null)
				{
					_dtlsCertificate = Certificate.generateCertificate();
				}
				else if (_dtlsCertificate.getIsExpiring() && _dtlsCertificate.getAutoRegenerate())
				{
					_dtlsCertificate.regenerate();
				}
				stream.setDtlsCertificate(_dtlsCertificate);
			}
			// Uses the peer's encryption role instead of the default role used for locally offered
			// streams.
			stream.initializeEncryption(useDtls, peerStream.getEncryptionRole());

			// copy crypto tags from the peer's matching crypto suites.
			if (peerStream.getCryptoAttributes() != null &&
				stream.getCryptoAttributes() != null)
			{
				// Each of our crypto attributes takes the tag of the peer's attribute with the
				// same suite.
				for (SDPCryptoAttribute peerCryptoAttribute : peerStream.getCryptoAttributes())
				{
					for (SDPCryptoAttribute cryptoAttribute : stream.getCryptoAttributes())
					{
						if (Objects.equals(peerCryptoAttribute.getCryptoSuite(), cryptoAttribute.getCryptoSuite()))
						{
							cryptoAttribute.setTag(peerCryptoAttribute.getTag());
						}
					}
				}
			}

			// add to streams.
			streams.add(stream);
		}

		return streams.toArray(new ICEMediaStream[0]);
	}

	/**
	 * Closes the session through a normal disconnect whose completion handler raises Down again
	 * when no exception occurred.
	 */
	private void processPeerCloseArgs(String reason) throws Exception
	{
		ICEDisconnectArgs disconnectArgs = new ICEDisconnectArgs(reason);
		ICEAgent agent = this;
		disconnectArgs.setOnComplete(new SingleAction<ICEDisconnectCompleteArgs>() { public void invoke(ICEDisconnectCompleteArgs args) {
			try { agent.processPeerCloseArgsComplete(args); } catch (Exception ex) { }
		}});
		disconnect(disconnectArgs);
	}

	private void processPeerCloseArgsComplete(ICEDisconnectCompleteArgs args)
	{
		if (args.getException() == null)
		{
			raiseDown(args.getReason(), false);
		}
	}

	/**
	 * Null packet arrays are dropped. Non-null ones are passed to the receive handlers with their
	 * stream.
	 */
	private void processPeerRTCPPackets(RTCPPacket[] packets, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaStream mediaStreamObject)
	{
		if (packets != null)
		{
			raiseReceiveRTCP(mediaStreamObject, packets);
		}
	}

	private void processPeerRTPPacket(RTPPacket packet, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaStream mediaStreamObject, ICEMediaFormat mediaFormat)
	{
		if (packet != null)
		{
			raiseReceiveRTP(mediaStreamObject, mediaFormat, packet);
		}
	}

	//========= private event methods ========//

	private void raiseAcceptComplete()
	{
		// These accept events copy the offer or answer and the dynamic properties from the accept
		// arguments. Each one is raised only when its handler is set.
		if (_acceptArgs.getOnComplete() != null)
		{
			ICEAcceptCompleteArgs eventArgs = new ICEAcceptCompleteArgs();
			eventArgs.setOfferAnswer(_acceptArgs.getOfferAnswer());
			eventArgs.setDynamicProperties(_acceptArgs.getDynamicProperties());
			_acceptArgs.getOnComplete().invoke(eventArgs);
		}
	}
	private void raiseAcceptFailure(Exception ex)
	{
		if (_acceptArgs.getOnFailure() != null)
		{
			ICEAcceptFailureArgs eventArgs = new ICEAcceptFailureArgs();
			eventArgs.setOfferAnswer(_acceptArgs.getOfferAnswer());
			eventArgs.setDynamicProperties(_acceptArgs.getDynamicProperties());
			eventArgs.setException(ex);
			_acceptArgs.getOnFailure().invoke(eventArgs);
		}
	}
	private void raiseAcceptSuccess()
	{
		if (_acceptArgs.getOnSuccess() != null)
		{
			ICEAcceptSuccessArgs eventArgs = new ICEAcceptSuccessArgs();
			eventArgs.setOfferAnswer(_acceptArgs.getOfferAnswer());
			eventArgs.setDynamicProperties(_acceptArgs.getDynamicProperties());
			eventArgs.setMediaStreams(_mediaStreams.toArray(new ICEMediaStream[0]));
			_acceptArgs.getOnSuccess().invoke(eventArgs);
		}
	}

	/**
	 * The handler is copied to a local first, so a concurrent remove cannot set the field to null
	 * between the check and the invoke.
	 */
	private void raiseCandidate(Candidate candidate)
	{
		SingleAction<ICEAgentCandidateArgs> onEvent = _onCandidate;
		if (onEvent != null)
		{
			ICEAgentCandidateArgs eventArgs = new ICEAgentCandidateArgs();
			eventArgs.setCandidate(candidate);
			eventArgs.setDynamicProperties(super.getDynamicProperties());
			onEvent.invoke(eventArgs);
		}
	}

	/**
	 * _createArgs must be set before any create event is raised. create stores it before any path
	 * that reaches these methods.
	 */
	private void raiseCreateComplete()
	{
		if (_createArgs.getOnComplete() != null)
		{
			ICECreateCompleteArgs eventArgs = new ICECreateCompleteArgs();
			eventArgs.setDynamicProperties(_createArgs.getDynamicProperties());
			_createArgs.getOnComplete().invoke(eventArgs);
		}
	}
	private void raiseCreateFailure(Exception ex)
	{
		if (_createArgs.getOnFailure() != null)
		{
			ICECreateFailureArgs eventArgs = new ICECreateFailureArgs();
			eventArgs.setDynamicProperties(_createArgs.getDynamicProperties());
			eventArgs.setException(ex);
			_createArgs.getOnFailure().invoke(eventArgs);
		}
	}
	private void raiseCreateSuccess(OfferAnswer offerAnswer)
	{
		if (_createArgs.getOnSuccess() != null)
		{
			ICECreateSuccessArgs eventArgs = new ICECreateSuccessArgs();
			eventArgs.setDynamicProperties(_createArgs.getDynamicProperties());
			eventArgs.setOfferAnswer(offerAnswer);
			_createArgs.getOnSuccess().invoke(eventArgs);
		}
	}

	/**
	 * Disconnects with a fixed reason. On success, the completion handler raises Down with
	 * deadStreamDetected set to true.
	 */
	void raiseDeadStream() throws Exception
	{
		ICEDisconnectArgs disconnectArgs = new ICEDisconnectArgs("Dead stream detected.");
		ICEAgent agent = this;
		disconnectArgs.setOnComplete(new SingleAction<ICEDisconnectCompleteArgs>() { public void invoke(ICEDisconnectCompleteArgs args) {
			try { agent.raiseDeadStreamComplete(args); } catch (Exception ex) { }
		}});
		disconnect(disconnectArgs);
	}

	private void raiseDeadStreamComplete(ICEDisconnectCompleteArgs args)
	{
		if (args.getException() == null)
		{
			raiseDown(args.getReason(), true);
		}
	}

	/**
	 * A null argument is ignored, which covers disconnectComplete running after _disconnectArgs
	 * has already been cleared.
	 */
	private void raiseDisconnectComplete(ICEDisconnectArgs disconnectArgs, Exception ex)
	{
		if (disconnectArgs != null)
		{
			if (disconnectArgs.getOnComplete() != null)
			{
				ICEDisconnectCompleteArgs eventArgs = new ICEDisconnectCompleteArgs();
				eventArgs.setDynamicProperties(disconnectArgs.getDynamicProperties());
				eventArgs.setReason(disconnectArgs.getReason());
				eventArgs.setException(ex);
				disconnectArgs.getOnComplete().invoke(eventArgs);
			}
		}
	}

	private void raiseDown(String reason, boolean deadStreamDetected)
	{
		SingleAction<ICEAgentDownArgs> onEvent = _onDown;
		if (onEvent != null)
		{
			ICEAgentDownArgs eventArgs = new ICEAgentDownArgs();
			eventArgs.setReason(reason);
			eventArgs.setDynamicProperties(super.getDynamicProperties());
			eventArgs.setDeadStreamDetected(deadStreamDetected);
			onEvent.invoke(eventArgs);
		}
	}

	private void raiseInit()
	{
		SingleAction<ICEAgentInitArgs> onEvent = _onInit;
		if (onEvent != null)
		{
			ICEAgentInitArgs eventArgs = new ICEAgentInitArgs();
			eventArgs.setRole(getRole());
			eventArgs.setDynamicProperties(super.getDynamicProperties());
			onEvent.invoke(eventArgs);
		}
	}

	/**
	 * The unlocked check is a fast path for when the peer is ready or early mode is on. The check
	 * is repeated under _peerReadyLock because doICE sets the flag under that lock. Early-mode
	 * candidates are never queued, since they are gathered before doICE.
	 */
	void raiseLocalCandidate(ICECandidate candidate) throws Exception
	{
		if (!_peerReady && !getEarlyCandidates())
		{
			// queue local candidate event until the peer is ready.
			synchronized (_peerReadyLock)
			{
				if (!_peerReady)
				{
					ICELocalCandidateArgs args = new ICELocalCandidateArgs();
					args.setCandidate(candidate);
					_candidateArgsQueue.add(args);
					return;
				}
			}
		}
		processCandidate(candidate);
	}

	/**
	 * A close request before the Completing state is queued and later replayed by
	 * concludeProcessing. After that it is processed at once.
	 */
	void raisePeerClose(String reason) throws Exception
	{
		synchronized (_stateLock)
		{
			if (_state != ICEAgentState.Completing &&
				_state != ICEAgentState.Completed)
			{
				// add to queue.
				ICEPeerCloseArgs closeArgs = new ICEPeerCloseArgs();
				closeArgs.setReason(reason);
				_peerCloseArgsQueue.add(closeArgs);
				return;
			}
		}

		// process immediately.
		processPeerCloseArgs(reason);
	}

	/**
	 * Answers a peer connectivity check. Requests with a missing or wrong username, or a failed
	 * integrity check, are dropped without a reply.
	 */
	void raisePeerRequest(STUNMessage stunMessage, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaStream mediaStreamObject) throws Exception, TLSFatalAlert
	{
		// the username is expected in the format <OUR-UFRAG>:<PEER-UFRAG>
		STUNUsernameAttribute usernameAttribute = stunMessage.getUsername();
		if (usernameAttribute == null)
		{
			if (Log.getIsDebugEnabled())
			{
				Log.debugFormat("Ignoring request from {0}. Username required.", new String[] { remoteAddress.toString(), mediaStreamObject.getPeerUsername() });
			}
		}
		else
		{
			// ensure that the username is a match for our stream.
			String username = usernameAttribute.getValue();
			// The username must be our ufrag, a colon, then the peer's ufrag. With our ufrag A and
			// the peer's B, only A:B is accepted.
			if (!Objects.equals(username, fm.StringExtensions.format("{0}:{1}", mediaStreamObject.getUsername(), mediaStreamObject.getPeerUsername())))
			{
				if (Log.getIsDebugEnabled())
				{
					Log.debugFormat("Ignoring request from {0}. Username validation failed.", new String[] { remoteAddress.toString(), mediaStreamObject.getPeerUsername() });
				}
			}
			else
			{
				// validate message integrity.
				if (!stunMessage.getMessageIntegrity().isValid(STUN.createShortTermKey(mediaStreamObject.getPassword())))
				{
					if (Log.getIsDebugEnabled())
					{
						Log.debugFormat("Ignoring request from {0}. Message integrity check failed.", new String[] { remoteAddress.toString() });
					}
				}
				else
				{
					if (Log.getIsDebugEnabled())
					{
						Log.debugFormat("Sending response from {0} to {1}.", new String[] { localCandidate.getBaseCandidate().toString(), remoteAddress.toString() });
					}

					// send a success response.
					STUNBindingResponse response = new STUNBindingResponse(stunMessage.getTransactionId(), true);
					response.setXorMappedAddress(new STUNXorMappedAddressAttribute(remoteAddress.getIPAddress(), remoteAddress.getPort(), stunMessage.getTransactionId()));
					response.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createShortTermKey(mediaStreamObject.getPassword())));
					response.setFingerprint(new STUNFingerprintAttribute());

					TransportAddress serverAddress = null;
					// When the request came through a relayed candidate, the response goes back
					// through that candidate's TURN server. In every case it is sent by the host
					// candidate's message broker.
					if (localCandidate instanceof ICEUdpRelayedCandidate)
					{
						serverAddress = ((ICEUdpRelayedCandidate)localCandidate).getServerAddress();
					}

					ICESendResponseArgs sendArgs = new ICESendResponseArgs(response, remoteAddress);
					sendArgs.setTurnRelay(serverAddress);
					((ICEUdpHostCandidate)localCandidate.getHostCandidate()).getMessageBroker().sendResponse(sendArgs);

					// add the peer-reflexive address (if new), and finish validating the pair.
					ICECandidate remoteCandidate = localCandidate.getComponent().getCheckList().findMatchingRemoteCandidate(remoteAddress.getIPAddress(), remoteAddress.getPort());
					// An unknown source address becomes a new peer-reflexive candidate, using the
					// priority from the request's PRIORITY attribute.
					if (remoteCandidate == null)
					{
						ICEUdpPeerReflexiveCandidate remotePeerReflexiveCandidate = new ICEUdpPeerReflexiveCandidate(remoteAddress.getIPAddress(), remoteAddress.getPort(), localCandidate.getComponent(), (ICEUdpHostCandidate)localCandidate.getHostCandidate());
						remotePeerReflexiveCandidate.setPriority(stunMessage.getPriority().getPriority());

						if (Log.getIsDebugEnabled())
						{
							Log.debugFormat("Learned new remote peer reflexive candidate {0} for {1} stream.", new String[] { remotePeerReflexiveCandidate.toString(), localCandidate.getComponent().getMediaStream().getSdpMediaType() });
						}

						remoteCandidate = remotePeerReflexiveCandidate;
					}

					ICECandidatePair newCandidatePair = new ICECandidatePair(localCandidate, remoteCandidate, localCandidate.getComponent());
					newCandidatePair.assignPriority(getRole());

					// An existing matching pair is reused. Otherwise the new pair is added as
					// Waiting, so a check for it can follow.
					ICECandidatePair existingCandidatePair = localCandidate.getComponent().getCheckList().findMatchingCandidatePair(newCandidatePair);
					if (existingCandidatePair != null)
					{
						newCandidatePair = existingCandidatePair;
					}
					else
					{
						newCandidatePair.setState(ICECandidatePairState.Waiting);
						localCandidate.getComponent().getCheckList().addCandidatePair(newCandidatePair);
					}

					// Only a controlled agent acts on USE-CANDIDATE. If the pair has already
					// succeeded, its valid pair is nominated, DTLS starts if the stream uses it,
					// and concludeProcessing gets a chance to finish.
					if (getRole() == ICEAgentRole.Controlled &&
						stunMessage.getUseCandidate() != null)
					{
						if (newCandidatePair.getState() == ICECandidatePairState.Succeeded)
						{
							newCandidatePair.getValidPair().setNominated(true);
							if (Log.getIsDebugEnabled())
							{
								Log.debugFormat("Peer nominated {0} for {1} stream.", new String[] { newCandidatePair.getValidPair().toString(), newCandidatePair.getComponent().getMediaStream().getSdpMediaType() });
							}

							if (newCandidatePair.getValidPair().getComponent().getMediaStream().getUseDtls())
							{
								newCandidatePair.getValidPair().getComponent().startDtls();
							}
							concludeProcessing();
						}
						else
						{
							// The pair has not succeeded yet, so it only records that
							// USE-CANDIDATE arrived.
							newCandidatePair.setUseCandidateReceived(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Queued until the Completing state so that no packet is raised before Up. After that, packets
	 * are delivered at once on the caller's thread.
	 */
	void raisePeerRTCPPackets(RTCPPacket[] packets, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaStream mediaStream)
	{
		synchronized (_stateLock)
		{
			if (_state != ICEAgentState.Completing &&
				_state != ICEAgentState.Completed)
			{
				// add to queue.
				ICEPeerRTCPPacketsArgs packetsArgs = new ICEPeerRTCPPacketsArgs();
				packetsArgs.setPackets(packets);
				packetsArgs.setLocalCandidate(localCandidate);
				packetsArgs.setRemoteAddress(remoteAddress);
				packetsArgs.setMediaStream(mediaStream);
				_peerRTCPPacketsArgsQueue.add(packetsArgs);
				return;
			}
		}

		// process immediately.
		processPeerRTCPPackets(packets, localCandidate, remoteAddress, mediaStream);
	}

	void raisePeerRTPPacket(RTPPacket packet, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaStream mediaStreamObject, ICEMediaFormat mediaFormat)
	{
		synchronized (_stateLock)
		{
			if (_state != ICEAgentState.Completing &&
				_state != ICEAgentState.Completed)
			{
				// add to queue.
				ICEPeerRTPPacketArgs packetArgs = new ICEPeerRTPPacketArgs();
				packetArgs.setPacket(packet);
				packetArgs.setLocalCandidate(localCandidate);
				packetArgs.setRemoteAddress(remoteAddress);
				packetArgs.setMediaStream(mediaStreamObject);
				packetArgs.setMediaFormat(mediaFormat);
				_peerRTPPacketArgsQueue.add(packetArgs);
				return;
			}
		}

		// process immediately.
		processPeerRTPPacket(packet, localCandidate, remoteAddress, mediaStreamObject, mediaFormat);
	}

	private void raiseReceiveRTCP(ICEMediaStream mediaStream, RTCPPacket[] packets)
	{
		SingleAction<ICEAgentReceiveRTCPArgs> onEvent = _onReceiveRTCP;
		if (onEvent != null)
		{
			ICEAgentReceiveRTCPArgs eventArgs = new ICEAgentReceiveRTCPArgs();
			eventArgs.setMediaStream(mediaStream);
			eventArgs.setPackets(packets);
			eventArgs.setDynamicProperties(super.getDynamicProperties());
			onEvent.invoke(eventArgs);
		}
	}

	private void raiseReceiveRTP(ICEMediaStream mediaStream, ICEMediaFormat mediaFormat, RTPPacket packet)
	{
		SingleAction<ICEAgentReceiveRTPArgs> onEvent = _onReceiveRTP;
		if (onEvent != null)
		{
			ICEAgentReceiveRTPArgs eventArgs = new ICEAgentReceiveRTPArgs();
			eventArgs.setMediaStream(mediaStream);
			eventArgs.setMediaFormat(mediaFormat);
			eventArgs.setPacket(packet);
			eventArgs.setDynamicProperties(super.getDynamicProperties());
			onEvent.invoke(eventArgs);
		}
	}

	/**
	 * Every stream is marked completed before the Up handlers run, so handlers can already use the
	 * streams they receive.
	 */
	private void raiseUp()
	{
		for (ICEMediaStream mediaStream : _mediaStreams)
		{
			mediaStream.setCompleted();
		}

		SingleAction<ICEAgentUpArgs> onEvent = _onUp;
		if (onEvent != null)
		{
			ICEAgentUpArgs eventArgs = new ICEAgentUpArgs();
			eventArgs.setRole(getRole());
			eventArgs.setMediaStreams(getMediaStreams());
			eventArgs.setDynamicProperties(super.getDynamicProperties());
			onEvent.invoke(eventArgs);
		}
	}

	public void removeOnCandidate(SingleAction<ICEAgentCandidateArgs> value)
	{
		_onCandidate = Delegate.<ICEAgentCandidateArgs>remove(_onCandidate, value);
	}
	public void removeOnDown(SingleAction<ICEAgentDownArgs> value)
	{
		_onDown = Delegate.<ICEAgentDownArgs>remove(_onDown, value);
	}
	public void removeOnInit(SingleAction<ICEAgentInitArgs> value)
	{
		_onInit = Delegate.<ICEAgentInitArgs>remove(_onInit, value);
	}
	public void removeOnReceiveRTCP(SingleAction<ICEAgentReceiveRTCPArgs> value)
	{
		_onReceiveRTCP = Delegate.<ICEAgentReceiveRTCPArgs>remove(_onReceiveRTCP, value);
	}
	public void removeOnReceiveRTP(SingleAction<ICEAgentReceiveRTPArgs> value)
	{
		_onReceiveRTP = Delegate.<ICEAgentReceiveRTPArgs>remove(_onReceiveRTP, value);
	}
	public void removeOnUp(SingleAction<ICEAgentUpArgs> value)
	{
		_onUp = Delegate.<ICEAgentUpArgs>remove(_onUp, value);
	}

	/**
	 * Returns -1 when the agent has not reached Completing or Completed, or when no stream uses
	 * the payload type. Throws when the stream is disabled. A send failure starts a disconnect
	 * with the error message and still returns -1.
	 */
	public int sendRTCP(byte payloadType, RTCPPacket[] packets) throws Exception
	{
		int sent = -1;

		// do nothing unless processing has concluded.
		synchronized (_stateLock)
		{
			if (_state != ICEAgentState.Completing &&
				_state != ICEAgentState.Completed)
			{
				return sent;
			}
		}

		// find the corresponding media stream object.
		ICEMediaStream mediaStream = getMediaStream(payloadType);
		if (mediaStream != null)
		{
			if (mediaStream.getDisabled())
			{
				throw new Exception("Cannot send. Media stream is unsupported by peer.");
			}
			try
			{
				sent = mediaStream.sendRTCP(packets);
			}
			catch (Exception ex)
			{
				disconnect(new ICEDisconnectArgs(fm.StringExtensions.format("Could not send RTCP. {0}", ex.getMessage())));
			}
		}

		return sent;
	}

	/**
	 * Works like sendRTCP, but first writes the payload type into the packet, replacing whatever
	 * value it held.
	 */
	public int sendRTP(byte payloadType, RTPPacket packet) throws Exception
	{
		int sent = -1;

		// do nothing unless processing has concluded.
		synchronized (_stateLock)
		{
			if (_state != ICEAgentState.Completing &&
				_state != ICEAgentState.Completed)
			{
				return sent;
			}
		}

		// find the corresponding media stream object.
		ICEMediaStream mediaStream = getMediaStream(payloadType);
		if (mediaStream != null)
		{
			if (mediaStream.getDisabled())
			{
				throw new Exception("Cannot send. Media stream is unsupported by peer.");
			}
			packet.setPayloadType(payloadType);
			try
			{
				sent = mediaStream.sendRTP(packet);
			}
			catch (Exception ex)
			{
				disconnect(new ICEDisconnectArgs(fm.StringExtensions.format("Could not send RTP. {0}", ex.getMessage())));
			}
		}

		return sent;
	}
}
