package fm.icelink;

import fm.Log;
import fm.ManagedThread;
import fm.SingleAction;

/**
 * Runs the agent's connectivity checks (RFC 5245, section 5.8): every Ta, each running check list
 * without a nominated pair checks its next waiting pair. The controlling agent nominates
 * aggressively, putting USE-CANDIDATE on every check (section 8.1.1.2).
 */
class ICECheckThread
{
	/**
	 * Ta, the pacing of ordinary checks.
	 */
	private static int _checkInterval = 20;

	/**
	 * Retransmissions of one check; with the broker's doubling from 100 ms, a check gives up after
	 * 6.3 seconds.
	 */
	private static int _checkMaxAttempts = 5;

	/**
	 * A check list that has nothing nominated after this long, and nothing left to check, fails.
	 */
	private static int _checkListTimeout = 10000;

	private ICEAgent _agent;
	private volatile boolean _running;
	private Object _runningLock = new Object();

	public ICECheckThread(ICEAgent agent)
	{
		_agent = agent;
	}

	public void start()
	{
		synchronized (_runningLock)
		{
			if (_running)
			{
				return;
			}
			_running = true;
		}
		final ICECheckThread checkThread = this;
		ManagedThread thread = new ManagedThread(new SingleAction<ManagedThread>() {
			public void invoke(ManagedThread thread) {
				checkThread.loop(thread);
			}
		});
		thread.setIsBackground(true);
		thread.start();
	}

	public void stop()
	{
		_running = false;
	}

	private void loop(ManagedThread thread)
	{
		thread.loopBegin();
		while (_running)
		{
			try
			{
				checkAll();
			}
			catch (Exception ex)
			{
				Log.error("Could not run connectivity checks.", ex);
			}
			ManagedThread.sleep(_checkInterval);
		}
		thread.loopEnd();
	}

	private void checkAll() throws Exception
	{
		for (ICEMediaStream mediaStream : _agent.getMediaStreams())
		{
			for (ICEComponent component : mediaStream.getComponents())
			{
				ICECheckList checkList = component.getCheckList();
				if (!_running || checkList.getState() != ICECheckListState.Running || component.getHasNominated())
				{
					continue;
				}
				if (mediaStream.getDisabled())
				{
					// a disabled stream has nothing to check and must not hold up the others
					checkList.setState(ICECheckListState.Completed);
					continue;
				}
				ICECandidatePair pair = checkList.getNextWaitingPair();
				if (pair != null)
				{
					pair.setState(ICECandidatePairState.InProgress);
					sendCheck(pair, true, this);
				}
				else if (checkList.getRunningTime() > _checkListTimeout && !hasPairInProgress(checkList))
				{
					Log.debugFormat("Connectivity checks failed for {0} stream.", new String[] { mediaStream.getSdpMediaType() });
					checkList.setState(ICECheckListState.Failed);
					_agent.concludeProcessing();
				}
			}
		}
	}

	private static boolean hasPairInProgress(ICECheckList checkList)
	{
		for (ICECandidatePair pair : checkList.getCandidatePairs())
		{
			if (pair.getState() == ICECandidatePairState.InProgress)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends a binding request from the pair's local candidate to its remote one (section 7.1.2),
	 * through the TURN server when the local candidate is relayed. A check (checkThread not null)
	 * reports back to the thread; a keep-alive goes unanswered.
	 */
	static void sendCheck(final ICECandidatePair pair, boolean useCandidate, final ICECheckThread checkThread) throws Exception
	{
		ICEMediaStream mediaStream = pair.getComponent().getMediaStream();
		ICEAgent agent = mediaStream.getAgent();
		ICECandidate localCandidate = pair.getLocalCandidate();

		STUNBindingRequest request = new STUNBindingRequest();
		request.setUsername(new STUNUsernameAttribute(fm.StringExtensions.concat(mediaStream.getPeerUsername(), ":", mediaStream.getUsername())));
		request.setPriority(new STUNPriorityAttribute((int)ICEUdpPeerReflexiveCandidate.getPriority(localCandidate)));
		if (agent.getRole() == ICEAgentRole.Controlling)
		{
			request.setIceControlling(new STUNIceControllingAttribute(agent.getTieBreaker()));
			if (useCandidate)
			{
				request.setUseCandidate(new STUNUseCandidateAttribute());
			}
		}
		else
		{
			request.setIceControlled(new STUNIceControlledAttribute(agent.getTieBreaker()));
		}
		request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createShortTermKey(mediaStream.getPeerPassword())));
		request.setFingerprint(new STUNFingerprintAttribute());

		ICESendRequestArgs args = new ICESendRequestArgs(request, pair.getRemoteCandidate());
		args.setMaxAttempts((checkThread == null) ? 1 : _checkMaxAttempts);
		if (localCandidate instanceof ICEUdpRelayedCandidate)
		{
			ICEUdpRelayedCandidate relayedCandidate = (ICEUdpRelayedCandidate)localCandidate;
			relayedCandidate.createPermission(pair.getRemoteCandidate().getIPAddress());
			args.setTurnRelay(relayedCandidate.getServerAddress());
		}
		if (checkThread != null)
		{
			args.setOnSuccess(new SingleAction<ICESendRequestSuccessArgs>() {
				public void invoke(ICESendRequestSuccessArgs e) {
					try { checkThread.checkSuccess(pair, e); } catch (Exception ex) { Log.error("Could not process connectivity check response.", ex); }
				}
			});
			args.setOnFailure(new SingleAction<ICESendRequestFailureArgs>() {
				public void invoke(ICESendRequestFailureArgs e) {
					checkThread.checkFailure(pair, e);
				}
			});
		}
		((ICEUdpHostCandidate)localCandidate.getHostCandidate()).getMessageBroker().sendRequest(args);
	}

