/*
 * Keeps the local and remote ICE candidates of one media stream component, grouped by kind, and
 * pairs each new candidate with every candidate on the other side whose address type matches,
 * adding each pair to the check list as Waiting. Once a nominated pair is locked as active,
 * sendRaw sends through it. Incoming data, DTLS and STUN traffic arrive through the raise methods,
 * and each one refreshes the last-received time that the raiseSend liveness check compares
 * against. startDtls runs the handshake on a background thread, checks the peer certificate
 * against the media stream's fingerprint, and builds the Encryptor that raiseData needs before it
 * can decrypt RTP or RTCP. close stops keep-alives on the nominated pairs, and only after the last
 * one finishes does it close the host sockets and run the caller's callback.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.ByteInputStream;
import fm.CallbackState;
import fm.DateExtensions;
import fm.IntegerExtensions;
import fm.LockedRandomizer;
import fm.Log;
import fm.LongExtensions;
import fm.ManagedThread;
import fm.NetworkBuffer;
import fm.SingleAction;

import java.util.ArrayList;

/**
 * Represents a component of a media stream.
 */
class ICEComponent
{
    /**
     * Adds a local candidate.
     * @param candidate The candidate to add.
     * @param role The role of the local agent.
     * @return True if the candidate was added.
     */
    public boolean addCandidate(ICECandidate candidate, ICEAgentRole role)
    {
        // The media stream's suppression flags decide whether host, server reflexive or relayed
        // candidates are stored. Peer reflexive ones are accepted regardless of those flags. A
        // suppressed kind falls through every branch and returns false without pairing; for
        // example, a host candidate while private candidates are suppressed matches none of the
        // later branches.
        synchronized (_candidatesLock)
        {
            if (!getMediaStream().getSuppressPrivateCandidates() && candidate instanceof ICEUdpHostCandidate)
            {
                __hostCandidates.add((ICEUdpHostCandidate)candidate);
            }
            else if (!getMediaStream().getSuppressPublicCandidates() && candidate instanceof ICEUdpServerReflexiveCandidate)
            {
                __serverReflexiveCandidates.add((ICEUdpServerReflexiveCandidate)candidate);
            }
            else if (candidate instanceof ICEUdpPeerReflexiveCandidate)
            {
                __peerReflexiveCandidates.add((ICEUdpPeerReflexiveCandidate)candidate);
            }
            else if (!getMediaStream().getSuppressRelayCandidates() && candidate instanceof ICEUdpRelayedCandidate)
            {
                __relayedCandidates.add((ICEUdpRelayedCandidate)candidate);
            }
            else
            {
                return false;
            }
        }

        // peer reflexive local candidates should NOT form candidate pairs
        if (!(candidate instanceof ICEUdpPeerReflexiveCandidate))
        {
            // Pairing runs outside the local lock and iterates a snapshot array of the remote
            // candidates. A pair is formed only when LocalNetwork classifies both addresses as the
            // same AddressType, so a local and remote candidate classified differently are never
            // paired.
            for (ICECandidate remoteCandidate : getRemoteCandidates())
            {
                AddressType localType = LocalNetwork.getAddressType(candidate.getIPAddress());
                AddressType remoteType = LocalNetwork.getAddressType(remoteCandidate.getIPAddress());
                // Null-safe comparison: if both addresses classify as null, they count as equal
                // and still pair.
                if (localType == null ? localType == remoteType : localType.equals(remoteType))
                {
                    if (Log.getIsDebugEnabled()) { Log.debugFormat("Adding candidate pair (local): {0} to {1}.", new String[] { candidate.toString(), remoteCandidate.toString() }); }

                    ICECandidatePair candidatePair = new ICECandidatePair(candidate, remoteCandidate, this);
                    // The pair's priority depends on the local agent role, so the caller's role is
                    // passed through. Marking the pair Waiting lets the check list schedule it.
                    candidatePair.assignPriority(role);
                    candidatePair.setState(ICECandidatePairState.Waiting);
                    getCheckList().addCandidatePair(candidatePair);
                }
            }
        }

        return true;
    }

    /**
     * Guards the four local candidate lists. Every local getter copies under it, so callers get
     * arrays that later adds and removes leave unchanged.
     */
    private Object _candidatesLock = new Object();

