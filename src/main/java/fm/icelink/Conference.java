/*
 * Each link is created by addLink, wired to this conference's forwarding handlers, and stored
 * under its peer id. The map is guarded by _linksLock, while initialize, accept and close run
 * outside the lock. Outgoing link events pass through sendOfferAnswer and sendCandidate, and
 * incoming signals pass through receiveOfferAnswer and receiveCandidate. A link leaves the map on
 * unlink, on any failure handled by fail, or when it goes down. Identity checks in fail and
 * linkDown keep a replaced link from removing its successor.
 */
package fm.icelink;

import fm.AsyncException;
import fm.Delegate;
import fm.Log;
import fm.SingleAction;

import java.util.HashMap;

/**
 * Keeps one link per peer, all with this conference's settings and streams. Offers, answers and
 * candidates go out through the signal provider, and what it receives reaches the peer's link.
 */
public class Conference extends BaseConference
{
	/**
	 * Marks a link that link() started, which offers rather than answers.
	 */
	private static String _offeringKey = "fm.icelink.conference.offering";
	/**
	 * Marks a link given up for the peer's own offer; its events are not raised on.
	 */
	private static String _discardedKey = "fm.icelink.conference.discarded";

	/**
	 * Maps each peer id to its current link, so there is at most one link per peer. Every read and
	 * write of the map holds _linksLock.
	 */
	private HashMap<String, Link> _links = new HashMap<String, Link>();
	private Object _linksLock = new Object();
	/**
	 * Swapped under _linksLock in setSignalProvider; sendOfferAnswer and sendCandidate copy it to
	 * a local before their null check.
	 */
	private SignalProvider _signalProvider;

	private SingleAction<LinkInitArgs> _onLinkInit;
	private SingleAction<LinkUpArgs> _onLinkUp;
	private SingleAction<LinkDownArgs> _onLinkDown;

	/**
	 * These handler instances are created once in the constructor. Keeping the same objects lets
	 * setSignalProvider remove exactly what it added and lets every link share them.
	 */
	private SingleAction<ReceiveOfferAnswerArgs> _receiveOfferAnswer;
	private SingleAction<ReceiveCandidateArgs> _receiveCandidate;
	private SingleAction<LinkOfferAnswerArgs> _linkOfferAnswer;
	private SingleAction<LinkCandidateArgs> _linkCandidate;
	private SingleAction<LinkInitArgs> _linkInit;
	private SingleAction<LinkUpArgs> _linkUp;
	private SingleAction<LinkDownArgs> _linkDown;

	/**
	 * serverAddress is a STUN/TURN server, "host:port", or null for none.
	 */
	public Conference(String serverAddress, Stream[] streams)
	{
		// A null server address gives a null array rather than an empty one.
		setServerAddresses((serverAddress == null) ? null : new String[] { serverAddress });
		setStreams(streams);

		final Conference conference = this;
		_receiveOfferAnswer = new SingleAction<ReceiveOfferAnswerArgs>() { public void invoke(ReceiveOfferAnswerArgs e) { conference.receiveOfferAnswer(e); } };
		_receiveCandidate = new SingleAction<ReceiveCandidateArgs>() { public void invoke(ReceiveCandidateArgs e) { conference.receiveCandidate(e); } };
		_linkOfferAnswer = new SingleAction<LinkOfferAnswerArgs>() { public void invoke(LinkOfferAnswerArgs e) { conference.sendOfferAnswer(e); } };
		_linkCandidate = new SingleAction<LinkCandidateArgs>() { public void invoke(LinkCandidateArgs e) { conference.sendCandidate(e); } };
		_linkInit = new SingleAction<LinkInitArgs>() { public void invoke(LinkInitArgs e) { conference.raise(conference._onLinkInit, e, "Conference -> OnLinkInit"); } };
		_linkUp = new SingleAction<LinkUpArgs>() { public void invoke(LinkUpArgs e) { conference.raise(conference._onLinkUp, e, "Conference -> OnLinkUp"); } };
		// Down events go through linkDown, so the link leaves the map before handlers hear of it;
		// init and up events are forwarded as they arrive.
		_linkDown = new SingleAction<LinkDownArgs>() { public void invoke(LinkDownArgs e) { conference.linkDown(e); } };
	}

