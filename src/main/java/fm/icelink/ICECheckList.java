package fm.icelink;

import java.util.ArrayList;

/**
 * A component's candidate pairs, highest priority first (RFC 5245, section 5.7).
 */
class ICECheckList
{
	private ArrayList<ICECandidatePair> _candidatePairs = new ArrayList<ICECandidatePair>();
	private Object _candidatePairsLock = new Object();

	private long _startTicks = -1;

	private ICECheckListState _state;
	public ICECheckListState getState()
	{
		return _state;
	}
	/**
	 * Running starts the clock that the check thread's timeout is measured against.
	 */
	public void setState(ICECheckListState value)
	{
		if (value == ICECheckListState.Running && _state != ICECheckListState.Running)
		{
			_startTicks = fm.DateExtensions.getTicks(fm.DateExtensions.getUtcNow());
		}
		_state = value;
	}

	/**
	 * Milliseconds since the list started running.
	 */
	long getRunningTime()
	{
		return (_startTicks == -1) ? 0 : (fm.DateExtensions.getTicks(fm.DateExtensions.getUtcNow()) - _startTicks) / 10000L;
	}

	/**
	 * A pair matching one already listed is left out (section 5.7.3), so a server-reflexive
	 * candidate adds nothing beside its host candidate.
	 */
	public void addCandidatePair(ICECandidatePair candidatePair)
	{
		synchronized (_candidatePairsLock)
		{
			if (findMatchingCandidatePair(candidatePair) != null)
			{
				return;
			}
			int index = 0;
			while (index < _candidatePairs.size() && _candidatePairs.get(index).getPriority() >= candidatePair.getPriority())
			{
				index++;
			}
			_candidatePairs.add(index, candidatePair);
		}
	}

	/**
	 * Pairs match when the local candidates send from the same socket address (their base, or the
	 * relay for a relayed candidate) and the remote candidates have the same address.
	 */
	public ICECandidatePair findMatchingCandidatePair(ICECandidatePair candidatePair)
	{
		synchronized (_candidatePairsLock)
		{
			for (ICECandidatePair pair : _candidatePairs)
			{
				if (getSendingAddress(pair.getLocalCandidate()).equals(getSendingAddress(candidatePair.getLocalCandidate())) &&
					pair.getRemoteCandidate().equals(candidatePair.getRemoteCandidate()))
				{
					return pair;
				}
			}
			return null;
		}
	}

	public ICECandidate findMatchingRemoteCandidate(String ipAddress, int port)
	{
		TransportAddress address = new TransportAddress(ipAddress, port);
		synchronized (_candidatePairsLock)
		{
			for (ICECandidatePair pair : _candidatePairs)
			{
				if (pair.getRemoteCandidate().equals(address))
				{
					return pair.getRemoteCandidate();
				}
			}
		}
		return null;
	}

	public ICECandidatePair[] getCandidatePairs()
	{
		synchronized (_candidatePairsLock)
		{
			return _candidatePairs.toArray(new ICECandidatePair[0]);
		}
	}

	/**
	 * The next pair for an ordinary check: a waiting pair the peer has already nominated, else the
	 * waiting pair of highest priority. Null when none is waiting.
	 */
	ICECandidatePair getNextWaitingPair()
	{
		ICECandidatePair next = null;
		for (ICECandidatePair pair : getCandidatePairs())
		{
			if (pair.getState() == ICECandidatePairState.Waiting)
			{
				if (pair.getUseCandidateReceived())
				{
					return pair;
				}
				if (next == null)
				{
					next = pair;
				}
			}
		}
		return next;
	}

	private static TransportAddress getSendingAddress(ICECandidate localCandidate)
	{
		return (localCandidate.getBaseCandidate() == null) ? localCandidate : localCandidate.getBaseCandidate();
	}
}