    /**
     * Adds a remote candidates.
     * @param remoteCandidate The remote candidate.
     * @param role The role of the local agent.
     */
    public boolean addRemoteCandidate(ICECandidate remoteCandidate, ICEAgentRole role)
    {
        // Remote candidates are filed by kind with no suppression flags. Only a candidate of an
        // unrecognised kind returns false.
        synchronized (_remoteCandidatesLock)
        {
            if (remoteCandidate instanceof ICEUdpHostCandidate)
            {
                __remoteHostCandidates.add((ICEUdpHostCandidate)remoteCandidate);
            }
            else if (remoteCandidate instanceof ICEUdpServerReflexiveCandidate)
            {
                __remoteServerReflexiveCandidates.add((ICEUdpServerReflexiveCandidate)remoteCandidate);
            }
            else if (remoteCandidate instanceof ICEUdpPeerReflexiveCandidate)
            {
                __remotePeerReflexiveCandidates.add((ICEUdpPeerReflexiveCandidate)remoteCandidate);
            }
            else if (remoteCandidate instanceof ICEUdpRelayedCandidate)
            {
                __remoteRelayedCandidates.add((ICEUdpRelayedCandidate)remoteCandidate);
            }
            else
            {
                return false;
            }
        }

        // peer reflexive remote candidates should NOT form candidate pairs
        if (!(remoteCandidate instanceof ICEUdpPeerReflexiveCandidate))
        {
            // Mirror of the local pairing, using a snapshot of local candidates. getCandidates
            // includes local peer reflexive candidates, so a new remote candidate can be paired
            // with one of them here.
            for (ICECandidate localCandidate : getCandidates())
            {
                AddressType localType = LocalNetwork.getAddressType(localCandidate.getIPAddress());
                AddressType remoteType = LocalNetwork.getAddressType(remoteCandidate.getIPAddress());
                if (localType == null ? localType == remoteType : localType.equals(remoteType))
                {
                    if (Log.getIsDebugEnabled()) { Log.debugFormat("Adding candidate pair (remote): {0} to {1}", new String[] { localCandidate.toString(), remoteCandidate.toString() }); }

                    ICECandidatePair candidatePair = new ICECandidatePair(localCandidate, remoteCandidate, this);
                    candidatePair.assignPriority(role);
                    candidatePair.setState(ICECandidatePairState.Waiting);
                    getCheckList().addCandidatePair(candidatePair);
                }
            }
        }

        return true;
    }

    /**
     * Guards the four remote candidate lists, separately from the local lock, so local and remote
     * adds do not block each other.
     */
    private Object _remoteCandidatesLock = new Object();

    private boolean checkForLiveness() throws Exception
    {
        // Guards against re-entry while a check is already in progress; a re-entrant call
        // reports the stream as live and leaves the guard to the running check.
        if (_checkingForLiveness) { return true; }
        try
        {
            _checkingForLiveness = true;

            // Before lockActiveCandidatePair runs, there is no fixed pair to watch, so sends are
            // always reported as live.
            if (!_activeCandidateLocked) { return true; }

            // Ticks are converted to ms by dividing by 10000, as the log line does. With the limit
            // of 150000000 ticks, that gives 15000 ms. Example: last receive at T and now at
            // T+160000000 gives 16000 ms, so the stream is declared dead.
            long current = DateExtensions.getTicks(DateExtensions.getUtcNow());
            long elapsed = current - _lastReceivedTicks;

            if (elapsed > _maxTickDifference)
            {
                if (Log.getIsDebugEnabled()) { Log.debug(fm.StringExtensions.format("Dead stream detected. {0}ms elapsed since last received packet.", LongExtensions.toString(Long.valueOf(elapsed / 10000L)))); }
                // Nothing refreshes _lastReceivedTicks here, so every later send check past the
                // limit raises the dead-component event again until a packet arrives.
                if (getMediaStream() != null) { getMediaStream().raiseDeadComponent(); }
                return false;
            }

            return true;
        }
        finally
        {
            // Resetting in finally clears the guard even when raising the dead-component event
            // throws.
            _checkingForLiveness = false;
        }
    }

    private boolean _checkingForLiveness = false;

    /**
     * Closes the component.
     */
    public void close(String reason, CallbackState callbackState)
    {
        // Captured so the anonymous keep-alive callback can reach this instance.
        final ICEComponent component = this;

        // Set first so that sendRaw returns -1 from this point on, and nothing goes out while
        // keep-alives and sockets are being torn down.
        _closing = true;

        // A failure to close the DTLS connection is only logged, so the rest of the close sequence
        // still runs and the reference is cleared either way.
        if (__dtlsConnection != null)
        {
            try
            {
                __dtlsConnection.close();
            }
            catch (Exception ex)
            {
                Log.warn("Could not close DTLS connection", ex);
            }

            __dtlsConnection = null;
        }

        ICECandidatePair[] candidatePairs = getNominatedCandidatePairs();
        // The count of nominated pairs is how many keep-alive completions
        // closeStopKeepAliveComplete must see before the sockets are closed.
        _closeRemaining = ArrayExtensions.getLength(candidatePairs);

        if (_closeRemaining > 0)
        {
            for (ICECandidatePair pair : candidatePairs)
            {
                // The caller's callbackState is passed as the state of each stop request.
                // closeStopKeepAliveComplete casts the value it receives back to CallbackState and
                // eventually executes it. Exceptions in the completion are swallowed.
                pair.stopKeepAlive(new CallbackState(new SingleAction<Object>()
                {
                    @Override
                    public void invoke(Object args) { try { component.closeStopKeepAliveComplete(args); } catch (Exception ex) { } }
                }, callbackState));
            }
        }
        else
        {
            // With no nominated pairs, nothing needs to wait, so the sockets are closed at once.
            closeHostCandidates(callbackState);
        }
    }

    private void closeHostCandidates(CallbackState callbackState)
    {
        // Marks the DTLS endpoints closed before their sockets go away.
        if (__dtlsClient != null)
        {
            __dtlsClient.setClosed(true);
        }

        if (__dtlsServer != null)
        {
            __dtlsServer.setClosed(true);
        }

        // Closes each host candidate's real socket or, if it has none, its virtual socket. Errors
        // are ignored per candidate, so one failed close does not skip the rest.
        for (ICEUdpHostCandidate hostCandidate : getHostCandidates())
        {
            try
            {
                if (hostCandidate.getSocket() != null)
                {
                    hostCandidate.getSocket().close();
                }
                else
                {
                    hostCandidate.getVirtualSocket().close();
                }
            }
            catch (Exception ex)
            {
                // do nothing.
            }
        }

        // The caller's callback runs only after every host socket close has been attempted.
        if (callbackState != null) { callbackState.execute(); }
    }