	/**
	 * Handlers are combined into one field per event; raise skips them for discarded links.
	 */
	public void addOnLinkInit(SingleAction<LinkInitArgs> value) { _onLinkInit = Delegate.combine(_onLinkInit, value); }
	public void removeOnLinkInit(SingleAction<LinkInitArgs> value) { _onLinkInit = Delegate.remove(_onLinkInit, value); }

	public void addOnLinkUp(SingleAction<LinkUpArgs> value) { _onLinkUp = Delegate.combine(_onLinkUp, value); }
	public void removeOnLinkUp(SingleAction<LinkUpArgs> value) { _onLinkUp = Delegate.remove(_onLinkUp, value); }

	public void addOnLinkDown(SingleAction<LinkDownArgs> value) { _onLinkDown = Delegate.combine(_onLinkDown, value); }
	public void removeOnLinkDown(SingleAction<LinkDownArgs> value) { _onLinkDown = Delegate.remove(_onLinkDown, value); }

	public SignalProvider getSignalProvider()
	{
		return _signalProvider;
	}

	/**
	 * Offers, answers and candidates go out through this provider, and what it receives is routed
	 * to the links by peer id.
	 */
	public void setSignalProvider(SignalProvider value)
	{
		synchronized (_linksLock)
		{
			// The old provider is detached first, so incoming signals are not routed twice.
			if (_signalProvider != null)
			{
				_signalProvider.removeReceivedOfferAnswer(_receiveOfferAnswer);
				_signalProvider.removeReceivedCandidate(_receiveCandidate);
			}
			_signalProvider = value;
			if (value != null)
			{
				value.addReceivedOfferAnswer(_receiveOfferAnswer);
				value.addReceivedCandidate(_receiveCandidate);
			}
		}
	}

	public Link[] getLinks()
	{
		synchronized (_linksLock)
		{
			// Returns a snapshot array, so callers can iterate while links are added or removed.
			return _links.values().toArray(new Link[0]);
		}
	}

	public void link(String peerId) throws Exception
	{
		link(peerId, null);
	}

	/**
	 * Opens a link to the peer and sends it an offer; nothing happens if a link to it exists.
	 */
	public void link(String peerId, Object peerState) throws Exception
	{
		final Link link;
		synchronized (_linksLock)
		{
			// Any existing link, whether offering or answering, makes this call do nothing.
			if (_links.containsKey(peerId))
			{
				return;
			}
			// The link is registered and marked as offering inside the lock, so an offer arriving
			// at the same moment from the same peer sees the marker when deciding who offers.
			link = addLink(peerId, peerState);
			link.setDynamicValue(_offeringKey, true);
		}
		final Conference conference = this;
		// initialize gets the conference's current server addresses and streams; the offer is
		// created only in its callback.
		link.initialize(getServerAddresses(), getStreams(), new SingleAction<Link>() {
			public void invoke(Link l) {
				// An unlink (or the peer's winning offer) may have closed the link meanwhile.
				if (!link.getIsClosing() && !link.getHasClosed()) {
					try {
						// createArgs routes an asynchronous creation failure to fail, and the
						// catch covers a synchronous throw; both paths drop the link from the map
						// and close it.
						link.createOffer(conference.createArgs(link, "Could not create offer."));
					}
					catch (Exception ex) {
						conference.fail(link, "Could not create offer.", ex);
					}
				}
			}
		});
	}

	/**
	 * Closes the link to the peer, if any.
	 */
	public void unlink(String peerId) throws Exception
	{
		Link link;
		synchronized (_linksLock)
		{
			// Removal comes before close, so linkDown's identity check finds nothing left to
			// remove.
			link = _links.remove(peerId);
		}
		if (link != null)
		{
			link.close(new CloseArgs("Unlinked."));
		}
	}

	public void unlinkAll() throws Exception
	{
		// Iterates a snapshot, so unlink removing entries does not disturb the loop.
		for (Link link : getLinks())
		{
			unlink(link.getPeerId());
		}
	}

