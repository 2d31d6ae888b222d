/*
 * Manages one peer link through its whole lifetime: initialization, creating and accepting
 * offer/answers, exchanging candidates, the up and down transitions, sending RTP/RTCP, and
 * closing. Subclasses supply the transport through the abstract *Internal methods. Those methods
 * report back through callbacks that land in the private on* handlers, which update the shared
 * state flags under _stateLock and fire the caller's success, failure and complete callbacks.
 * initialize must finish before create or accept can run. Create and accept each succeed at most
 * once. Remote candidates that arrive before both have succeeded are queued and flushed by
 * whichever of the two finishes second. Registered event handlers are called through raise*
 * methods, and any exception a handler throws goes first to the unhandled-exception event, then to
 * AsyncException.asyncThrow if nothing marks it handled.
 */
package fm.icelink;

import fm.AsyncException;
import fm.EmptyAction;
import fm.Guid;
import fm.Log;
import fm.SingleAction;

/**
 * The base link class.
 */
public abstract class BaseLink
	extends
		BaseConference
{
	// region Variables
	private boolean __controlling;
	
	/**
	 * Assigned in raiseOfferAnswer, so after a successful create it holds the offer/answer this
	 * side produced, already stamped with isOffer and the tie breaker.
	 */
	private OfferAnswer __localOfferAnswer;
	
	/**
	 * Set to true as soon as accept passes its once-only check, before the remote offer/answer is
	 * processed.
	 */
	private boolean __reachedPeer;
	
	/**
	 * Sticky: becomes true the first time a public or relay local candidate is raised, even when
	 * that candidate type is suppressed, and is never reset in this class.
	 */
	private boolean __reachedServer;
	
	/**
	 * Holds the offer/answer passed to accept; stays null until accept is called.
	 */
	private OfferAnswer __remoteOfferAnswer;
	
	/**
	 * Set to true by raiseUp and never cleared here, so it still reports true after the link goes
	 * down.
	 */
	private boolean __wasUp;
	// endregion
	
	// region Properties
	private fm.icelink.Conference _conference;
	
	public fm.icelink.Conference getConference() {
		return _conference;
	}
	
	void setConference(fm.icelink.Conference value) {
		_conference = value;
	}
	
	/**
	 * Get all local candidates raised so far.
	 */
	public Candidate[] getAllLocalCandidates() {
		synchronized (__allLocalCandidatesLock) {
			// toArray copies into a new array while the lock is held, so callers get a snapshot
			// they can iterate while more candidates are cached.
			return __allLocalCandidates.toArray(new Candidate[0]);
		}
	}
	
	/**
	 * Get all remote candidates added so far.
	 */
	public Candidate[] getAllRemoteCandidates() {
		synchronized (__allRemoteCandidatesLock) {
			// Snapshot copy under the remote-candidate lock, same as the local list.
			return __allRemoteCandidates.toArray(new Candidate[0]);
		}
	}
	
	/**
	 * True when the link was created with createOffer, false for createAnswer or before any create
	 * call.
	 */
	public boolean getControlling() {
		return __controlling;
	}
	
	public boolean getHasAccepted() {
		return __hasAccepted;
	}
	
	public boolean getHasClosed() {
		return __hasClosed;
	}
	
	public boolean getHasCreated() {
		return __hasCreated;
	}
	
	public boolean getHasOpened() {
		return __hasOpened;
	}
	
	public boolean getIsAccepting() {
		return __isAccepting;
	}
	
	public boolean getIsClosing() {
		return __isClosing;
	}
	
	public boolean getIsCreating() {
		return __isCreating;
	}
	
	public boolean getIsOpened() {
		return __isOpened;
	}
	
	public boolean getIsOpening() {
		return __isOpening;
	}
	
	public OfferAnswer getLocalOfferAnswer() {
		return __localOfferAnswer;
	}
	
	/**
	 * Returns the package-visible field itself, not a copy; null until code elsewhere in the
	 * package assigns it.
	 */
	public Stream[] getNegotiatedStreams() {
		return __negotiatedStreams;
	}
	
	private String _peerId;
	
	/**
	 * Get the peer ID.
	 */
	public String getPeerId() {
		return _peerId;
	}
	/**
	 * Set the peer ID.
	 */
	public void setPeerId(String value) {
		_peerId = value;
	}
	
	private Object _peerState;
	
	/**
	 * Get the peer state.
	 */
	public Object getPeerState() {
		return _peerState;
	}
	/**
	 * Set the peer state.
	 */
	public void setPeerState(Object value) {
		_peerState = value;
	}
	
	public boolean getReachedPeer() {
		return __reachedPeer;
	}
	
	public boolean getReachedServer() {
		return __reachedServer;
	}
	
	public OfferAnswer getRemoteOfferAnswer() {
		return __remoteOfferAnswer;
	}
	
	/**
	 * A fresh GUID string per link instance, attached to the offer/answer in onCreateSuccess.
	 */
	private String __tieBreaker = Guid.newGuid().toString();
	
	/**
	 * Get the tie breaker.
	 */
	public String getTieBreaker() {
		return __tieBreaker;
	}
	
	public boolean getWasUp() {
		return __wasUp;
	}
	// endregion
	
	// region Events
	private fm.SingleAction<LinkCandidateArgs> _onCandidate;
	
	private fm.SingleAction<LinkDownArgs> _onDown;
	
	private fm.SingleAction<LinkInitArgs> _onInit;
	
	private fm.SingleAction<LinkOfferAnswerArgs> _onOfferAnswer;
	
	private fm.SingleAction<LinkReceiveRTCPArgs> _onReceiveRTCP;
	
	private fm.SingleAction<LinkReceiveRTPArgs> _onReceiveRTP;
	
	private fm.SingleAction<UnhandledExceptionArgs> _onUnhandledException;
	
	private fm.SingleAction<LinkUpArgs> _onUp;
	
	/**
	 * Invoked when a candidate is raised.
	 */
	public void addOnCandidate(fm.SingleAction<LinkCandidateArgs> value) {
		// combine folds the new handler into the existing multicast delegate; the matching remove*
		// method takes it out again.
		_onCandidate = fm.Delegate.combine(_onCandidate, value);
	}
	
	/**
	 * Invoked when the link goes down.
	 */
	public void addOnDown(fm.SingleAction<LinkDownArgs> value) {
		_onDown = fm.Delegate.combine(_onDown, value);
	}
	
	/**
	 * Invoked when the link is initialized.
	 */
	public void addOnInit(fm.SingleAction<LinkInitArgs> value) {
		_onInit = fm.Delegate.combine(_onInit, value);
	}
	
	/**
	 * Invoked when an offer/answer is raised.
	 */
	public void addOnOfferAnswer(fm.SingleAction<LinkOfferAnswerArgs> value) {
		_onOfferAnswer = fm.Delegate.combine(_onOfferAnswer, value);
	}
	
	/**
	 * Invoked when RTCP data is received.
	 */
	public void addOnReceiveRTCP(fm.SingleAction<LinkReceiveRTCPArgs> value) {
		_onReceiveRTCP = fm.Delegate.combine(_onReceiveRTCP, value);
	}
	
	/**
	 * Invoked when RTP data is received.
	 */
	public void addOnReceiveRTP(fm.SingleAction<LinkReceiveRTPArgs> value) {
		_onReceiveRTP = fm.Delegate.combine(_onReceiveRTP, value);
	}
	
	/**
	 * Invoked when an unhandled exception occurs within the component.
	 */
	public void addOnUnhandledException(fm.SingleAction<UnhandledExceptionArgs> value) {
		_onUnhandledException = fm.Delegate.combine(_onUnhandledException, value);
	}
	
	/**
	 * Invoked when the link is up.
	 */
	public void addOnUp(fm.SingleAction<LinkUpArgs> value) {
		_onUp = fm.Delegate.combine(_onUp, value);
	}
	
	/**
	 * Suppression only decides whether the event fires: __reachedServer is updated first, for
	 * every candidate. For example, a relay candidate with relay suppression on sets
	 * __reachedServer but raises nothing. A candidate is cached in the local list and logged only
	 * when an OnCandidate handler is registered, so with no handler getAllLocalCandidates stays
	 * empty.
	 */
	void raiseCandidate(Candidate candidate) throws Exception {
		CandidateType type = candidate.getType();
		// Each type test accepts either reference equality or equals, and a null type matches none
		// of the three, so such a candidate is never raised.
		boolean isPrivate = (type == CandidateType.Private || (type != null && type.equals(CandidateType.Private)));
		boolean isPublic = (type == CandidateType.Public || (type != null && type.equals(CandidateType.Public)));
		boolean isRelay = (type == CandidateType.Relay || (type != null && type.equals(CandidateType.Relay)));
		
		__reachedServer = __reachedServer || isPublic || isRelay;
		
		if ((isPrivate && !super.getSuppressPrivateCandidates()) || (isPublic && !super.getSuppressPublicCandidates()) || (isRelay && !super.getSuppressRelayCandidates())) {
			LinkCandidateArgs eventArgs = new LinkCandidateArgs();
			eventArgs.setLink((Link)this);
			eventArgs.setConference(getConference());
			eventArgs.setCandidate(candidate);
			eventArgs.setDynamicProperties(super.getDynamicProperties());
			
			// The handler is read once into a local, so a removal on another thread between the
			// null check and invoke cannot cause a null dereference.
			SingleAction<LinkCandidateArgs> onEvent = _onCandidate;
			if (onEvent != null) {
				cacheLocalCandidate(candidate);
				
				if (Log.getIsDebugEnabled()) {
					logCandidate(candidate, true);
				}
				
				try {
					onEvent.invoke(eventArgs);
				}
				catch (Exception e) {
					// A false return means no handler marked the exception handled, so it is
					// rethrown asynchronously and the raising thread continues.
					if (!raiseUnhandledException(e)) {
						AsyncException.asyncThrow(e, "Link -> OnCandidate");
					}
				}
			}
		}
	}
	
	/**
	 * The flag is tested and set under its own lock, so concurrent or repeated calls raise init
	 * only once; later calls return without touching state.
	 */
	void raiseInit(boolean initiator) throws Exception {
		synchronized (_raisedInitLock) {
			if (_raisedInit) {
				return;
			}
			_raisedInit = true;
		}
		
		synchronized (_stateLock) {
			// Marks the link as opening before streams or handlers see the init event.
			__isOpening = true;
		}
		
		LinkInitArgs eventArgs = new LinkInitArgs();
		eventArgs.setLink((Link)this);
		eventArgs.setConference(getConference());
		eventArgs.setInitiator(initiator);
		eventArgs.setDynamicProperties(super.getDynamicProperties());
		
		{
			// each stream gets an index counted per stream type
			int audioIndex = 0;
			// Counters are per type, so streams audio, video, audio get indexes 0, 0, 1. A stream
			// whose type matches none of the five keeps index 0 and advances no counter.
			int videoIndex = 0;
			int textIndex = 0;
			int applicationIndex = 0;
			int messageIndex = 0;
			
			for (Stream stream : super.getStreams()) {
				int index = 0;
				StreamType type = stream.getType();
				if (type == StreamType.Audio) {
					index = audioIndex++;
				}
				else if (type == StreamType.Video) {
					index = videoIndex++;
				}
				else if (type == StreamType.Text) {
					index = textIndex++;
				}
				else if (type == StreamType.Application) {
					index = applicationIndex++;
				}
				else if (type == StreamType.Message) {
					index = messageIndex++;
				}
				
				// Streams are notified in order before the link-level OnInit handler runs.
				stream.raiseInit(eventArgs, index);
			}
		}
		
		SingleAction<LinkInitArgs> onEvent = _onInit;
		if (onEvent != null) {
			try {
				onEvent.invoke(eventArgs);
			}
			catch (Exception e) {
				if (!raiseUnhandledException(e)) {
					AsyncException.asyncThrow(e, "Link -> OnInit");
				}
			}
		}
	}
	
	/**
	 * Called from onCreateSuccess after isOffer and the tie breaker are set, so the stored value
	 * and the event carry both.
	 */
	void raiseOfferAnswer(OfferAnswer offerAnswer) throws Exception {
		__localOfferAnswer = offerAnswer;
		
		if (Log.getIsDebugEnabled()) {
			logOfferAnswer(offerAnswer, true);
		}
		
		LinkOfferAnswerArgs eventArgs = new LinkOfferAnswerArgs();
		eventArgs.setLink((Link)this);
		eventArgs.setConference(getConference());
		eventArgs.setOfferAnswer(offerAnswer);
		eventArgs.setDynamicProperties(super.getDynamicProperties());
		
		SingleAction<LinkOfferAnswerArgs> onEvent = _onOfferAnswer;
		if (onEvent != null) {
			try {
				onEvent.invoke(eventArgs);
			}
			catch (Exception e) {
				if (!raiseUnhandledException(e)) {
					AsyncException.asyncThrow(e, "Link -> OnOfferAnswer");
				}
			}
		}
	}
	
	/**
	 * Has no once-only guard and runs for every received RTCP buffer, so handlers run on the
	 * receive path.
	 */
	void raiseReceiveRTCP(RTCPPacket[] packets, Stream stream, int index) throws Exception {
		LinkReceiveRTCPArgs eventArgs = new LinkReceiveRTCPArgs();
		eventArgs.setLink((Link)this);
		eventArgs.setConference(getConference());
		eventArgs.setPackets(packets);
		eventArgs.setStream(stream);
		eventArgs.setStreamIndex(index);
		eventArgs.setDynamicProperties(super.getDynamicProperties());
		
		SingleAction<LinkReceiveRTCPArgs> onEvent = _onReceiveRTCP;
		if (onEvent != null) {
			try {
				onEvent.invoke(eventArgs);
			}
			catch (Exception e) {
				if (!raiseUnhandledException(e)) {
					AsyncException.asyncThrow(e, "Link -> OnReceiveRTCP");
				}
			}
		}
	}
	
	/**
	 * Like the RTCP path, but also passes the stream format that was matched for this packet.
	 */
	void raiseReceiveRTP(RTPPacket packet, Stream stream, int index, StreamFormat streamFormat) throws Exception {
		LinkReceiveRTPArgs eventArgs = new LinkReceiveRTPArgs();
		eventArgs.setLink((Link)this);
		eventArgs.setConference(getConference());
		eventArgs.setPacket(packet);
		eventArgs.setStream(stream);
		eventArgs.setStreamIndex(index);
		eventArgs.setStreamFormat(streamFormat);
		eventArgs.setDynamicProperties(super.getDynamicProperties());
		
		SingleAction<LinkReceiveRTPArgs> onEvent = _onReceiveRTP;
		if (onEvent != null) {
			try {
				onEvent.invoke(eventArgs);
			}
			catch (Exception e) {
				if (!raiseUnhandledException(e)) {
					AsyncException.asyncThrow(e, "Link -> OnReceiveRTP");
				}
			}
		}
	}
	
	/**
	 * Returns false when no handler is registered, so callers fall back to asyncThrow. If the
	 * handler itself throws, that exception is rethrown asynchronously and the Handled flag is
	 * still read afterward.
	 */
	boolean raiseUnhandledException(Exception exception) throws Exception {
		boolean handled = false;
		
		SingleAction<UnhandledExceptionArgs> onEvent = _onUnhandledException;
		if (onEvent != null) {
			UnhandledExceptionArgs eventArgs = new UnhandledExceptionArgs();
			eventArgs.setException(exception);
			try {
				onEvent.invoke(eventArgs);
			}
			catch (Exception e) {
				AsyncException.asyncThrow(e, "Link -> OnUnhandledException");
			}
			handled = eventArgs.getHandled();
		}
		
		return handled;
	}
	
	/**
	 * Guarded exactly like raiseInit: the first call wins and later calls return at once.
	 */
	void raiseUp() throws Exception {
		synchronized (_raisedUpLock) {
			if (_raisedUp) {
				return;
			}
			_raisedUp = true;
		}
		
		synchronized (_stateLock) {
			// Opening ends and the link counts as opened; getIsOpened gates every send, so
			// RTP/RTCP can go out from this point.
			__isOpening = false;
			__isOpened = true;
			__hasOpened = true;
		}
		
		LinkUpArgs eventArgs = new LinkUpArgs();
		eventArgs.setLink((Link)this);
		eventArgs.setConference(getConference());
		// May be null if the negotiated streams were never assigned.
		eventArgs.setNegotiatedStreams(getNegotiatedStreams());
		eventArgs.setDynamicProperties(super.getDynamicProperties());
		
		// Set before streams and handlers run, so they already see getWasUp true.
		__wasUp = true;
		
		{
			// each stream gets an index counted per stream type
			int audioIndex = 0;
			int videoIndex = 0;
			int textIndex = 0;
			int applicationIndex = 0;
			int messageIndex = 0;
			
			// Same per-type indexing as raiseInit, so a stream gets the same index in init, up and
			// down.
			for (Stream stream : super.getStreams()) {
				int index = 0;
				StreamType type = stream.getType();
				if (type == StreamType.Audio) {
					index = audioIndex++;
				}
				else if (type == StreamType.Video) {
					index = videoIndex++;
				}
				else if (type == StreamType.Text) {
					index = textIndex++;
				}
				else if (type == StreamType.Application) {
					index = applicationIndex++;
				}
				else if (type == StreamType.Message) {
					index = messageIndex++;
				}
				
				stream.raiseUp(eventArgs, index);
			}
		}
		
		SingleAction<LinkUpArgs> onEvent = _onUp;
		if (onEvent != null) {
			try {
				onEvent.invoke(eventArgs);
			}
			catch (Exception e) {
				if (!raiseUnhandledException(e)) {
					AsyncException.asyncThrow(e, "Link -> OnUp");
				}
			}
		}
	}
	
	/**
	 * Invoked when a candidate is raised.
	 */
	public void removeOnCandidate(fm.SingleAction<LinkCandidateArgs> value) {
		_onCandidate = fm.Delegate.remove(_onCandidate, value);
	}
	
	/**
	 * Invoked when the link goes down.
	 */
	public void removeOnDown(fm.SingleAction<LinkDownArgs> value) {
		_onDown = fm.Delegate.remove(_onDown, value);
	}
	
	/**
	 * Invoked when the link is initialized.
	 */
	public void removeOnInit(fm.SingleAction<LinkInitArgs> value) {
		_onInit = fm.Delegate.remove(_onInit, value);
	}
	
	/**
	 * Invoked when an offer/answer is raised.
	 */
	public void removeOnOfferAnswer(fm.SingleAction<LinkOfferAnswerArgs> value) {
		_onOfferAnswer = fm.Delegate.remove(_onOfferAnswer, value);
	}
	
	/**
	 * Invoked when RTCP data is received.
	 */
	public void removeOnReceiveRTCP(fm.SingleAction<LinkReceiveRTCPArgs> value) {
		_onReceiveRTCP = fm.Delegate.remove(_onReceiveRTCP, value);
	}
	
	/**
	 * Invoked when RTP data is received.
	 */
	public void removeOnReceiveRTP(fm.SingleAction<LinkReceiveRTPArgs> value) {
		_onReceiveRTP = fm.Delegate.remove(_onReceiveRTP, value);
	}
	
	/**
	 * Invoked when an unhandled exception occurs within the component.
	 */
	public void removeOnUnhandledException(fm.SingleAction<UnhandledExceptionArgs> value) {
		_onUnhandledException = fm.Delegate.remove(_onUnhandledException, value);
	}
	
	/**
	 * Invoked when the link is up.
	 */
	public void removeOnUp(fm.SingleAction<LinkUpArgs> value) {
		_onUp = fm.Delegate.remove(_onUp, value);
	}
	// endregion
	
	// region Full Constructor
	protected BaseLink() {
	}
	// endregion
	
	// region Fields
	private boolean __isCreating = false;
	
	private boolean __hasCreated = false;
	
	private boolean __isAccepting = false;
	
	private boolean __hasAccepted = false;
	
	private boolean __isClosing = false;
	
	private boolean __hasClosed = false;
	
	private boolean __isOpening = false;
	
	private boolean __hasOpened = false;
	
	private boolean __isOpened = false;
	
	/**
	 * Package-private so other code in the package can assign the streams agreed in negotiation.
	 */
	Stream[] __negotiatedStreams = null;
	
	private java.util.ArrayList<Candidate> __allLocalCandidates = new java.util.ArrayList<Candidate>();
	
	private Object __allLocalCandidatesLock = new Object();
	
	private java.util.ArrayList<Candidate> __allRemoteCandidates = new java.util.ArrayList<Candidate>();
	
	private Object __allRemoteCandidatesLock = new Object();
	
	private boolean _initialized = false;
	
	private CreateArgs _createArgs = null;
	
	private AcceptArgs _acceptArgs = null;
	
	private CloseArgs _closeArgs = null;
	
	/**
	 * Remote candidates received before both create and accept have succeeded. Read and written
	 * only while _stateLock is held.
	 */
	private java.util.ArrayList<Candidate> _earlyCandidates = new java.util.ArrayList<Candidate>();
	
	private Object _stateLock = new Object();
	
	/**
	 * The user's callback from initialize, called once initializeInternal completes.
	 */
	private fm.SingleAction<Link> _initializeCallback = null;
	
	/**
	 * The init, up and down flags each have their own lock, so raising one event never waits on
	 * state changes guarded by _stateLock.
	 */
	private boolean _raisedInit = false;
	
	private Object _raisedInitLock = new Object();
	
	private boolean _raisedUp = false;
	
	private Object _raisedUpLock = new Object();
	
	private boolean _raisedDown = false;
	
	private Object _raisedDownLock = new Object();
	// endregion
	
	// region Methods
	private void cacheLocalCandidate(Candidate candidate) {
		// Appended in raise order; duplicates are kept.
		synchronized (__allLocalCandidatesLock) {
			__allLocalCandidates.add(candidate);
		}
	}
	
	private void cacheRemoteCandidate(Candidate candidate) {
		synchronized (__allRemoteCandidatesLock) {
			__allRemoteCandidates.add(candidate);
		}
	}
	
	/**
	 * Initialize the link.
	 */
	public void initialize(String[] serverAddresses, Stream[] streams, fm.SingleAction<Link> onComplete) throws Exception {
		super.setServerAddresses(serverAddresses);
		super.setStreams(streams);
		
		_initializeCallback = onComplete;
		
		BaseLink baseThis = this;
		initializeInternal(new fm.SingleAction<Link>() {
			public void invoke(Link result) {
				try {
					// Any exception from the completion path is caught here and goes no further.
					baseThis.initializeComplete(result);
				}
				catch (Exception e) {
				}
			}
		});
	}
	
	private void initializeComplete(Link result) {
		SingleAction<Link> initializeCallback = _initializeCallback;
		
		// _initialized is set before the user callback runs, so that callback may call
		// createOffer, createAnswer or accept right away.
		_initialized = true;
		
		if (initializeCallback != null) {
			initializeCallback.invoke(result);
		}
	}
	
	/**
	 * Builds one debug line for a local or remote candidate. A null or unknown type is logged as
	 * public.
	 */
	private void logCandidate(Candidate candidate, boolean local) {
		String type = "";
		
		{
			CandidateType candidateType = candidate.getType();
			if (candidateType == CandidateType.Private || (candidateType != null && candidateType.equals(CandidateType.Private))) {
				type = " private";
			}
			else if (candidateType == CandidateType.Relay || (candidateType != null && candidateType.equals(CandidateType.Relay))) {
				type = " relay";
			}
			else {
				type = " public";
			}
		}
		
		String side = "Remote";
		if (local) {
			side = "Local";
		}
		String streamPart = "";
		// The media index is optional; when it is present, for example 0, the stream part becomes
		// " 0".
		if (candidate.getSdpMediaIndex().getHasValue()) {
			streamPart = fm.StringExtensions.concat(" ", fm.IntegerExtensions.toString(Integer.valueOf(candidate.getSdpMediaIndex().getValue())));
		}
		
		String sdp = candidate.getSdpCandidateAttribute();
		// Strips only trailing "\n" characters, so "x\n\n" becomes "x", while "x\r\n" stops at
		// "x\r".
		while (sdp.endsWith("\n")) {
			sdp = fm.StringExtensions.substring(sdp, 0, fm.StringExtensions.getLength(sdp) - 1);
		}
		
		// Produces text such as "Local SDP relay candidate for stream 0:" followed by a newline
		// and the trimmed SDP.
		Log.debugFormat("{0} SDP{1} candidate for stream{2}:{3}{4}", new String[] {side, type, streamPart, "\n", sdp});
	}
	
	/**
	 * Same layout as logCandidate, for example "Remote SDP offer:" followed by a newline and the
	 * SDP with trailing newlines removed.
	 */
	private void logOfferAnswer(OfferAnswer offerAnswer, boolean local) {
		String side = "Remote";
		if (local) {
			side = "Local";
		}
		String kind = "answer";
		if (offerAnswer.getIsOffer()) {
			kind = "offer";
		}
		
		String sdp = offerAnswer.getSdpMessage();
		while (sdp.endsWith("\n")) {
			sdp = fm.StringExtensions.substring(sdp, 0, fm.StringExtensions.getLength(sdp) - 1);
		}
		
		Log.debugFormat("{0} SDP {1}:{2}{3}", new String[] {side, kind, "\n", sdp});
	}
	
	/**
	 * Both flags are cleared, so the once-only check in accept passes again and accept can be
	 * retried after a failure.
	 */
	private void onAcceptFailure(Exception exception) {
		AcceptArgs args = _acceptArgs;
		
		synchronized (_stateLock) {
			__isAccepting = false;
			__hasAccepted = false;
		}
		
		if (args != null) {
			raiseAcceptFailure(args, exception);
			// Complete always follows failure, as it does on the success path.
			raiseAcceptComplete(args);
		}
	}
	
	private void onAcceptSuccess() {
		AcceptArgs args = _acceptArgs;
		
		synchronized (_stateLock) {
			__isAccepting = false;
			__hasAccepted = true;
			
			// The flush runs only if create has already succeeded; otherwise onCreateSuccess does
			// it later. Because it holds _stateLock, a concurrent addRemoteCandidate either queued
			// its candidate before the flush or sees both flags true afterward and adds it
			// directly.
			if (getHasCreated()) {
				for (Candidate earlyRemoteCandidate : _earlyCandidates) {
					try {
						addRemoteCandidateInternal(earlyRemoteCandidate);
					}
					catch (Exception ex) {
						// One candidate that fails is logged and skipped, and the rest are still
						// added.
						Log.error("Could not add early remote candidate.", ex);
					}
				}
			}
		}
		
		if (args != null) {
			raiseAcceptSuccess(args);
			raiseAcceptComplete(args);
		}
	}
	
	private void onCloseComplete(Exception exception) {
		CloseArgs args = _closeArgs;
		
		synchronized (_stateLock) {
			__isClosing = false;
			// hasClosed becomes true even when the exception is non-null, so a failed close still
			// blocks any further close call.
			__hasClosed = true;
		}
		
		if (args != null) {
			raiseCloseComplete(args, exception);
		}
	}
	
	private void onCreateFailure(Exception exception) {
		CreateArgs args = _createArgs;
		
		synchronized (_stateLock) {
			// Clearing both flags lets create run again after a failure.
			__isCreating = false;
			__hasCreated = false;
		}
		
		if (args != null) {
			raiseCreateFailure(args, exception);
			raiseCreateComplete(args);
		}
	}
	
	private void onCreateSuccess(OfferAnswer offerAnswer) throws Exception {
		CreateArgs args = _createArgs;
		
		synchronized (_stateLock) {
			__isCreating = false;
			__hasCreated = true;
			
			// Mirror of the flush in onAcceptSuccess: one bad candidate is logged and the rest are
			// still added.
			if (getHasAccepted()) {
				for (Candidate earlyRemoteCandidate : _earlyCandidates) {
					try {
						addRemoteCandidateInternal(earlyRemoteCandidate);
					}
					catch (Exception ex) {
						Log.error("Could not add early remote candidate.", ex);
					}
				}
			}
		}
		
		// isOffer follows the role chosen in create: true for createOffer, false for createAnswer.
		// The tie breaker is attached before the event, so OnOfferAnswer handlers and the success
		// callback receive the finished object.
		offerAnswer.setIsOffer(getControlling());
		offerAnswer.setTieBreaker(getTieBreaker());
		raiseOfferAnswer(offerAnswer);
		
		if (args != null) {
			raiseCreateSuccess(args, offerAnswer);
			raiseCreateComplete(args);
		}
	}
	// endregion
	
	public CandidateType[] getAllLocalCandidateTypes() {
		// One entry per cached local candidate, in cache order, with duplicates and null types
		// kept.
		java.util.ArrayList<CandidateType> candidateTypes = new java.util.ArrayList<CandidateType>();
		
		for (Candidate c : getAllLocalCandidates()) {
			candidateTypes.add(c.getType());
		}
		
		return candidateTypes.toArray(new CandidateType[] { });
	}
	
	public CandidateType[] getAllRemoteCandidateTypes() {
		// Same mapping over the remote cache, which addRemoteCandidate fills for every candidate
		// it receives, queued or not.
		java.util.ArrayList<CandidateType> candidateTypes = new java.util.ArrayList<CandidateType>();
		
		for (Candidate c : getAllRemoteCandidates()) {
			candidateTypes.add(c.getType());
		}
		
		return candidateTypes.toArray(new CandidateType[] { });
	}
	
	/**
	 * Invoked after either success or failure, and only when the caller supplied an OnComplete
	 * callback.
	 */
	private void raiseAcceptComplete(AcceptArgs args)
	{
		if (args.getOnComplete() != null)
		{
			AcceptCompleteArgs eventArgs = new AcceptCompleteArgs();
			eventArgs.setLink((Link)this);
			// Echoes the offer/answer the caller passed to accept, not anything produced locally.
			eventArgs.setOfferAnswer(args.getOfferAnswer());
			eventArgs.setDynamicProperties(args.getDynamicProperties());
			args.getOnComplete().invoke(eventArgs);
		}
	}
	
	private void raiseAcceptFailure(AcceptArgs args, Exception ex)
	{
		if (args.getOnFailure() != null)
		{
			AcceptFailureArgs eventArgs = new AcceptFailureArgs();
			eventArgs.setLink((Link)this);
			eventArgs.setOfferAnswer(args.getOfferAnswer());
			eventArgs.setDynamicProperties(args.getDynamicProperties());
			eventArgs.setException(ex);
			args.getOnFailure().invoke(eventArgs);
		}
	}
	
	private void raiseAcceptSuccess(AcceptArgs args)
	{
		if (args.getOnSuccess() != null)
		{
			AcceptSuccessArgs eventArgs = new AcceptSuccessArgs();
			eventArgs.setLink((Link)this);
			eventArgs.setOfferAnswer(args.getOfferAnswer());
			eventArgs.setDynamicProperties(args.getDynamicProperties());
			args.getOnSuccess().invoke(eventArgs);
		}
	}
	
	/**
	 * The same callback reports both outcomes; a null exception means the close succeeded.
	 */
	private void raiseCloseComplete(CloseArgs args, Exception ex)
	{
		if (args.getOnComplete() != null)
		{
			CloseCompleteArgs eventArgs = new CloseCompleteArgs();
			eventArgs.setLink((Link)this);
			eventArgs.setDynamicProperties(args.getDynamicProperties());
			eventArgs.setReason(args.getReason());
			eventArgs.setException(ex);
			args.getOnComplete().invoke(eventArgs);
		}
	}
	
	private void raiseCreateComplete(CreateArgs args)
	{
		if (args.getOnComplete() != null)
		{
			CreateCompleteArgs eventArgs = new CreateCompleteArgs();
			eventArgs.setLink((Link)this);
			eventArgs.setDynamicProperties(args.getDynamicProperties());
			args.getOnComplete().invoke(eventArgs);
		}
	}
	
	private void raiseCreateFailure(CreateArgs args, Exception ex)
	{
		if (args.getOnFailure() != null)
		{
			CreateFailureArgs eventArgs = new CreateFailureArgs();
			eventArgs.setLink((Link)this);
			eventArgs.setDynamicProperties(args.getDynamicProperties());
			eventArgs.setException(ex);
			args.getOnFailure().invoke(eventArgs);
		}
	}
	
	/**
	 * Receives the offer/answer after onCreateSuccess has stamped it.
	 */
	private void raiseCreateSuccess(CreateArgs args, OfferAnswer offerAnswer)
	{
		if (args.getOnSuccess() != null)
		{
			CreateSuccessArgs eventArgs = new CreateSuccessArgs();
			eventArgs.setLink((Link)this);
			eventArgs.setDynamicProperties(args.getDynamicProperties());
			eventArgs.setOfferAnswer(offerAnswer);
			args.getOnSuccess().invoke(eventArgs);
		}
	}
	
	/**
	 * Guarded by its own flag, so it runs once per link. It clears opening and opened, but
	 * hasOpened and wasUp keep their values and hasClosed is not set.
	 */
	void raiseDown(Exception exception, String reason, boolean deadStreamDetected) throws Exception
	{
		synchronized (_raisedDownLock)
		{
			if (_raisedDown)
			{
				return;
			}
			_raisedDown = true;
		}
		
		synchronized (_stateLock)
		{
			__isOpening = false;
			__isOpened = false;
		}
		
		LinkDownArgs eventArgs = new LinkDownArgs();
		eventArgs.setLink((Link)this);
		eventArgs.setConference(getConference());
		eventArgs.setException(exception);
		eventArgs.setReason(reason);
		eventArgs.setDeadStreamDetected(deadStreamDetected);
		// Streams receive the same args object as the link-level OnDown handler, including the
		// dead-stream flag.
		eventArgs.setDynamicProperties(super.getDynamicProperties());
		
		// force stream downs
		int audioIndex = 0;
		int videoIndex = 0;
		int textIndex = 0;
		int applicationIndex = 0;
		int messageIndex = 0;
		
		// Uses the same per-type indexing as raiseInit and raiseUp. The type test also accepts
		// equals, but the resulting index is the same.
		for (Stream stream : super.getStreams())
		{
			int index = 0;
			StreamType type = stream.getType();
			
			if (type == StreamType.Audio || (type != null && type.equals(StreamType.Audio)))
			{
				index = audioIndex++;
			}
			else if (type == StreamType.Video || (type != null && type.equals(StreamType.Video)))
			{
				index = videoIndex++;
			}
			else if (type == StreamType.Text || (type != null && type.equals(StreamType.Text)))
			{
				index = textIndex++;
			}
			else if (type == StreamType.Application || (type != null && type.equals(StreamType.Application)))
			{
				index = applicationIndex++;
			}
			else if (type == StreamType.Message || (type != null && type.equals(StreamType.Message)))
			{
				index = messageIndex++;
			}
			
			stream.raiseDown(eventArgs, index);
		}
		
		SingleAction<LinkDownArgs> onEvent = _onDown;
		if (onEvent != null)
		{
			try
			{
				onEvent.invoke(eventArgs);
			}
			catch (Exception e)
			{
				if (!raiseUnhandledException(e))
				{
					AsyncException.asyncThrow(e, "Link -> OnDown");
				}
			}
		}
	}
	
	/**
	 * Subclasses implement the transport. The base class calls the create, accept and close
	 * methods only after their state checks pass and routes their callbacks to the matching on*
	 * handler. The send methods return the subclass result unchanged.
	 */
	abstract void acceptInternal(AcceptArgs acceptArgs, EmptyAction onSuccess, fm.SingleAction<Exception> onFailure) throws Exception;
	
	abstract void addRemoteCandidateInternal(Candidate remoteCandidate) throws Exception;
	
	abstract void closeInternal(CloseArgs closeArgs, fm.SingleAction<Exception> onComplete) throws Exception;
	
	abstract void createInternal(CreateArgs createArgs, boolean controlling, fm.SingleAction<OfferAnswer> onSuccess, fm.SingleAction<Exception> onFailure) throws Exception;
	
	abstract void initializeInternal(fm.SingleAction<Link> onComplete);
	
	abstract int sendRTCPInternal(int payloadType, RTCPPacket[] packets) throws Exception;
	
	abstract int sendRTPInternal(int payloadType, RTPPacket packet) throws Exception;
	
	// region Accept
	/**
	 * Accept an offer/answer.
	 */
	public void accept(AcceptArgs acceptArgs) throws Exception {
		// The null, port-range and initialization checks throw straight to the caller. Errors
		// after them, including a repeated accept, go to the args' failure and complete callbacks
		// instead.
		if (acceptArgs == null) {
			throw new Exception("acceptArgs cannot be null.");
		}
		
		// For example, a minimum of 6000 with a maximum of 5000 is rejected before any state
		// changes.
		if (super.getRtpPortMin() > super.getRtpPortMax()) {
			throw new Exception("RTPPortMin cannot be greater than RTPPortMax.");
		}
		
		if (!_initialized) {
			throw new Exception("Link must be initialized before an offer/answer can be accepted.");
		}
		
		try {
			synchronized (_stateLock) {
				// A second accept while the first is running, or after it has succeeded, throws
				// here; the catch below turns that into failure and complete callbacks on the new
				// args.
				if (getIsAccepting() || getHasAccepted()) {
					throw new Exception("Accept can only be invoked once.");
				}
				
				_acceptArgs = acceptArgs;
				__isAccepting = true;
				__hasAccepted = false;
				__reachedPeer = true;
			}
			
			// Stored outside the lock and before acceptInternal, so the remote offer/answer is
			// available while the subclass processes it.
			__remoteOfferAnswer = acceptArgs.getOfferAnswer();
			
			if (Log.getIsDebugEnabled()) {
				logOfferAnswer(acceptArgs.getOfferAnswer(), false);
			}
			
			BaseLink baseThis = this;
			acceptInternal(acceptArgs, new EmptyAction() {
				public void invoke() {
					try {
						baseThis.onAcceptSuccess();
					}
					catch (Exception e) {
					}
				}
			}, new fm.SingleAction<Exception>() {
				public void invoke(Exception result) {
					try {
						baseThis.onAcceptFailure(result);
					}
					catch (Exception e) {
					}
				}
			});
		}
		catch (Exception ex) {
			// Only the args' callbacks run here; the isAccepting and hasAccepted flags are not
			// reset on this path.
			raiseAcceptFailure(acceptArgs, ex);
			raiseAcceptComplete(acceptArgs);
		}
	}
	// endregion
	
	// region AddRemoteCandidate
	/**
	 * Add a remote candidate.
	 */
	public void addRemoteCandidate(Candidate candidate) throws Exception {
		// Every candidate is cached and logged before it is routed, so getAllRemoteCandidates also
		// includes queued candidates.
		if (candidate == null) {
			throw new Exception("candidate cannot be null.");
		}
		
		cacheRemoteCandidate(candidate);
		
		if (Log.getIsDebugEnabled()) {
			logCandidate(candidate, false);
		}
		
		boolean shouldAdd = false;
		
		synchronized (_stateLock) {
			// A candidate goes to the transport only once both create and accept have succeeded;
			// otherwise it waits in _earlyCandidates for the flush in onCreateSuccess or
			// onAcceptSuccess.
			if (getHasCreated() && getHasAccepted()) {
				shouldAdd = true;
			}
			else {
				_earlyCandidates.add(candidate);
			}
		}
		
		if (shouldAdd) {
			// Called outside _stateLock, so a slow transport call does not block state changes.
			addRemoteCandidateInternal(candidate);
		}
	}
	// endregion
	
	// region Close
	/**
	 * Close the link.
	 */
	public void close() throws Exception {
		// Closes with default arguments, so no completion callback is set.
		close(new CloseArgs());
	}
	
	/**
	 * Close the link.
	 */
	public void close(CloseArgs closeArgs) throws Exception {
		// Only a null argument throws; every later error, including a second close, is reported
		// through the completion callback.
		if (closeArgs == null) {
			throw new Exception("closeArgs cannot be null.");
		}
		
		// failures are reported through the completion callback
		try {
			synchronized (_stateLock) {
				// Once-only: a second call while closing or after closing reports the error to its
				// own completion callback.
				if (getIsClosing() || getHasClosed()) {
					throw new Exception("Close can only be invoked once.");
				}
				
				_closeArgs = closeArgs;
				__isClosing = true;
			}
			
			BaseLink baseThis = this;
			closeInternal(closeArgs, new fm.SingleAction<Exception>() {
				public void invoke(Exception result) {
					try {
						baseThis.onCloseComplete(result);
					}
					catch (Exception e) {
					}
				}
			});
		}
		catch (Exception ex) {
			raiseCloseComplete(closeArgs, ex);
		}
	}
	// endregion
	
	// region Create
	private void create(CreateArgs createArgs, boolean controlling) throws Exception {
		// Validated in the same order as accept; these three checks throw directly to the caller.
		if (createArgs == null) {
			throw new Exception("createArgs cannot be null.");
		}
		
		if (super.getRtpPortMin() > super.getRtpPortMax()) {
			throw new Exception("RTPPortMin cannot be greater than RTPPortMax.");
		}
		
		if (!_initialized) {
			throw new Exception("Link must be initialized before an offer/answer can be created.");
		}
		
		try {
			synchronized (_stateLock) {
				if (getIsCreating() || getHasCreated()) {
					throw new Exception("Create can only be invoked once.");
				}
				
				// The role is stored before createInternal runs, so getControlling is already
				// correct during creation and when onCreateSuccess stamps isOffer.
				__controlling = controlling;
				_createArgs = createArgs;
				__isCreating = true;
				__hasCreated = false;
			}
			
			BaseLink baseThis = this;
			createInternal(createArgs, controlling, new fm.SingleAction<OfferAnswer>() {
				public void invoke(OfferAnswer result) {
					try {
						baseThis.onCreateSuccess(result);
					}
					catch (Exception e) {
					}
				}
			}, new fm.SingleAction<Exception>() {
				public void invoke(Exception result) {
					try {
						baseThis.onCreateFailure(result);
					}
					catch (Exception e) {
					}
				}
			});
		}
		catch (Exception ex) {
			// Reports the error through the args' callbacks only; the state flags set above are
			// not rolled back on this path.
			raiseCreateFailure(createArgs, ex);
			raiseCreateComplete(createArgs);
		}
	}
	
	/**
	 * Create an answer.
	 */
	public void createAnswer(CreateArgs createArgs) throws Exception {
		// Creates in the answering role: controlling is false, so the result is stamped as an
		// answer.
		create(createArgs, false);
	}
	
	/**
	 * Create an offer.
	 */
	public void createOffer(CreateArgs createArgs) throws Exception {
		// Creates in the controlling role, so the result is stamped as an offer.
		create(createArgs, true);
	}
	// endregion

	// region Send
	/**
	 * Send a single RTCP packet if the link is up.
	 */
	public int sendRTCP(Stream stream, RTCPPacket packet) throws Exception {
		// Wraps the packet in a one-element array; a null packet becomes an array holding null, so
		// it does not hit the null-buffer check.
		return sendRTCP(stream, new RTCPPacket[] { packet });
	}
	
	/**
	 * Send a buffer of RTCP packets if the link is up.
	 */
	public int sendRTCP(Stream stream, RTCPPacket[] packets) throws Exception {
		// Returns -1 when the link is not open, the stream is null, or no negotiated stream
		// matches it. A null packet array throws only when the link is open.
		if (getIsOpened()) {
			if (packets != null) {
				if (stream != null) {
					Stream negotiatedStream = stream.getMatchingNegotiatedStream(getNegotiatedStreams());
					if (negotiatedStream != null) {
						// RTCP uses the payload type of the negotiated stream's primary format,
						// not a per-packet format.
						int payloadType = negotiatedStream.getFormat().getPayloadType();
						
						if (payloadType > 127) {
							throw new Exception("Payload types greater than 127 are not allowed.");
						}
						else if (payloadType < 0) {
							throw new Exception("Payload types less than 0 are not allowed.");
						}
						else if (payloadType >= 72 && payloadType <= 76) {
							throw new Exception("Payload types 72-76 are reserved for RTCP conflict avoidance.");
						}
						
						return sendRTCPInternal(payloadType, packets);
					}
				}
			}
			else {
				throw new Exception("Packets cannot be null.");
			}
		}
		
		return -1;
	}
	
	/**
	 * Send a single RTP packet if the link is up.
	 */
	public int sendRTP(Stream stream, StreamFormat format, RTPPacket packet) throws Exception {
		// Needs the stream and the format to both match their negotiated counterparts, and returns
		// -1 if either does not. Only a null packet on an open link throws before the payload
		// checks.
		if (getIsOpened()) {
			if (packet != null) {
				if (stream != null) {
					Stream negotiatedStream = stream.getMatchingNegotiatedStream(getNegotiatedStreams());
					if (negotiatedStream != null) {
						if (format != null) {
							StreamFormat negotiatedFormat = format.getMatchingNegotiatedFormat(negotiatedStream.getFormats());
							if (negotiatedFormat != null) {
								// The payload type comes from the matched negotiated format, so a
								// local format is sent with the number agreed in negotiation, then
								// checked against the same limits as RTCP.
								int payloadType = negotiatedFormat.getPayloadType();
								
								if (payloadType > 127) {
									throw new Exception("Payload types greater than 127 are not allowed.");
								}
								else if (payloadType < 0) {
									throw new Exception("Payload types less than 0 are not allowed.");
								}
								else if (payloadType >= 72 && payloadType <= 76) {
									throw new Exception("Payload types 72-76 are reserved for RTCP conflict avoidance.");
								}
								
								return sendRTPInternal(payloadType, packet);
							}
						}
					}
				}
			}
			else {
				throw new Exception("Packet cannot be null.");
			}
		}
		
		return -1;
	}
	// endregion
}