    private void closeStopKeepAliveComplete(Object callbackState)
    {
        // The decrement is locked so that concurrent completions are counted correctly, and only
        // the call that brings the count to zero proceeds. Example: with 3 nominated pairs, the
        // third completion reaches 0 and closes the sockets.
        synchronized (_closeLock)
        {
            _closeRemaining--;
            if (_closeRemaining > 0) { return; }
        }

        closeHostCandidates((CallbackState)callbackState);
    }

    private boolean _closing = false;
    private int _closeRemaining = 0;
    private Object _closeLock = new Object();

    /**
     * Until the pair is locked, each call recomputes the best nominated pair, so the answer can
     * change as nominations arrive. After locking, the stored pair is returned without taking the
     * lock. The second check inside the lock covers a lock that happens between the two checks.
     */
    public ICECandidatePair getActiveCandidatePair()
    {
        if (!_activeCandidateLocked)
        {
            synchronized (_activeCandidateLock)
            {
                if (!_activeCandidateLocked)
                {
                    return selectActiveCandidatePair();
                }
            }
        }

        return __activeCandidatePair;
    }

    /**
     * Set only by lockActiveCandidatePair under _activeCandidateLock, together with
     * _activeCandidateLocked.
     */
    private ICECandidatePair __activeCandidatePair = null;
    private boolean _activeCandidateLocked = false;
    private Object _activeCandidateLock = new Object();

    public ICECandidate[] getCandidates()
    {
        // The copy is built under the local lock in this order: host, server reflexive, relayed,
        // then peer reflexive.
        ArrayList<ICECandidate> candidates = new ArrayList<ICECandidate>();
        synchronized (_candidatesLock)
        {
            for (ICEUdpHostCandidate hostCandidate : __hostCandidates)
            {
                candidates.add(hostCandidate);
            }

            for (ICEUdpServerReflexiveCandidate serverReflexiveCandidate : __serverReflexiveCandidates)
            {
                candidates.add(serverReflexiveCandidate);
            }

            for (ICEUdpRelayedCandidate relayedCandidate : __relayedCandidates)
            {
                candidates.add(relayedCandidate);
            }

            for (ICEUdpPeerReflexiveCandidate peerReflexiveCandidate : __peerReflexiveCandidates)
            {
                candidates.add(peerReflexiveCandidate);
            }
        }
        return candidates.toArray(new ICECandidate[0]);
    }

    public ICECheckList getCheckList()
    {
        return _checkList;
    }

    private ICECheckList _checkList;

    /**
     * Set once through setCompleted and never cleared. doDtls reads it to decide whether a
     * handshake failure is logged as an error.
     */
    public boolean getCompleted()
    {
        return __completed;
    }

    public void setCompleted()
    {
        __completed = true;
    }

    private boolean __completed;

    /**
     * The state of the DTLS handshake.
     */
    public ICEDtlsState getDtlsState()
    {
        return __dtlsState;
    }

    /**
     * Moves from Inactive to Running in startDtls, then to Finished or Failed in doDtls. Every
     * change is made under __dtlsStateLock.
     */
    private ICEDtlsState __dtlsState = ICEDtlsState.Inactive;
    private Object __dtlsStateLock = new Object();

    /**
     * Inverse of getSrtpProtectionProfile for the values 1, 2, 5 and 6. Any other selected
     * profile, 0 included, yields EncryptionMode.Null.
     */
    private static EncryptionMode getEncryptionMode(int srtpProtectionProfile)
    {
        return srtpProtectionProfile == 1 ? EncryptionMode.Default :
                srtpProtectionProfile == 2 ? EncryptionMode.Aes128Weak :
                srtpProtectionProfile == 5 ? EncryptionMode.NullStrong :
                srtpProtectionProfile == 6 ? EncryptionMode.NullWeak :
                EncryptionMode.Null;
    }

    /**
     * The encryptor for the component.
     */
    public Encryptor getEncryptor()
    {
        return _encryptor;
    }

    /**
     * The encryptor for the component.
     */
    public void setEncryptor(Encryptor value)
    {
        _encryptor = value;
    }

    private Encryptor _encryptor;

    /**
     * True as soon as any pair in the valid list is nominated. It scans the valid list on each
     * call and caches nothing.
     */
    public boolean getHasNominated()
    {
        for (ICECandidatePair validCandidatePair : getValidList().getCandidatePairs())
        {
            if (validCandidatePair.getNominated())
            {
                return true;
            }
        }
        return false;
    }

    public boolean getHasValid()
    {
        // True when the valid list holds at least one pair, nominated or not.
        return ArrayExtensions.getLength(getValidList().getCandidatePairs()) > 0;
    }

    /**
     * This and the following kind-specific getters return copies taken under the matching lock,
     * never the live list.
     */
    public ICEUdpHostCandidate[] getHostCandidates()
    {
        synchronized (_candidatesLock)
        {
            return __hostCandidates.toArray(new ICEUdpHostCandidate[0]);
        }
    }

    public ICEUdpHostCandidate[] getHostRemoteCandidates()
    {
        synchronized (_remoteCandidatesLock)
        {
            return __remoteHostCandidates.toArray(new ICEUdpHostCandidate[0]);
        }
    }