	/**
	 * Callers hold _linksLock. Settings are copied at creation, so a later setter call on the
	 * conference reaches only links created afterwards.
	 */
	private Link addLink(String peerId, Object peerState)
	{
		Link link = new Link();
		link.setPeerId(peerId);
		link.setPeerState(peerState);
		link.setConference(this);
		copySettingsTo(link);
		link.addOnOfferAnswer(_linkOfferAnswer);
		link.addOnCandidate(_linkCandidate);
		link.addOnInit(_linkInit);
		link.addOnUp(_linkUp);
		link.addOnDown(_linkDown);
		// put replaces any earlier entry for the peer; receiveOfferAnswer relies on this when a
		// new link supersedes an existing one.
		_links.put(peerId, link);
		return link;
	}

	private CreateArgs createArgs(final Link link, final String message)
	{
		final Conference conference = this;
		CreateArgs createArgs = new CreateArgs();
		createArgs.setOnFailure(new SingleAction<CreateFailureArgs>() {
			public void invoke(CreateFailureArgs e) {
				// Uses the same message whether creation failed asynchronously here or threw
				// synchronously at the call site.
				conference.fail(link, message, e.getException());
			}
		});
		return createArgs;
	}

	private void fail(Link link, String message, Exception exception)
	{
		Log.error(message, exception);
		synchronized (_linksLock)
		{
			// Removes the entry only if it is still this link, so failing a superseded link leaves
			// its replacement in the map.
			if (_links.get(link.getPeerId()) == link)
			{
				_links.remove(link.getPeerId());
			}
		}
		try
		{
			// The link is closed even if it was already replaced; a failed close is only logged.
			link.close(new CloseArgs(message));
		}
		catch (Exception ex)
		{
			Log.error("Could not close link.", ex);
		}
	}

	private void receiveOfferAnswer(ReceiveOfferAnswerArgs e)
	{
		final OfferAnswer offerAnswer = e.getOfferAnswer();
		final Link link;
		Link existing;
		synchronized (_linksLock)
		{
			existing = _links.get(e.getPeerId());
			// An answer never creates a link; it goes to the existing link, if any, further down.
			if (!offerAnswer.getIsOffer())
			{
				link = null;
			}
			else
			{
				if (existing != null)
				{
					// Both sides offered at once: the greater tie breaker keeps its offer, the
					// other gives its link up and answers.
					if (existing.getDynamicValue(_offeringKey) == null || existing.getRemoteOfferAnswer() != null || existing.getTieBreaker().compareTo(offerAnswer.getTieBreaker()) > 0)
					{
						// Returning here ignores the incoming offer. That happens when the
						// existing link is answering (no offering marker), has already taken a
						// remote offer or answer, or has the greater tie breaker. Equal tie
						// breakers also end here, because only a result above zero keeps the local
						// offer.
						return;
					}
					// The old link is marked under the lock, before its replacement is stored, so
					// anything it still sends or raises is suppressed from now on.
					existing.setDynamicValue(_discardedKey, true);
				}
				// This replaces the existing entry, so the old link's later down event fails the
				// identity check in linkDown and leaves this one in place.
				link = addLink(e.getPeerId(), e.getPeerState());
			}
		}
		if (link == null)
		{
			if (existing != null)
			{
				// An answer to an offer this side sent; a null answerArgs means nothing is created
				// after accepting. An answer from a peer with no link is dropped.
				accept(existing, offerAnswer, null);
			}
			return;
		}
		if (existing != null)
		{
			try
			{
				// Closed after the lock is released; because it is discarded, its down event is
				// not raised to handlers.
				existing.close(new CloseArgs("Peer offered first."));
			}
			catch (Exception ex)
			{
				Log.error("Could not close link.", ex);
			}
		}
		final Conference conference = this;
		try
		{
			link.initialize(getServerAddresses(), getStreams(), new SingleAction<Link>() {
				public void invoke(Link l) {
					// Accept runs only after initialize completes, and its success creates the
					// answer.
					conference.accept(link, offerAnswer, conference.createArgs(link, "Could not create answer."));
				}
			});
		}
		catch (Exception ex)
		{
			// Removes the new link from the map and closes it.
			fail(link, "Could not initialize link.", ex);
		}
	}

