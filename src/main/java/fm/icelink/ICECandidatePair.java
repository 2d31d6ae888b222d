package fm.icelink;

import fm.CallbackState;
import fm.DateExtensions;
import fm.SingleAction;
import fm.TimeoutTimer;

/**
 * A local and a remote candidate of one component, checked for connectivity together (RFC 5245,
 * section 5.7).
 */
class ICECandidatePair
{
	/**
	 * A keep-alive goes out when nothing has been sent for this long, well inside the 15 seconds
	 * after which a silent stream is taken for dead.
	 */
	private static int _keepAliveInterval = 2500;

	private ICEComponent _component;
	public ICEComponent getComponent()
	{
		return _component;
	}

	private ICECandidate _localCandidate;
	public ICECandidate getLocalCandidate()
	{
		return _localCandidate;
	}

	private boolean _nominated;
	public boolean getNominated()
	{
		return _nominated;
	}
	public void setNominated(boolean value)
	{
		_nominated = value;
	}

	private long _priority;
	public long getPriority()
	{
		return _priority;
	}

	private ICECandidate _remoteCandidate;
	public ICECandidate getRemoteCandidate()
	{
		return _remoteCandidate;
	}

	private volatile ICECandidatePairState _state;
	public ICECandidatePairState getState()
	{
		return _state;
	}
	public void setState(ICECandidatePairState value)
	{
		_state = value;
	}

	private volatile boolean _useCandidateReceived;
	public boolean getUseCandidateReceived()
	{
		return _useCandidateReceived;
	}
	/**
	 * The peer asked to nominate this pair before its own check succeeded. A pair that had failed
	 * is checked again, as a triggered check would (section 7.2.1.4), and one whose check has just
	 * succeeded is nominated here.
	 */
	public void setUseCandidateReceived(boolean value) throws Exception
	{
		_useCandidateReceived = value;
		if (value && getState() == ICECandidatePairState.Failed)
		{
			setState(ICECandidatePairState.Waiting);
		}
		else if (value && getState() == ICECandidatePairState.Succeeded)
		{
			ICECheckThread.nominate(getValidPair());
		}
	}

	private volatile ICECandidatePair _validPair;
	/**
	 * The pair the successful check on this one produced (section 7.1.3.2.2).
	 */
	public ICECandidatePair getValidPair()
	{
		return _validPair;
	}
	public void setValidPair(ICECandidatePair value)
	{
		_validPair = value;
	}

	private volatile long _lastDataSentTicks;
	private TimeoutTimer _keepAliveTimer;
	private boolean _keepAliveRunning;
	private Object _keepAliveLock = new Object();

	public ICECandidatePair(ICECandidate localCandidate, ICECandidate remoteCandidate, ICEComponent component)
	{
		_localCandidate = localCandidate;
		_remoteCandidate = remoteCandidate;
		_component = component;
	}

	/**
	 * With G the controlling agent's candidate priority and D the controlled agent's, priority =
	 * 2^32 * min(G, D) + 2 * max(G, D) + (G > D ? 1 : 0) (section 5.7.2).
	 */
	public void assignPriority(ICEAgentRole role)
	{
		long g = (role == ICEAgentRole.Controlling) ? _localCandidate.getPriority() : _remoteCandidate.getPriority();
		long d = (role == ICEAgentRole.Controlling) ? _remoteCandidate.getPriority() : _localCandidate.getPriority();
		_priority = (Math.min(g, d) << 32) + 2 * Math.max(g, d) + ((g > d) ? 1 : 0);
	}

	public void notifyDataSent()
	{
		_lastDataSentTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
	}

	/**
	 * Sends a binding request on the pair whenever it has been idle for the keep-alive interval
	 * (section 10), until stopped.
	 */
	public void startKeepAlive()
	{
		synchronized (_keepAliveLock)
		{
			if (_keepAliveRunning)
			{
				return;
			}
			_keepAliveRunning = true;
			scheduleKeepAlive();
		}
	}

	private void scheduleKeepAlive()
	{
		final ICECandidatePair pair = this;
		_keepAliveTimer = new TimeoutTimer(new SingleAction<Object>() {
			public void invoke(Object state) {
				try { pair.keepAlive(); } catch (Exception ex) { }
			}
		}, null);
		_keepAliveTimer.start(_keepAliveInterval);
	}

	private void keepAlive() throws Exception
	{
		long idleTicks = DateExtensions.getTicks(DateExtensions.getUtcNow()) - _lastDataSentTicks;
		if (idleTicks >= _keepAliveInterval * 10000L)
		{
			ICECheckThread.sendCheck(this, false, null);
		}
		synchronized (_keepAliveLock)
		{
			if (_keepAliveRunning)
			{
				scheduleKeepAlive();
			}
		}
	}

	public void stopKeepAlive(CallbackState callbackState)
	{
		synchronized (_keepAliveLock)
		{
			_keepAliveRunning = false;
			if (_keepAliveTimer != null)
			{
				_keepAliveTimer.stop();
			}
		}
		if (callbackState != null)
		{
			callbackState.execute();
		}
	}

	@Override
	public String toString()
	{
		return fm.StringExtensions.concat(_localCandidate.toString(), " -> ", _remoteCandidate.toString());
	}
}