    public int getId()
    {
        return _id;
    }

    private void setId(int value)
    {
        _id = value;
    }

    private int _id;

    /**
     * The parent media stream.
     */
    public ICEMediaStream getMediaStream()
    {
        return _mediaStream;
    }

    private void setMediaStream(ICEMediaStream value)
    {
        _mediaStream = value;
    }

    private ICEMediaStream _mediaStream;

    /**
     * The nominated candidate pairs.
     */
    public ICECandidatePair[] getNominatedCandidatePairs()
    {
        // Keeps the valid list's order and returns an empty array when nothing is nominated. close
        // and selectActiveCandidatePair both rely on that empty case.
        ArrayList<ICECandidatePair> nominatedPairs = new ArrayList<ICECandidatePair>();
        for (ICECandidatePair candidatePair : getValidList().getCandidatePairs())
        {
            if (candidatePair.getNominated())
            {
                nominatedPairs.add(candidatePair);
            }
        }
        return nominatedPairs.toArray(new ICECandidatePair[0]);
    }

    public ICEUdpPeerReflexiveCandidate[] getPeerReflexiveCandidates()
    {
        synchronized (_candidatesLock)
        {
            return __peerReflexiveCandidates.toArray(new ICEUdpPeerReflexiveCandidate[0]);
        }
    }

    public ICEUdpPeerReflexiveCandidate[] getPeerReflexiveRemoteCandidates()
    {
        synchronized (_remoteCandidatesLock)
        {
            return __remotePeerReflexiveCandidates.toArray(new ICEUdpPeerReflexiveCandidate[0]);
        }
    }

    public ICEUdpRelayedCandidate[] getRelayedCandidates()
    {
        synchronized (_candidatesLock)
        {
            return __relayedCandidates.toArray(new ICEUdpRelayedCandidate[0]);
        }
    }

    public ICEUdpRelayedCandidate[] getRelayedRemoteCandidates()
    {
        synchronized (_remoteCandidatesLock)
        {
            return __remoteRelayedCandidates.toArray(new ICEUdpRelayedCandidate[0]);
        }
    }

    /**
     * The remote candidates.
     */
    public ICECandidate[] getRemoteCandidates()
    {
        ArrayList<ICECandidate> candidates = new ArrayList<ICECandidate>();
        synchronized (_remoteCandidatesLock)
        {
            for (ICEUdpHostCandidate hostCandidate : __remoteHostCandidates)
            {
                candidates.add(hostCandidate);
            }

            for (ICEUdpServerReflexiveCandidate serverReflexiveCandidate : __remoteServerReflexiveCandidates)
            {
                candidates.add(serverReflexiveCandidate);
            }

            for (ICEUdpRelayedCandidate relayedCandidate : __remoteRelayedCandidates)
            {
                candidates.add(relayedCandidate);
            }

            for (ICEUdpPeerReflexiveCandidate peerReflexiveCandidate : __remotePeerReflexiveCandidates)
            {
                candidates.add(peerReflexiveCandidate);
            }
        }
        return candidates.toArray(new ICECandidate[0]);
    }

    public ICEUdpServerReflexiveCandidate[] getServerReflexiveCandidates()
    {
        synchronized (_candidatesLock)
        {
            return __serverReflexiveCandidates.toArray(new ICEUdpServerReflexiveCandidate[0]);
        }
    }

    public ICEUdpServerReflexiveCandidate[] getServerReflexiveRemoteCandidates()
    {
        synchronized (_remoteCandidatesLock)
        {
            return __remoteServerReflexiveCandidates.toArray(new ICEUdpServerReflexiveCandidate[0]);
        }
    }

    /**
     * A null or unlisted mode maps to 0, which getEncryptionMode turns back into Null. The two
     * methods therefore round-trip only for Default, Aes128Weak, NullStrong and NullWeak.
     */
    private static int getSrtpProtectionProfile(EncryptionMode encryptionMode)
    {
        return (encryptionMode == null ? encryptionMode == EncryptionMode.Default : encryptionMode.equals(EncryptionMode.Default)) ? 1 :
            (encryptionMode == null ? encryptionMode == EncryptionMode.Aes128Weak : encryptionMode.equals(EncryptionMode.Aes128Weak)) ? 2 :
            (encryptionMode == null ? encryptionMode == EncryptionMode.NullStrong : encryptionMode.equals(EncryptionMode.NullStrong)) ? 5 :
            (encryptionMode == null ? encryptionMode == EncryptionMode.NullWeak : encryptionMode.equals(EncryptionMode.NullWeak)) ? 6 :
            0;
    }

    public long getSynchronizationSource()
    {
        return _synchronizationSource;
    }

    private void setSynchronizationSource(long value)
    {
        _synchronizationSource = value;
    }

    private long _synchronizationSource;

    public ICEValidList getValidList()
    {
        return _validList;
    }

    private void setValidList(ICEValidList value)
    {
        _validList = value;
    }

    private ICEValidList _validList;

    public ICEComponent(int id, ICEMediaStream mediaStream)
    {
        setId(id);
        setMediaStream(mediaStream);

        // Four random bytes, read in network byte order into a long, give the synchronization
        // source.
        byte[] bytes = new byte[4];
        LockedRandomizer.nextBytes(bytes);
        setSynchronizationSource(BitAssistant.toLongFromIntegerNetwork(bytes, 0));

        // The check list and valid list start empty. Pairs are added to the check list by
        // addCandidate and addRemoteCandidate.
        setCheckList(new ICECheckList());
        setValidList(new ICEValidList());
    }