	/**
	 * Accepts the peer's offer or answer; after an offer, answerArgs creates the answer.
	 */
	private void accept(final Link link, OfferAnswer offerAnswer, final CreateArgs answerArgs)
	{
		final Conference conference = this;
		// answerArgs doubles as the flag that tells an offer from an answer.
		final String message = (answerArgs == null) ? "Could not accept answer." : "Could not accept offer.";
		AcceptArgs acceptArgs = new AcceptArgs(offerAnswer);
		acceptArgs.setOnSuccess(new SingleAction<AcceptSuccessArgs>() {
			public void invoke(AcceptSuccessArgs e) {
				// An answer is created only after accepting an offer; accepting an answer ends the
				// exchange here.
				if (answerArgs != null) {
					try {
						link.createAnswer(answerArgs);
					}
					catch (Exception ex) {
						conference.fail(link, "Could not create answer.", ex);
					}
				}
			}
		});
		acceptArgs.setOnFailure(new SingleAction<AcceptFailureArgs>() {
			public void invoke(AcceptFailureArgs e) {
				conference.fail(link, message, e.getException());
			}
		});
		try
		{
			link.accept(acceptArgs);
		}
		catch (Exception ex)
		{
			fail(link, message, ex);
		}
	}

	private void receiveCandidate(ReceiveCandidateArgs e)
	{
		Link link;
		synchronized (_linksLock)
		{
			// Candidates for a peer with no link are dropped, and candidates go to whichever link
			// is registered now.
			link = _links.get(e.getPeerId());
		}
		if (link != null)
		{
			try
			{
				link.addRemoteCandidate(e.getCandidate());
			}
			catch (Exception ex)
			{
				// A bad candidate is logged and does not fail the link.
				Log.error("Could not add remote candidate.", ex);
			}
		}
	}

	private void sendOfferAnswer(LinkOfferAnswerArgs e)
	{
		SignalProvider signalProvider = _signalProvider;
		// Discarded links stay silent, so a link replaced when both sides offered sends nothing
		// more to the peer.
		if (signalProvider != null && e.getLink().getDynamicValue(_discardedKey) == null)
		{
			try
			{
				signalProvider.sendOfferAnswer(new SendOfferAnswerArgs(e.getLink().getPeerId(), e.getOfferAnswer()));
			}
			catch (Exception ex)
			{
				// Failing to send an offer or answer fails the link, whereas a failed candidate
				// send is only logged.
				fail(e.getLink(), "Could not send offer/answer.", ex);
			}
		}
	}

	private void sendCandidate(LinkCandidateArgs e)
	{
		SignalProvider signalProvider = _signalProvider;
		if (signalProvider != null && e.getLink().getDynamicValue(_discardedKey) == null)
		{
			try
			{
				signalProvider.sendCandidate(new SendCandidateArgs(e.getLink().getPeerId(), e.getCandidate()));
			}
			catch (Exception ex)
			{
				Log.error("Could not send candidate.", ex);
			}
		}
	}

	private void linkDown(LinkDownArgs e)
	{
		synchronized (_linksLock)
		{
			// The identity check keeps a superseded link's down event from removing the peer's
			// current link.
			if (_links.get(e.getLink().getPeerId()) == e.getLink())
			{
				_links.remove(e.getLink().getPeerId());
			}
		}
		// Raised after removal, so handlers already see the link gone from getLinks.
		raise(_onLinkDown, e, "Conference -> OnLinkDown");
	}

	private <T extends LinkArgs> void raise(SingleAction<T> onEvent, T e, String source)
	{
		// Handlers never hear about discarded links.
		if (onEvent != null && e.getLink().getDynamicValue(_discardedKey) == null)
		{
			try
			{
				onEvent.invoke(e);
			}
			catch (Exception ex)
			{
				try
				{
					// A handler's exception goes first to the link's own unhandled-exception
					// handling. If that reports it as unhandled, or throws itself, the exception
					// is rethrown asynchronously, tagged with the source name.
					if (!e.getLink().raiseUnhandledException(ex))
					{
						AsyncException.asyncThrow(ex, source);
					}
				}
				catch (Exception unhandled)
				{
					AsyncException.asyncThrow(unhandled, source);
				}
			}
		}
	}
}