	private void checkFailure(ICECandidatePair pair, ICESendRequestFailureArgs e)
	{
		if (Log.getIsDebugEnabled())
		{
			Log.debugFormat("Connectivity check {0} failed. {1}", new String[] { pair.toString(), e.getException().getMessage() });
		}
		if (pair.getState() == ICECandidatePairState.InProgress)
		{
			pair.setState(ICECandidatePairState.Failed);
		}
	}

	/**
	 * Section 7.1.3.2: the response must come from where the request went and carry the peer's
	 * integrity. Its mapped address names the local candidate of the valid pair, learned as peer
	 * reflexive when no local candidate has it.
	 */
	private void checkSuccess(ICECandidatePair pair, ICESendRequestSuccessArgs e) throws Exception
	{
		ICEComponent component = pair.getComponent();
		ICEMediaStream mediaStream = component.getMediaStream();
		ICEAgentRole role = mediaStream.getAgent().getRole();
		STUNMessage response = e.getResponse();

		STUNMessageIntegrityAttribute integrity = response.getMessageIntegrity();
		if (!e.getRemoteAddress().equals(pair.getRemoteCandidate()) ||
			integrity == null || !integrity.isValid(STUN.createShortTermKey(mediaStream.getPeerPassword())))
		{
			Log.debugFormat("Connectivity check {0} got an invalid response.", new String[] { pair.toString() });
			pair.setState(ICECandidatePairState.Failed);
			return;
		}

		ICECandidate localCandidate = pair.getLocalCandidate();
		STUNXorMappedAddressAttribute mappedAddress = response.getXorMappedAddress();
		if (mappedAddress != null && !(localCandidate instanceof ICEUdpRelayedCandidate) &&
			!localCandidate.equals(new TransportAddress(mappedAddress.getIPAddress(), mappedAddress.getPort())))
		{
			localCandidate = findLocalCandidate(component, mappedAddress.getIPAddress(), mappedAddress.getPort());
			if (localCandidate == null)
			{
				localCandidate = new ICEUdpPeerReflexiveCandidate(mappedAddress.getIPAddress(), mappedAddress.getPort(), component, (ICEUdpHostCandidate)pair.getLocalCandidate().getHostCandidate());
				component.addCandidate(localCandidate, role);
				Log.debugFormat("Learned new local peer reflexive candidate {0} for {1} stream.", new String[] { localCandidate.toString(), mediaStream.getSdpMediaType() });
			}
		}

		ICECandidatePair validPair = pair;
		if (localCandidate != pair.getLocalCandidate())
		{
			validPair = new ICECandidatePair(localCandidate, pair.getRemoteCandidate(), component);
			validPair.assignPriority(role);
			validPair.setState(ICECandidatePairState.Succeeded);
		}
		// the valid pair is in place before the state says so, since a request for the pair may
		// read it the moment the pair has succeeded
		pair.setValidPair(validPair);
		validPair.setValidPair(validPair);
		component.getValidList().addCandidatePair(validPair);
		pair.setState(ICECandidatePairState.Succeeded);

		if (Log.getIsDebugEnabled())
		{
			Log.debugFormat("Connectivity check {0} succeeded for {1} stream.", new String[] { pair.toString(), mediaStream.getSdpMediaType() });
		}

		if (role == ICEAgentRole.Controlling || pair.getUseCandidateReceived())
		{
			nominate(validPair);
		}
	}

	private static ICECandidate findLocalCandidate(ICEComponent component, String ipAddress, int port)
	{
		TransportAddress address = new TransportAddress(ipAddress, port);
		for (ICECandidate candidate : component.getCandidates())
		{
			if (candidate.equals(address))
			{
				return candidate;
			}
		}
		return null;
	}

	/**
	 * Marks the valid pair nominated once, then starts DTLS on its component and lets the agent
	 * conclude if every component is done.
	 */
	static void nominate(ICECandidatePair validPair) throws Exception
	{
		synchronized (validPair)
		{
			if (validPair.getNominated())
			{
				return;
			}
			validPair.setNominated(true);
		}
		ICEComponent component = validPair.getComponent();
		if (Log.getIsDebugEnabled())
		{
			Log.debugFormat("Nominated {0} for {1} stream.", new String[] { validPair.toString(), component.getMediaStream().getSdpMediaType() });
		}
		if (component.getMediaStream().getUseDtls())
		{
			component.startDtls();
		}
		component.getMediaStream().getAgent().concludeProcessing();
	}
}