    /**
     * Must run before startDtls, because doDtls uses the transport and the client or server
     * created here.
     */
    public void initializeDtls(EncryptionRole encryptionRole, ICEAgentRole iceRole, EncryptionMode[] supportedModes, Certificate certificate) throws Exception, TLSFatalAlert
    {
        final ICEComponent component = this;

        // Handshake packets leave through sendDTLS and sendRaw on the active pair. If there is no
        // active pair, or the component is closing, sendRaw returns -1 and the packet is dropped.
        // Send exceptions are swallowed.
        __dtlsTransport = new DTLSUdpTransport(1500, new SingleAction<byte[]>()
        {
            @Override
            public void invoke(byte[] packet) 
            { 
                try { component.sendDTLS(packet); } catch (Exception ex) { } 
            }
        });

        // An Active encryption role makes this side the DTLS client and a Passive role makes it
        // the server. Any other role falls back to the ICE role: the controlling agent acts as
        // server.
        __dtlsIsServer = (encryptionRole == null ? encryptionRole == EncryptionRole.Active : encryptionRole.equals(EncryptionRole.Active)) ? false : 
            (encryptionRole == null ? encryptionRole == EncryptionRole.Passive : encryptionRole.equals(EncryptionRole.Passive)) ? true : 
            (iceRole == null ? iceRole == ICEAgentRole.Controlling : iceRole.equals(ICEAgentRole.Controlling));

        // Each supported mode is mapped to its profile number in the same order. Unlisted modes
        // become 0.
        int[] supportedSrtpProtectionProfiles = new int[ArrayExtensions.getLength(supportedModes)];
        for (int i = 0; i < ArrayExtensions.getLength(supportedModes); i++)
        {
            supportedSrtpProtectionProfiles[i] = getSrtpProtectionProfile(supportedModes[i]);
        }

        if (__dtlsIsServer)
        {
            __dtlsServer = new DTLSServer(certificate);
            __dtlsServer.setSupportedSrtpProtectionProfiles(supportedSrtpProtectionProfiles);
            __dtlsServer.addClientCertificateReceived(new SingleAction<TLSClientCertificateReceivedArgs>()
            {
                @Override
                public void invoke(TLSClientCertificateReceivedArgs args) 
                { 
                    // A verification failure sets the rejection flag instead of propagating.
                    // doDtls checks that flag once the handshake returns and then closes the
                    // transport.
                    try { component.verifyRemoteClientCertificate(args); } catch (Exception ex) { component.__dtlsRemoteCertificateRejected = true; Log.warn("Could not verify DTLS client certificate.", ex); } 
                }
            });
        }
        else
        {
            __dtlsClient = new DTLSClient(certificate);
            __dtlsClient.setSupportedSrtpProtectionProfiles(supportedSrtpProtectionProfiles);
            __dtlsClient.getAuthentication().addServerCertificateReceived(new SingleAction<TLSServerCertificateReceivedArgs>()
            {
                @Override
                public void invoke(TLSServerCertificateReceivedArgs args) 
                { 
                    try { component.verifyRemoteServerCertificate(args); } catch (Exception ex) { component.__dtlsRemoteCertificateRejected = true; Log.warn("Could not verify DTLS server certificate.", ex); } 
                }
            });
        }
    }

    /**
     * Picks the best nominated pair and restarts the liveness window from now, then freezes the
     * choice so later nominations no longer change it.
     */
    public void lockActiveCandidatePair()
    {
        synchronized (_activeCandidateLock)
        {
            __activeCandidatePair = selectActiveCandidatePair();
            // Without this reset, the first liveness check could measure from a packet received
            // long before the lock and declare the stream dead at once.
            _lastReceivedTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
            _activeCandidateLocked = true;
        }

        Log.debugFormat("Locked active candidate pair {0} for {1} stream.", new String[] { __activeCandidatePair.toString(), getMediaStream().getSdpMediaType() });
    }

    void raiseData(byte[] data, ICECandidate hostCandidate, TransportAddress remoteAddress) throws Exception
    {
        // The timestamp is updated before the null checks, so even data that cannot be decrypted
        // counts as proof the path is alive.
        receivedSomething();

        // Data is ignored until doDtls or setEncryptor has installed an Encryptor.
        if (getMediaStream() == null || getEncryptor() == null) { return; }

        RTPPacket rtpPacket = null;
        RTCPPacket[] rtcpPackets = null;
        try
        {
            // RTP is tried first. Only when it yields null is RTCP tried. If both yield null, the
            // data is dropped silently, and an empty RTCP array is logged as unparseable. Decrypt
            // errors are logged, not thrown.
            rtpPacket = getEncryptor().decryptRTP(data);
            if (rtpPacket == null)
            {
                rtcpPackets = getEncryptor().decryptRTCP(data);
                if (rtcpPackets != null)
                {
                    if (ArrayExtensions.getLength(rtcpPackets) == 0)
                    {
                        Log.warnFormat("Could not parse RTCP packets from {0}.", new String[] { remoteAddress.toString() });
                    }
                    else
                    {
                        getMediaStream().processRTCPPackets(rtcpPackets, hostCandidate, remoteAddress);
                    }
                }
            }
            else
            {
                getMediaStream().processRTPPacket(rtpPacket, hostCandidate, remoteAddress);
            }
        }
        catch (Exception ex)
        {
            Log.warn(fm.StringExtensions.format("Could not decrypt data from {0}.", remoteAddress.toString()), ex);
        }
    }

    void raiseDtls(byte[] packet, ICECandidate hostCandidate, TransportAddress remoteAddress)
    {
        try
        {
            receivedSomething();
            // The packet is queued for the transport that the DTLS handshake thread in doDtls
            // reads from.
            __dtlsTransport.deliverReceivedPacket(packet);
        }
        catch (Exception ex)
        {
            Log.warn(fm.StringExtensions.format("Could not process DTLS packet from {0}.", remoteAddress.toString()), ex);
        }
    }

    void raiseRequest(STUNMessage request, ICECandidate hostCandidate, TransportAddress remoteAddress) throws Exception, TLSFatalAlert
    {
        receivedSomething();

        // The timestamp is refreshed even when there is no media stream to pass the request to.
        if (getMediaStream() == null) { return; }

        getMediaStream().raisePeerRequest(request, hostCandidate, remoteAddress);
    }

    boolean raiseSendData() throws Exception
    {
        // All three raiseSend methods return false once checkForLiveness finds that nothing has
        // arrived within the limit.
        return sendingSomething();
    }

    boolean raiseSendRequest() throws Exception
    {
        return sendingSomething();
    }

    boolean raiseSendResponse() throws Exception
    {
        return sendingSomething();
    }

    private void receivedSomething()
    {
        _lastReceivedTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
    }

    /**
     * Only the candidate lists change. Pairs already built from this candidate stay in the check
     * list and valid list.
     */
    public void removeCandidate(ICECandidate candidate)
    {
        synchronized (_candidatesLock)
        {
            if (candidate instanceof ICEUdpHostCandidate)
            {
                __hostCandidates.remove((ICEUdpHostCandidate)candidate);
            }
            else if (candidate instanceof ICEUdpServerReflexiveCandidate)
            {
                __serverReflexiveCandidates.remove((ICEUdpServerReflexiveCandidate)candidate);
            }
            else if (candidate instanceof ICEUdpPeerReflexiveCandidate)
            {
                __peerReflexiveCandidates.remove((ICEUdpPeerReflexiveCandidate)candidate);
            }
            else if (candidate instanceof ICEUdpRelayedCandidate)
            {
                __relayedCandidates.remove((ICEUdpRelayedCandidate)candidate);
            }
        }
    }

    public void removeRemoteCandidate(ICECandidate candidate)
    {
        synchronized (_remoteCandidatesLock)
        {
            if (candidate instanceof ICEUdpHostCandidate)
            {
                __remoteHostCandidates.remove((ICEUdpHostCandidate)candidate);
            }
            else if (candidate instanceof ICEUdpServerReflexiveCandidate)
            {
                __remoteServerReflexiveCandidates.remove((ICEUdpServerReflexiveCandidate)candidate);
            }
            else if (candidate instanceof ICEUdpPeerReflexiveCandidate)
            {
                __remotePeerReflexiveCandidates.remove((ICEUdpPeerReflexiveCandidate)candidate);
            }
            else if (candidate instanceof ICEUdpRelayedCandidate)
            {
                __remoteRelayedCandidates.remove((ICEUdpRelayedCandidate)candidate);
            }
        }
    }

    /**
     * Returns the nominated pair with the highest priority. Because the comparison is strict, ties
     * keep the earliest pair in valid-list order. Example: priorities 5, 9, 9 select the second
     * pair. Returns null when nothing is nominated.
     */
    private ICECandidatePair selectActiveCandidatePair()
    {
        ICECandidatePair candidatePair = null;
        ICECandidatePair[] nominatedPairs = getNominatedCandidatePairs();
        if (ArrayExtensions.getLength(nominatedPairs) == 0)
        {
            candidatePair = null;
        }
        else
        {
            candidatePair = nominatedPairs[0];
            if (ArrayExtensions.getLength(nominatedPairs) > 1)
            {
                for (int i = 1; i < ArrayExtensions.getLength(nominatedPairs); i++)
                {
                    ICECandidatePair pair = nominatedPairs[i];
                    if (pair.getPriority() > candidatePair.getPriority())
                    {
                        candidatePair = pair;
                    }
                }
            }
        }
        return candidatePair;
    }

    private void sendDTLS(byte[] packet) throws Exception
    {
        sendRaw(packet);
    }

    private boolean sendingSomething() throws Exception
    {
        return checkForLiveness();
    }

    public int sendRaw(byte[] data) throws Exception
    {
        // Closing and having no active pair both return -1 quietly, whereas a -1 from the message
        // broker is turned into an exception.
        if (_closing) { return -1; }
        ICECandidatePair activeCandidatePair = getActiveCandidatePair();
        if (activeCandidatePair == null) { return -1; }

        // Sends always go out through the host candidate underlying the local candidate.
        ICEUdpHostCandidate localCandidate = (ICEUdpHostCandidate)activeCandidatePair.getLocalCandidate().getHostCandidate();

        TransportAddress serverAddress = null;
        // A relayed local candidate also supplies its server address, so the broker sends through
        // that server. Other kinds pass null.
        if (activeCandidatePair.getLocalCandidate() instanceof ICEUdpRelayedCandidate)
        {
            serverAddress = ((ICEUdpRelayedCandidate)activeCandidatePair.getLocalCandidate()).getServerAddress();
        }

        // The pair is notified before the send is attempted, so a send that fails is still
        // recorded.
        activeCandidatePair.notifyDataSent();
        int result = localCandidate.getMessageBroker().sendData(
            data,
            activeCandidatePair.getRemoteCandidate(),
            serverAddress);

        if (result == -1)
        {
            throw new Exception("Socket closed.");
        }
        else
        {
            return result;
        }
    }

    public void startDtls() throws Exception, TLSFatalAlert
    {
        synchronized (__dtlsStateLock)
        {
            // Only the first call from Inactive starts a thread. Calls while Running, Finished or
            // Failed return at once.
            if (__dtlsState == null ? __dtlsState != ICEDtlsState.Inactive : !__dtlsState.equals(ICEDtlsState.Inactive)) { return; }
            __dtlsState = ICEDtlsState.Running;
        }

        final ICEComponent component = this;

        __dtlsThread = new ManagedThread(new SingleAction<ManagedThread>()
        {
            @Override
            public void invoke(ManagedThread thread) 
            { 
                try { component.doDtls(thread); } catch (Exception ex) { } 
            }
        });
        // Runs as a background thread. Exceptions escaping doDtls are swallowed by the wrapper.
        __dtlsThread.setIsBackground(true);
        __dtlsThread.start();
    }

    private void doDtls(ManagedThread thread) throws Exception, TLSFatalAlert
    {
        thread.loopBegin();

        try
        {
            DTLSTransport dtlsTransport = null;
            TLSContext tlsContext = null;
            int srtpProtectionProfile = 0;
            DTLSDatagramTransport transport = __dtlsTransport;

            byte[] clientKey, clientSalt, serverKey, serverSalt;

            // The server accepts and the client connects over the same transport. Each call
            // returns only when the handshake completes or throws.
            if (__dtlsIsServer)
            {
                Log.debug("Starting DTLS server key exchange.");

                DTLSServerProtocol serverProtocol = new DTLSServerProtocol();

                Log.debug("Accepting DTLS client connection.");
                dtlsTransport = serverProtocol.accept(__dtlsServer, transport);
                Log.debug("Accepted DTLS client connection.");

                tlsContext = __dtlsServer.getContext();
                srtpProtectionProfile = __dtlsServer.getSelectedSrtpProtectionProfile();
            }
            else
            {
                Log.debug("Starting DTLS server key exchange.");

                DTLSClientProtocol clientProtocol = new DTLSClientProtocol();

                Log.debug("Connecting to DTLS server.");
                dtlsTransport = clientProtocol.connect(__dtlsClient, transport);
                Log.debug("Connected to DTLS server.");

                tlsContext = __dtlsClient.getContext();
                srtpProtectionProfile = __dtlsClient.getSelectedSrtpProtectionProfile();
            }

            // The flag set by the certificate callbacks is checked only after the handshake
            // returns. The connection is then closed and the failure goes to the catch, which
            // marks DTLS Failed.
            if (__dtlsRemoteCertificateRejected)
            {
                try
                {
                    dtlsTransport.close();
                }
                catch (Exception closeEx)
                {
                    // do nothing.
                }
                throw new Exception("DTLS remote certificate verification failed.");
            }
            __dtlsConnection = dtlsTransport;

            if (Log.getIsDebugEnabled()) { Log.debugFormat("DTLS handshake completed successfully.", new String[0]); }

            EncryptionMode encryptionMode = getEncryptionMode(srtpProtectionProfile);

            // Sixty bytes are exported under the DTLS-SRTP extractor label and read as two 16-byte
            // keys followed by two 14-byte salts, since 16+16+14+14 = 60.
            ByteInputStream keyingMaterial = new ByteInputStream(tlsContext.exportKeyingMaterial("EXTRACTOR-dtls_srtp", 60));
            byte[] leftClientKey = NetworkBuffer.readStream(16, keyingMaterial);
            byte[] rightClientKey = NetworkBuffer.readStream(16, keyingMaterial);
            byte[] leftClientSalt = NetworkBuffer.readStream(14, keyingMaterial);
            byte[] rightClientSalt = NetworkBuffer.readStream(14, keyingMaterial);

            // The two sides swap halves: the halves the client passes as its client key and salt,
            // the server passes as its server key and salt.
            if (__dtlsIsServer)
            {
                clientKey = rightClientKey;
                clientSalt = rightClientSalt;
                serverKey = leftClientKey;
                serverSalt = leftClientSalt;
            }
            else
            {
                clientKey = leftClientKey;
                clientSalt = leftClientSalt;
                serverKey = rightClientKey;
                serverSalt = rightClientSalt;
            }

            // Indicate that DTLS activation is complete.
            getMediaStream().addDtlsFinalEncryptionMode(encryptionMode);
            // Installing the encryptor is what lets raiseData start decrypting.
            setEncryptor(new Encryptor(encryptionMode, clientKey, clientSalt, serverKey, serverSalt));

            synchronized (__dtlsStateLock)
            {
                __dtlsState = ICEDtlsState.Finished;
            }
        }
        catch (Exception ex)
        {
            // After setCompleted, failures are not logged as errors, but the state is still set to
            // Failed.
            if (!getCompleted())
            {
                Log.error("DTLS key exchange failed.", ex);
            }
            synchronized (__dtlsStateLock)
            {
                __dtlsState = ICEDtlsState.Failed;
            }
        }

        // Runs after success and failure alike, so the agent is told in both cases that DTLS
        // processing has ended.
        getMediaStream().getAgent().concludeProcessing();

        thread.loopEnd();
    }

    private void setCheckList(ICECheckList value)
    {
        _checkList = value;
    }

    @Override
    public String toString()
    {
        // The component is identified in logs by its id alone.
        return IntegerExtensions.toString(Integer.valueOf(getId()));
    }

    private boolean __dtlsIsServer = false;
    /**
     * Written by the certificate callbacks and read by doDtls after the handshake.
     */
    private volatile boolean __dtlsRemoteCertificateRejected = false;
    private DTLSUdpTransport __dtlsTransport = null;
    private DTLSTransport __dtlsConnection = null;
    private DTLSClient __dtlsClient = null;
    private DTLSServer __dtlsServer = null;
    private ManagedThread __dtlsThread = null;

    private void verifyRemoteCertificate(final TLSCertificate certificate) throws TLSFatalAlert, Exception
    {
        // A missing or empty certificate chain raises one alert code, while an unknown algorithm
        // or a fingerprint mismatch below raises another.
        if (certificate == null || certificate.getCertificates() == null || ArrayExtensions.getLength(certificate.getCertificates()) == 0)
        {
            throw new TLSFatalAlert(42);
        }

        // Only the first certificate in the chain is checked.
        X509Certificate remoteCertificate = certificate.getCertificates()[0];

        String remoteFingerprintAlgorithm = fm.StringExtensions.toLower(getMediaStream().getDtlsRemoteFingerprintAlgorithm());
        String remoteFingerprintString = null;

        // The algorithm name from the media stream is lowercased, so "SHA-256" and "sha256" match
        // the same branch. Only SHA-256 and SHA-1 spellings are accepted.
        if (remoteFingerprintAlgorithm.equals("sha2") || remoteFingerprintAlgorithm.equals("sha256") || remoteFingerprintAlgorithm.equals("sha-256"))
        {
            remoteFingerprintString = remoteCertificate.getSha256FingerprintString();
        }
        else if (remoteFingerprintAlgorithm.equals("sha") || remoteFingerprintAlgorithm.equals("sha1") || remoteFingerprintAlgorithm.equals("sha-1"))
        {
            remoteFingerprintString = remoteCertificate.getSha1FingerprintString();
        }
        else
        {
            throw new TLSFatalAlert(49);
        }

        remoteFingerprintString = fm.StringExtensions.toLower(remoteFingerprintString);

        // The expected fingerprint has its colons removed and is lowercased before comparison.
        // Example: "AB:CD:EF" becomes "abcdef", which must equal the computed hex string.
        if (remoteFingerprintString == null
                ? remoteFingerprintString != fm.StringExtensions.toLower(getMediaStream().getDtlsRemoteFingerprint().replace(":", ""))
                : !remoteFingerprintString.equals(fm.StringExtensions.toLower(getMediaStream().getDtlsRemoteFingerprint().replace(":", ""))))
        {
            throw new TLSFatalAlert(49);
        }
    }

    private void verifyRemoteClientCertificate(TLSClientCertificateReceivedArgs arg) throws TLSFatalAlert, Exception
    {
        verifyRemoteCertificate(arg.getClientCertificate());
    }

    private void verifyRemoteServerCertificate(TLSServerCertificateReceivedArgs arg) throws TLSFatalAlert, Exception
    {
        verifyRemoteCertificate(arg.getServerCertificate());
    }

    /**
     * These eight lists are guarded by _candidatesLock for local candidates and
     * _remoteCandidatesLock for remote ones.
     */
    private ArrayList<ICEUdpHostCandidate> __hostCandidates = new ArrayList<ICEUdpHostCandidate>();
    private ArrayList<ICEUdpServerReflexiveCandidate> __serverReflexiveCandidates = new ArrayList<ICEUdpServerReflexiveCandidate>();
    private ArrayList<ICEUdpPeerReflexiveCandidate> __peerReflexiveCandidates = new ArrayList<ICEUdpPeerReflexiveCandidate>();
    private ArrayList<ICEUdpRelayedCandidate> __relayedCandidates = new ArrayList<ICEUdpRelayedCandidate>();
    private ArrayList<ICEUdpHostCandidate> __remoteHostCandidates = new ArrayList<ICEUdpHostCandidate>();
    private ArrayList<ICEUdpServerReflexiveCandidate> __remoteServerReflexiveCandidates = new ArrayList<ICEUdpServerReflexiveCandidate>();
    private ArrayList<ICEUdpPeerReflexiveCandidate> __remotePeerReflexiveCandidates = new ArrayList<ICEUdpPeerReflexiveCandidate>();
    private ArrayList<ICEUdpRelayedCandidate> __remoteRelayedCandidates = new ArrayList<ICEUdpRelayedCandidate>();
    /**
     * Written by every receive path and by lockActiveCandidatePair, and read by checkForLiveness.
     */
    private long _lastReceivedTicks;
    /**
     * 150000000 ticks at 10000 ticks per ms is a 15000 ms silence limit before the stream is
     * declared dead.
     */
    private long _maxTickDifference = 150000000L;
}
