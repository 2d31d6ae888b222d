/*
 * Models one media line of an ICE session. It turns SDP media descriptions into streams and back,
 * gathers host, server-reflexive and relayed candidates for its one or two components, and
 * negotiates SDES or DTLS keying against the matching remote stream. It sends and receives RTP and
 * RTCP while keeping the counters that RTCP reports need. STUN bind and TURN allocate requests run
 * asynchronously through each host candidate's message broker, and their failure handlers retry
 * and then fall back to later server addresses. Receive counters are shared between
 * processRTPPacket and getReportBlock under one lock, and sender-report timing under another.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.BooleanHolder;
import fm.CallbackState;
import fm.DateExtensions;
import fm.Dynamic;
import fm.Holder;
import fm.IntegerExtensions;
import fm.LockedRandomizer;
import fm.Log;
import fm.ManagedThread;
import fm.MathAssistant;
import fm.SingleAction;
import fm.UdpSocket;

import java.security.SecureRandom;
import java.util.ArrayList;

/**
 * Each instance owns a components array set once by the constructor: index 0 carries RTP, and
 * everything when RTP and RTCP are multiplexed; index 1 carries RTCP otherwise.
 */
class ICEMediaStream extends Dynamic {
    private ICEAgent _agent;
    private String _cname;
    private boolean _disabled;
    private Certificate _dtlsCertificate;
    private int _index;
    private RtpMode _rtpMode;
    private Direction _direction;
    private String _password;
    private ICEComponent[] _components;
    private String _peerPassword;
    private String _peerUsername;
    private String _sdpMediaType;
    private TransportAddress[] _serverAddresses;
    private String[] _turnPasswords;
    private String[] _turnRealms;
    private String[] _turnUsernames;
    private String _username;
    /**
     * Handed to every real UdpSocket that createSocket opens; virtual sockets created for virtual
     * adapters do not receive it.
     */
    int _maxQueuedPackets = -1;
    int _jitterBufferDelay = 0;
    /**
     * _rtpPortMin and _rtpPortMax bound the random port draw in gatherHostCandidates; both are
     * halved there so the draw works on even ports, and the exhaustion check uses the same halved
     * bounds.
     */
    int _rtpPortMin = -1;
    int _rtpPortMax = -1;
    /**
     * Keys under which serverAllocate and serverBind store their args on the outgoing request, so
     * the asynchronous success and failure handlers can read the same args object back and keep
     * retrying with it.
     */
    private String _serverAllocateArgsKey = "fm.icelink.icemediastream.serverallocateargs";
    private String _serverBindArgsKey = "fm.icelink.icemediastream.serverbindArgs";

    /**
     * Set by setCompleted; the bind and allocate failure handlers check it and stop retrying or
     * falling back once it is true.
     */
    private boolean __completed;
    /**
     * Gets a value indicating whether connectivity checks have been completed.
     *
     * <p>
     * <i><u>Java Usage</u></i>
     * </p>
     * <blockquote><pre>
     * boolean value = iceMediaStream.getCompleted();
     * </pre></blockquote>
     *
     * @return Whether connectivity checks have been completed.
     */
    public boolean getCompleted() {
        return __completed;
    }

    /**
     * Starts empty; the constructor fills it and adds Default when nothing was given, and
     * initializeEncryption(useDtls, role) turns each SRTP mode in it into a crypto attribute.
     */
    private ArrayList<EncryptionMode> __encryptionModes = new ArrayList<EncryptionMode>();
    /**
     * Gets a list of encryption modes to negotiate.
     *
     * <p>
     * <i><u>Java Usage</u></i>
     * </p>
     * <blockquote><pre>
     * EncryptionMode[] value = iceMediaStream.getEncryptionModes();
     * </pre></blockquote>
     *
     * @return A list of encryption modes to negotiate.
     */
    public EncryptionMode[] getEncryptionModes() {
        // toArray into a new array returns a fresh array, so callers that modify the result do not
        // change the stream's own list.
        return __encryptionModes.toArray(new EncryptionMode[0]);
    }

    /**
     * Holds SDES crypto attributes: for a stream parsed from SDP, the ones read from the
     * description, because setCryptoAttributes replaces this list; for a local stream, the ones
     * generated by initializeEncryption(useDtls, role).
     */
    private ArrayList<SDPCryptoAttribute> __cryptoAttributes = new ArrayList<SDPCryptoAttribute>();
    public SDPCryptoAttribute[] getCryptoAttributes() {
        return __cryptoAttributes.toArray(new SDPCryptoAttribute[0]);
    }

    /**
     * Appends without checking for duplicates, so calling it twice with the same mode lists that
     * mode twice.
     */
    void addDtlsFinalEncryptionMode(EncryptionMode finalEncryptionMode) {
        __encryptionModes.add(finalEncryptionMode);
    }

    /**
     * Removes the mode itself and then every crypto attribute whose suite maps to that mode, so
     * toSDPMediaDescription no longer advertises keys for it.
     */
    void removeEncryptionMode(EncryptionMode encryptionMode) {
        __encryptionModes.remove(encryptionMode);

        // The loop walks the array copy from getCryptoAttributes, which lets it remove from the
        // backing list without a ConcurrentModificationException.
        for (SDPCryptoAttribute cryptoAttribute : getCryptoAttributes()) {
            if (encryptionMode == null ? encryptionMode == SDPCryptoSuite.getEncryptionMode(cryptoAttribute.getCryptoSuite()) : encryptionMode.equals((SDPCryptoSuite.getEncryptionMode(cryptoAttribute.getCryptoSuite())))) {
                __cryptoAttributes.remove(cryptoAttribute);
            }
        }
    }

    /**
     * Active or Passive come from an SDP setup attribute, and Default otherwise;
     * toSDPMediaDescription turns Default into actpass or active depending on the agent role.
     */
    private EncryptionRole __encryptionRole;
    /**
     * Gets the role used to perform DTLS negotiation.
     *
     * <p>
     * <i><u>Java Usage</u></i>
     * </p>
     * <blockquote><pre>
     * EncryptionRole value = iceMediaStream.getEncryptionRole();
     * </pre></blockquote>
     *
     * @return The role used to perform DTLS negotiation.
     */
    public EncryptionRole getEncryptionRole() {
        return __encryptionRole;
    }

    /**
     * Order matters: findMatchingMediaStream tries local formats in this order, and
     * toSDPMediaDescription emits payload types and rtpmap lines in it.
     */
    private ArrayList<ICEMediaFormat> __mediaFormats = new ArrayList<ICEMediaFormat>();
    /**
     * Gets a list of media formats used for this stream.
     *
     * <p>
     * <i><u>Java Usage</u></i>
     * </p>
     * <blockquote><pre>
     * ICEMediaFormat[] value = iceMediaStream.getMediaFormats();
     * </pre></blockquote>
     * 
     * @return A list of media formats used for this stream.
     */
    public ICEMediaFormat[] getMediaFormats() {
        return __mediaFormats.toArray(new ICEMediaFormat[0]);
    }

    /**
     * Adds a new media format for this stream.
     *
     * <p>
     * <i><u>Java Usage</u></i>
     * </p>
     * <blockquote><pre>
     * iceMediaStream.addMediaFormat(format);
     * </pre></blockquote>
     *
     * @param format The media format to add.
     */
    public void addMediaFormat(ICEMediaFormat format) {
        __mediaFormats.add(format);
    }

    /**
     * Removes the specified media format.
     *
     * <p>
     * <i><u>Java Usage</u></i>
     * </p>
     * <blockquote><pre>
     * boolean success = iceMediaStream.removeMediaFormat(format);
     * </pre></blockquote>
     *
     * @param format The media format to remove.
     * @return Whether the specified media format was found and removed.
     */
    public boolean removeMediaFormat(ICEMediaFormat format) {
        return __mediaFormats.remove(format);
    }

    /**
     * The constructor overwrites this default with its argument; the value decides whether one or
     * two components are created and whether RTCP shares the RTP component.
     */
    private boolean __multiplexRtpRtcp = true;
    /**
     * Gets a value indicating whether RTP and RTCP are multiplexed on a single component.
     *
     * <p>
     * <i><u>Java Usage</u></i>
     * </p>
     * <blockquote><pre>
     * boolean value = iceMediaStream.getMultiplexRtpRtcp();
     * </pre></blockquote>
     *
     * @return Whether RTP and RTCP are multiplexed on a single component.
     */
    public boolean getMultiplexRtpRtcp() {
        return __multiplexRtpRtcp;
    }

    /**
     * Cleared by the constructor when any requested encryption mode is other than Default, and by
     * setFingerprintAttribute when it is given null.
     */
    private boolean __offerDtls = false;
    /**
     * Gets a value indicating whether to use or offer DTLS encryption.
     *
     * <p>
     * <i><u>Java Usage</u></i>
     * </p>
     * <blockquote><pre>
     * boolean value = iceMediaStream.getOfferDtls();
     * </pre></blockquote>
     * 
     * @return Whether to use or offer DTLS encryption.
     */
    public boolean getOfferDtls() {
        return __offerDtls;
    }

    /**
     * Written only by initializeEncryption(useDtls, role) and cleared by
     * setRemoteFingerprintAttribute(null).
     */
    private boolean __useDtls = false;
    /**
     * Gets a value indicating whether to use DTLS encryption.
     *
     * <p>
     * <i><u>Java Usage</u></i>
     * </p>
     * <blockquote><pre>
     * boolean value = iceMediaStream.getUseDtls();
     * </pre></blockquote>
     *
     * @return Whether to use DTLS encryption.
     */
    public boolean getUseDtls() { return __useDtls; }

    /**
     * The local fingerprint pair is filled by initializeEncryption(useDtls, role) from the
     * certificate. For a stream parsed from SDP, setFingerprintAttribute fills it with the values
     * read from the description.
     */
    private String __dtlsLocalFingerprintAlgorithm = null;
    /**
     * Gets the fingerprint algorithm for the local DTLS certificate.
     *
     * <p>
     * <i><u>Java Usage</u></i>
     * </p>
     * <blockquote><pre>
     * String value = iceMediaStream.getDtlsLocalFingerprintAlgorithm();
     * </pre></blockquote>
     *
     * @return The fingerprint algorithm for the local DTLS certificate.
     */
    public String getDtlsLocalFingerprintAlgorithm() {
        return __dtlsLocalFingerprintAlgorithm;
    }

    private String __dtlsLocalFingerprint = null;
    /**
     * Gets the fingerprint of the local DTLS certificate.
     *
     * <p>
     * <i><u>Java Usage</u></i>
     * </p>
     * <blockquote><pre>
     * String value = iceMediaStream.getDtlsLocalFingerprint();
     * </pre></blockquote>
     *
     * @return The fingerprint of the local DTLS certificate.
     */
    public String getDtlsLocalFingerprint() {
        return __dtlsLocalFingerprint;
    }

    /**
     * The remote fingerprint pair is filled only through setRemoteFingerprintAttribute.
     */
    private String __dtlsRemoteFingerprintAlgorithm = null;
    /**
     * Gets the fingerprint algorithm for the remote DTLS certificate.
     *
     * <p>
     * <i><u>Java Usage</u></i>
     * </p>
     * <blockquote><pre>
     * String value = iceMediaStream.getDtlsRemoteFingerprintAlgorithm();
     * </pre></blockquote>
     *
     * @return The fingerprint algorithm for the remote DTLS certificate.
     */
    public String getDtlsRemoteFingerprintAlgorithm() {
        return __dtlsRemoteFingerprintAlgorithm;
    }

    private String __dtlsRemoteFingerprint = null;
    /**
     * Gets the fingerprint of the remote DTLS certificate.
     *
     * <p>
     * <i><u>Java Usage</u></i>
     * </p>
     * <blockquote><pre>
     * String value = iceMediaStream.getDtlsRemoteFingerprint();
     * </pre></blockquote>
     *
     * @return The fingerprint of the remote DTLS certificate.
     */
    public String getDtlsRemoteFingerprint() {
        return __dtlsRemoteFingerprint;
    }

    /**
     * Gets the SDP fingerprint attribute for the local DTLS certificate.
     *
     * @return The fingerprint attribute, or null if no local fingerprint is known.
     */
    public SDPFingerprintAttribute getFingerprintAttribute() {
        // Both halves must be present; a stream holding only one of them counts as having no
        // fingerprint, which also makes toSDPMediaDescription fall back to crypto attributes.
        if (__dtlsLocalFingerprintAlgorithm != null && __dtlsLocalFingerprint != null) {
            return new SDPFingerprintAttribute(__dtlsLocalFingerprintAlgorithm, __dtlsLocalFingerprint);
        }
        return null;
    }

    /**
     * Gets the list of local ICE components for this stream.
     *
     * <p>
     * <i><u>Java Usage</u></i>
     * </p>
     * <blockquote><pre>
     * ICEComponent[] value = iceMediaStream.getComponents();
     * </pre></blockquote>
     *
     * @return The list of local ICE components for this stream.
     */
    public ICEComponent[] getComponents() {
        // Returns the internal array itself, not a copy, so writes to it affect the stream.
        return _components;
    }

    /**
     * Gets whether this media stream is disabled.
     *
     * <p>
     * <i><u>Java Usage</u></i>
     * </p>
     * <blockquote><pre>
     * boolean value = iceMediaStream.getDisabled();
     * </pre></blockquote>
     *
     * @return Whether this media stream is disabled.
     */
    public boolean getDisabled() {
        return _disabled;
    }

    /**
     * Retrieves the media stream direction.
     *
     * <p>
     * <i><u>Java Usage</u></i>
     * </p>
     * <blockquote><pre>
     * Direction value = iceMediaStream.getDirection();
     * </pre></blockquote>
     *
     * @return The media stream direction.
     */
    public Direction getDirection() {
        return _direction;
    }

    /**
     * Gets the index of this media stream.
     *
     * <p>
     * <i><u>Java Usage</u></i>
     * </p>
     * <blockquote><pre>
     * int value = iceMediaStream.getIndex();
     * </pre></blockquote>
     *
     * @return The index of this media stream.
     */
    public int getIndex() {
        return _index;
    }

    /**
     * Gets the RTP mode of this media stream.
     *
     * <p>
     * <i><u>Java Usage</u></i>
     * </p>
     * <blockquote><pre>
     * RtpMode value = iceMediaStream.getRtpMode();
     * </pre></blockquote>
     *
     * @return The RTP mode of this media stream.
     */
    public RtpMode getRtpMode() {
        return _rtpMode;
    }

    /**
     * Gets the SDP media type of this stream.
     *
     * <p>
     * <i><u>Java Usage</u></i>
     * </p>
     * <blockquote><pre>
     * String value = iceMediaStream.getSdpMediaType();
     * </pre></blockquote>
     *
     * @return The SDP media type of this stream.
     */
    public String getSdpMediaType() {
        return _sdpMediaType;
    }

    /**
     * Gets the list of server transport addresses.
     *
     * <p>
     * <i><u>Java Usage</u></i>
     * </p>
     * <blockquote><pre>
     * TransportAddress[] value = iceMediaStream.getServerAddresses();
     * </pre></blockquote>
     *
     * @return The list of server transport addresses.
     */
    public TransportAddress[] getServerAddresses() {
        return _serverAddresses;
    }

    /**
     * Gives each host candidate a local preference between 0 and 65535 by adapter speed, with the
     * slowest at 0 and the fastest at the top, and makes all values distinct. With speeds 1000,
     * 1100 and 1255, the range is 255 and the ratio exactly 257, giving 0, 25700 and 65535.
     */
    private void assignLocalPreferencesToHostCandidates(ICEUdpHostCandidate[] hostCandidates) throws Exception {
        long[] adapterSpeeds = new long[ArrayExtensions.getLength((hostCandidates))];

        // The value -1 marks "not yet set"; with an empty input both stay -1 and the second loop
        // has nothing to do.
        long minimumSpeed = -1;
        long maximumSpeed = -1;
        for (int index = 0; index < ArrayExtensions.getLength(hostCandidates); index++) {
            long adapterSpeed = hostCandidates[index].getAdapterSpeed();
            adapterSpeeds[index] = adapterSpeed;

            if (minimumSpeed == -1 || adapterSpeed < minimumSpeed) {
                minimumSpeed = adapterSpeed;
            }

            if (maximumSpeed == -1 || adapterSpeed > maximumSpeed) {
                maximumSpeed = adapterSpeed;
            }
        }

        int maxLp = 65535;
        long speedRange = maximumSpeed - minimumSpeed;
        double speedRatio = 0;
        // When every adapter reports the same speed, the range is 0 and the ratio stays 0. Every
        // candidate then starts at 65535 before the uniqueness loop below spreads them.
        if (speedRange > 0) {
            speedRatio = (double)maxLp / (double)speedRange;
        }

        // Used as a set of preferences already taken, keyed by the preference written as a decimal
        // string.
        TLSDictionary<Object> usedLps = new TLSDictionary<Object>();
        // Scale each adapter speed linearly into the local preference range, keeping preferences unique.
        for (ICEUdpHostCandidate candidate : hostCandidates)
        {
            long speed = candidate.getAdapterSpeed();

            long speedAboveMinimum = speed - minimumSpeed;

            if (speedRatio == 0)
            {
                candidate.setLocalPreference(maxLp);
            }
            else
            {
                double scaledPreference = speedAboveMinimum * speedRatio;

                candidate.setLocalPreference((int) scaledPreference);
            }

            // Moves down from a taken value; a candidate that reaches 0 switches to moving up for
            // the rest of its search. Three equal-speed adapters get 65535, 65534 and 65533; two
            // slowest adapters both scaled to 0 get 0 and 1.
            boolean subtract = true;
            while (usedLps.containsKey(IntegerExtensions.toString(candidate.getLocalPreference())))
            {
                if (candidate.getLocalPreference() == 0) //unable to subtract 1
                {
                    subtract = false;
                }

                int newLocalPref = candidate.getLocalPreference();
                if (subtract)
                {
                    newLocalPref--;
                }
                else
                {
                    newLocalPref++;
                }
                candidate.setLocalPreference(newLocalPref);
            }

            usedLps.set(IntegerExtensions.toString(candidate.getLocalPreference()), new Object());
        }
    }

    /**
     * Sends an RTCP goodbye first, then closes every component; the caller's callbackState runs
     * once, after the last component reports back. With two components the counter starts at 2,
     * and only the second closeComplete reaches the callback.
     */
    public void close(String reason, CallbackState callbackState) throws Exception {
        sendBye(reason);

        // Set before the loop, so a closeComplete arriving while the loop is still running already
        // sees the full count.
        _closeRemaining = ArrayExtensions.getLength(getComponents());
        final ICEMediaStream stream = this;
        for (final ICEComponent component : getComponents()) {
            // The caller's callbackState travels as the wrapper's state; closeComplete casts its
            // argument back to CallbackState and executes it.
            component.close(reason, new CallbackState(
                new fm.SingleAction<Object>() {
                    public void invoke(Object state) {
                        try {
                            stream.closeComplete(state);
                        } catch (Exception ex) {
                            // failures while finishing the close are ignored
                        }
                    }
                },
                callbackState
            ));
        }
    }

    private int _closeRemaining = 0;
    private Object _closeLock = new Object();
    /**
     * Decrements under the lock and returns early until the count reaches zero; the callback then
     * runs outside the lock. A null state ends the close without any callback.
     */
    private void closeComplete(Object state) {
        synchronized(_closeLock)
        {
            _closeRemaining--;

            if (_closeRemaining > 0)
            {
                return;
            }
        }

        CallbackState callbackState = (CallbackState)state;

        if (callbackState != null)
        {
            callbackState.execute();
        }
    }

    /**
     * Binds one socket to localIPAddress and port and reports through the holders which kind was
     * made and whether the port was busy. When the agent has virtual adapters, a virtual socket on
     * the adapter with the same IP is used, the port is not reported busy, and a bind failure
     * propagates; otherwise a real UdpSocket is bound.
     */
    private void createSocket(boolean ipv6, String localIPAddress, int port, Holder<UdpSocket> socket, Holder<VirtualUdpSocket> virtualSocket, BooleanHolder addressInUse) throws Exception {
        if (getAgent().getVirtualAdapters() != null) {
            socket.setValue(null);
            VirtualAdapter adapter = null;
            for (VirtualAdapter virtualAdapter : getAgent().getVirtualAdapters()) {
                String adapterIPAddress = virtualAdapter.getIPAddress();
                if (adapterIPAddress == null ? adapterIPAddress == localIPAddress : adapterIPAddress.equals(localIPAddress)) {
                    adapter = virtualAdapter;
                    break;
                }
            }
            if (adapter == null) {
                // An address with no matching adapter is an error, not a busy port, so
                // gatherHostCandidates stops for this address and discoverCandidates logs it and
                // moves on.
                throw new Exception("Could not find matching virtual adapter.");
            }
            addressInUse.setValue(false);
            virtualSocket.setValue(new VirtualUdpSocket(adapter));
            virtualSocket.getValue().bind(localIPAddress, port);
        } else {
            virtualSocket.setValue(null);
            socket.setValue(new UdpSocket(ipv6));
            socket.getValue().setMaxQueuedPackets(_maxQueuedPackets);
            try {
                socket.getValue().bind(localIPAddress, port, addressInUse);
            } catch (Exception ex) {
                addressInUse.setValue(true);
            }
            // The caller drops a socket whose port is busy, so it is closed here.
            if (addressInUse.getValue()) {
                socket.getValue().close();
            }
        }
    }

    /**
     * Gathers host candidates from each local address, ranks them, registers and announces them,
     * then starts listening. It asks the first server address for a server-reflexive and a relayed
     * candidate per host candidate. The TURN credential arrays are kept for serverAllocateNext,
     * which reads the entry matching each later server index.
     */
    public void discoverCandidates(ICELocalAddress[] localAddresses, String[] turnUsernames, String[] turnRealms, String[] turnPasswords) throws Exception, TLSFatalAlert {
        _turnUsernames = turnUsernames;
        _turnRealms = turnRealms;
        _turnPasswords = turnPasswords;

        ArrayList<ICEUdpHostCandidate> hostCandidates = new ArrayList<ICEUdpHostCandidate>();

        // A failing address is logged and skipped, so one bad interface does not stop gathering on
        // the others.
        for (ICELocalAddress localAddress : localAddresses)
        {
            try
            {
                ArrayListExtensions.addRange(hostCandidates, gatherHostCandidates(localAddress));
            }
            catch (Exception ex)
            {
                Log.warn(fm.StringExtensions.format("Could not gather host candidates from {0}.", localAddress.toString()), ex);
            }
        }

        // Preferences are assigned across all addresses at once, so adapter speeds are compared
        // between adapters rather than within one.
        assignLocalPreferencesToHostCandidates(hostCandidates.toArray(new ICEUdpHostCandidate[0]));

        // Every candidate is added to its component before any is raised to the agent, and
        // listening starts only after all have been raised.
        for (ICEUdpHostCandidate hostCandidate : hostCandidates)
        {
            hostCandidate.getComponent().addCandidate(hostCandidate, getAgent().getRole());
        }

        for (ICEUdpHostCandidate hostCandidate : hostCandidates)
        {
            raiseLocalCandidate(hostCandidate);
        }

        final ICEMediaStream stream = this;
        for (ICEUdpHostCandidate hostCandidate : hostCandidates) {
            hostCandidate.getMessageBroker().startListening();

            // Without server addresses only host candidates are produced. Both the bind and the
            // allocate start at index 0 of the server list and use the first username, realm and
            // password.
            if (ArrayExtensions.getLength(getServerAddresses()) > 0) {
                ICEServerBindArgs bindArgs = new ICEServerBindArgs(
                    getServerAddresses()[0],
                    hostCandidate
                );
                // Each success adds the new candidate unless it is redundant; exceptions inside
                // the handler are swallowed so they do not surface in the broker's callback.
                bindArgs.setOnSuccess(
                    new fm.SingleAction<ICEServerBindSuccessArgs>() {
                        public void invoke(ICEServerBindSuccessArgs e) {
                            try {
                                stream.discoverCandidatesServerBindSuccess(e);
                            } catch (Exception ex) {
                                // failures while adding the candidate are ignored
                            }
                        }
                    }
                );
                serverBind(bindArgs);

                ICEServerAllocateArgs allocateArgs = new ICEServerAllocateArgs(
                    getServerAddresses()[0],
                    hostCandidate,
                    _turnUsernames[0],
                    _turnRealms[0],
                    _turnPasswords[0]
                );
                allocateArgs.setOnSuccess(
                    new fm.SingleAction<ICEServerAllocateSuccessArgs>() {
                        public void invoke(ICEServerAllocateSuccessArgs e) {
                            try {
                                stream.discoverCandidatesServerAllocateSuccess(e);
                            } catch (Exception ex) {
                                // failures while adding the candidates are ignored
                            }
                        }
                    }
                );
                serverAllocate(allocateArgs);
            }
        }
    }

    /**
     * Adds and announces the server-reflexive and relayed candidates independently; either is
     * skipped when a candidate with the same redundancy key already exists on the host candidate's
     * component.
     */
    private void discoverCandidatesServerAllocateSuccess(ICEServerAllocateSuccessArgs e) throws Exception {
        if (!isRedundant(e.getServerReflexiveCandidate(), e.getHostCandidate().getComponent())) {
            e.getHostCandidate().getComponent().addCandidate(e.getServerReflexiveCandidate(), getAgent().getRole());
            raiseLocalCandidate(e.getServerReflexiveCandidate());
        }
        if (!isRedundant(e.getRelayedCandidate(), e.getHostCandidate().getComponent())) {
            e.getHostCandidate().getComponent().addCandidate(e.getRelayedCandidate(), getAgent().getRole());
            raiseLocalCandidate(e.getRelayedCandidate());
        }
    }

    private void discoverCandidatesServerBindSuccess(ICEServerBindSuccessArgs e) throws Exception {
        if (!isRedundant(e.getServerReflexiveCandidate(), e.getHostCandidate().getComponent())) {
            e.getHostCandidate().getComponent().addCandidate(e.getServerReflexiveCandidate(), getAgent().getRole());
            raiseLocalCandidate(e.getServerReflexiveCandidate());
        }
    }

    /**
     * Picks the first remote stream with the same SDP media type that shares at least one RTP
     * payload type number with this stream; encoding names and clock rates are not compared.
     * Returns null when nothing matches, which initialize turns into an exception.
     */
    private ICEMediaStream findMatchingMediaStream(ICEMediaStream[] remoteMediaStreams) {
        for (ICEMediaStream remoteMediaStream : remoteMediaStreams) {
            if (getSdpMediaType() == null ? getSdpMediaType() == remoteMediaStream.getSdpMediaType() : getSdpMediaType().equals(remoteMediaStream.getSdpMediaType())) {
                for (ICEMediaFormat localMediaFormat : getMediaFormats()) {
                    for (ICEMediaFormat remoteMediaFormat : remoteMediaStream.getMediaFormats()) {
                        if (localMediaFormat.getRtpPayloadType() == remoteMediaFormat.getRtpPayloadType()) {
                            return remoteMediaStream;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds a stream from one media section. Session-level attributes are read first and
     * media-level ones second, so a media-level fingerprint, ICE credentials, setup or direction
     * overrides the session-level one. Crypto attributes from both levels are collected together,
     * and rtcp-mux and rtpmap are read only at media level.
     */
    public static ICEMediaStream fromSDPMediaDescription(SDPMediaDescription mediaDescription, SDPMessage sdpMessage, TransportAddress[] serverAddresses, int index) throws Exception {
        ArrayList<SDPRtpMapAttribute> rtpMaps = new ArrayList<SDPRtpMapAttribute>();
        ArrayList<SDPCryptoAttribute> cryptoAttributes = new ArrayList<SDPCryptoAttribute>();
        SDPFingerprintAttribute fingerprintAttribute = null;
        SDPIceUfragAttribute iceUfragAttribute = null;
        SDPIcePasswordAttribute icePasswordAttribute = null;
        SDPSetupAttribute setupAttribute = null;
        SDPRtcpMuxAttribute rtcpMuxAttribute = null;
        // SendReceive is the direction when neither level gives one.
        Direction direction = Direction.SendReceive;

        for (SDPAttribute attribute : sdpMessage.getSessionAttributes()) {
            if (attribute instanceof SDPCryptoAttribute) {
                cryptoAttributes.add((SDPCryptoAttribute)attribute);
            }
            else if (attribute instanceof SDPFingerprintAttribute) {
                fingerprintAttribute = (SDPFingerprintAttribute)attribute;
            }
            else if (attribute instanceof SDPIceUfragAttribute) {
                iceUfragAttribute = (SDPIceUfragAttribute)attribute;
            }
            else if (attribute instanceof SDPIcePasswordAttribute) {
                icePasswordAttribute = (SDPIcePasswordAttribute)attribute;
            }
            else if (attribute instanceof SDPSetupAttribute) {
                setupAttribute = (SDPSetupAttribute)attribute;
            }
            else if (attribute instanceof SDPSendReceiveAttribute) {
                direction = Direction.SendReceive;
            }
            else if (attribute instanceof SDPSendOnlyAttribute) {
                direction = Direction.SendOnly;
            }
            else if (attribute instanceof SDPReceiveOnlyAttribute) {
                direction = Direction.ReceiveOnly;
            }
            else if (attribute instanceof SDPInactiveAttribute) {
                direction = Direction.Inactive;
            }
        }

        for (SDPAttribute attribute : mediaDescription.getMediaAttributes()) {
            if (attribute instanceof SDPRtpMapAttribute) {
                rtpMaps.add((SDPRtpMapAttribute)attribute);
            }
            else if (attribute instanceof SDPCryptoAttribute) {
                cryptoAttributes.add((SDPCryptoAttribute)attribute);
            }
            else if (attribute instanceof SDPFingerprintAttribute) {
                fingerprintAttribute = (SDPFingerprintAttribute)attribute;
            }
            else if (attribute instanceof SDPIceUfragAttribute) {
                iceUfragAttribute = (SDPIceUfragAttribute)attribute;
            }
            else if (attribute instanceof SDPIcePasswordAttribute) {
                icePasswordAttribute = (SDPIcePasswordAttribute)attribute;
            }
            else if (attribute instanceof SDPSetupAttribute) {
                setupAttribute = (SDPSetupAttribute)attribute;
            }
            else if (attribute instanceof SDPRtcpMuxAttribute) {
                rtcpMuxAttribute = (SDPRtcpMuxAttribute)attribute;
            }
            else if (attribute instanceof SDPSendReceiveAttribute) {
                direction = Direction.SendReceive;
            }
            else if (attribute instanceof SDPSendOnlyAttribute) {
                direction = Direction.SendOnly;
            }
            else if (attribute instanceof SDPReceiveOnlyAttribute) {
                direction = Direction.ReceiveOnly;
            }
            else if (attribute instanceof SDPInactiveAttribute) {
                direction = Direction.Inactive;
            }
        }

        ICEMediaFormat[] mediaFormats = new ICEMediaFormat[ArrayListExtensions.getCount(rtpMaps)];
        for (int x=0; x< ArrayListExtensions.getCount(rtpMaps); x++) {
            SDPRtpMapAttribute rtpMap = rtpMaps.get(x);
            mediaFormats[x] = new ICEMediaFormat(
                rtpMap.getPayloadType(),
                rtpMap.getEncodingName(),
                rtpMap.getClockRate(),
                rtpMap.getEncodingParameters()
            );
        }

        ArrayList<EncryptionMode> encryptionModes = new ArrayList<EncryptionMode>();
        // A fingerprint at either level marks the stream as offering DTLS; the constructor may
        // still clear that flag.
        boolean offerDtls = fingerprintAttribute != null;

        // Maps the four known SRTP suites to encryption modes. Unknown suite names add no mode,
        // but their attributes are still kept on the stream.
        for (SDPCryptoAttribute cryptoAttribute : cryptoAttributes) {
            if (cryptoAttribute.getCryptoSuite() == null ? cryptoAttribute.getCryptoSuite() == SDPCryptoSuite.getAESCM128HMACSHA180() : cryptoAttribute.getCryptoSuite().equals(SDPCryptoSuite.getAESCM128HMACSHA180())) {
                encryptionModes.add(EncryptionMode.Default);
            }
            else if (cryptoAttribute.getCryptoSuite() == null ? cryptoAttribute.getCryptoSuite() == SDPCryptoSuite.getAESCM128HMACSHA132() : cryptoAttribute.getCryptoSuite().equals(SDPCryptoSuite.getAESCM128HMACSHA132())) {
                encryptionModes.add(EncryptionMode.Aes128Weak);
            }
            else if (cryptoAttribute.getCryptoSuite() == null ? cryptoAttribute.getCryptoSuite() == SDPCryptoSuite.getNULLHMACSHA180() : cryptoAttribute.getCryptoSuite().equals(SDPCryptoSuite.getNULLHMACSHA180())) {
                encryptionModes.add(EncryptionMode.NullStrong);
            }
            else if (cryptoAttribute.getCryptoSuite() == null ? cryptoAttribute.getCryptoSuite() == SDPCryptoSuite.getNULLHMACSHA132() : cryptoAttribute.getCryptoSuite().equals(SDPCryptoSuite.getNULLHMACSHA132())) {
                encryptionModes.add(EncryptionMode.NullWeak);
            }
        }

        // Only when there are neither recognised crypto suites nor a fingerprint is the stream
        // plain, marked by a single Null mode.
        if (ArrayListExtensions.getCount(encryptionModes) == 0 && !offerDtls) {
            encryptionModes.add(EncryptionMode.Null);
        }

        EncryptionRole encryptionRole = EncryptionRole.Default;
        // Only active and passive set an explicit role; any other setup value, such as actpass,
        // leaves Default.
        if (setupAttribute != null) {
            if (setupAttribute.getSetup() == null ? setupAttribute.getSetup() == SDPSetup.getActive() : setupAttribute.getSetup().equals(SDPSetup.getActive())) {
                encryptionRole = EncryptionRole.Active;
            }
            else if (setupAttribute.getSetup() == null ? setupAttribute.getSetup() == SDPSetup.getPassive() : setupAttribute.getSetup().equals(SDPSetup.getPassive())) {
                encryptionRole = EncryptionRole.Passive;
            }
        }

        boolean multiplexRtpRtcp = rtcpMuxAttribute != null;

        // For example, a description with a fingerprint and one crypto attribute of the
        // AESCM128HMACSHA132 suite yields the mode Aes128Weak, which makes the constructor drop
        // the DTLS offer.
        ICEMediaStream mediaStream = new ICEMediaStream(
            serverAddresses,
            mediaFormats,
            mediaDescription.getMedia().getMediaType(),
            SDPRtpAvpMedia.toRtpMode(mediaDescription.getMedia().getTransportProtocol()),
            direction,
            encryptionModes.toArray(new EncryptionMode[0]),
            encryptionRole,
            offerDtls,
            multiplexRtpRtcp,
            index
        );
        // The parsed list replaces the empty list, so getCryptoAttributes returns these attributes
        // for initializeEncryption(remote) to match against.
        mediaStream.setCryptoAttributes(cryptoAttributes);
        if (fingerprintAttribute != null) {
            mediaStream.setFingerprintAttribute(fingerprintAttribute);
        }
        // A port of zero in the media line marks the stream disabled.
        mediaStream.setDisabled(mediaDescription.getMedia().getTransportPort() == 0);
        if (iceUfragAttribute != null) {
            mediaStream.setUsername(iceUfragAttribute.getUfrag());
        }
        if (icePasswordAttribute != null) {
            mediaStream.setPassword(icePasswordAttribute.getPassword());
        }
        return mediaStream;
    }

    /**
     * Each stream's index is the position of its description in the array, starting at 0.
     */
    public static ICEMediaStream[] fromSDPMediaDescriptions(SDPMediaDescription[] mediaDescriptions, SDPMessage message, TransportAddress[] serverAddresses) throws Exception {
        int index = 0;
        ArrayList<ICEMediaStream> mediaStreams = new ArrayList<ICEMediaStream>();
        for (SDPMediaDescription mediaDescription : mediaDescriptions) {
            mediaStreams.add(fromSDPMediaDescription(mediaDescription, message, serverAddresses, index));
            index++;
        }
        return mediaStreams.toArray(new ICEMediaStream[0]);
    }

    /**
     * Draws random even ports until one binds, or, without multiplexing, until an even port and
     * the odd port after it both bind. It returns one or two host candidates for that address.
     * Busy ports are remembered by their even number so they are not bound again, and the loop
     * throws once every even port in range is busy.
     */
    private ICEUdpHostCandidate[] gatherHostCandidates(ICELocalAddress localAddress) throws Exception, TLSFatalAlert {
        ArrayList<ICEUdpHostCandidate> hostCandidates = new ArrayList<ICEUdpHostCandidate>();

        // Starts true so the loop runs at least once; it ends when a bind succeeds.
        boolean addressInUse = true;

        ArrayList<String> usedPortNumbers = new ArrayList<String>();
        AddressType addressType = LocalNetwork.getAddressType(localAddress.getIPAddress());
        // IPv6 sockets are chosen only when the address type is IPv6.
        boolean ipv6 = (addressType == null ? addressType == AddressType.IPv6 : addressType.equals(AddressType.IPv6));

        while (addressInUse) {
            // pick a random even port for RTP; RTCP uses the next one
            int port = LockedRandomizer.next(_rtpPortMin / 2, _rtpPortMax / 2 + 1) * 2;

            // A repeat draw of a busy port skips binding but still runs the exhaustion check
            // below.
            if (!usedPortNumbers.contains(IntegerExtensions.toString(port))) {
                UdpSocket rtpSocket = null;
                VirtualUdpSocket rtpVirtualSocket = null;
                UdpSocket rtcpSocket = null;
                VirtualUdpSocket rtcpVirtualSocket = null;

                BooleanHolder rtpAddressInUseHolder = new BooleanHolder(addressInUse); 
                Holder<UdpSocket> rtpSocketHolder = new Holder<UdpSocket>(rtpSocket);
                Holder<VirtualUdpSocket> rtpVirtualSocketHolder = new Holder<VirtualUdpSocket>(rtpVirtualSocket);
                createSocket(ipv6, localAddress.getIPAddress(), port, rtpSocketHolder, rtpVirtualSocketHolder, rtpAddressInUseHolder);
                rtpSocket = rtpSocketHolder.getValue();
                rtpVirtualSocket = rtpVirtualSocketHolder.getValue();
                addressInUse = rtpAddressInUseHolder.getValue();
                // Marks the even port busy; createSocket has already closed the real socket in
                // that case.
                if (addressInUse) {
                    usedPortNumbers.add(IntegerExtensions.toString(port));
                } else {
                    // With multiplexing only the RTP port is bound, and its single candidate
                    // belongs to component 1.
                    if (getMultiplexRtpRtcp()) {
                        ICEUdpHostCandidate rtpCandidate = new ICEUdpHostCandidate(
                            rtpSocket,
                            rtpVirtualSocket,
                            this,
                            getRtpComponent(),
                            localAddress.getAdapterSpeed()
                        );
                        hostCandidates.add(rtpCandidate);
                    } else {
                        BooleanHolder rtcpAddressInUseHolder = new BooleanHolder(addressInUse); 
                        Holder<UdpSocket> rtcpSocketHolder = new Holder<UdpSocket>(rtcpSocket);
                        Holder<VirtualUdpSocket> rtcpVirtualSocketHolder = new Holder<VirtualUdpSocket>(rtcpVirtualSocket);
                        createSocket(ipv6, localAddress.getIPAddress(), port + 1, rtcpSocketHolder, rtcpVirtualSocketHolder, rtcpAddressInUseHolder);
                        rtcpSocket = rtcpSocketHolder.getValue();
                        rtcpVirtualSocket = rtcpVirtualSocketHolder.getValue();
                        addressInUse = rtcpAddressInUseHolder.getValue();
                        // If the RTCP port is busy, the RTP socket that was just bound is closed
                        // so the next try starts from scratch, and the pair counts as busy.
                        if (addressInUse) {
                            usedPortNumbers.add(IntegerExtensions.toString(port));
                            if (rtpSocket != null) { rtpSocket.close(); }
                            if (rtpVirtualSocket != null) { rtpVirtualSocket.close(); }
                        } else {
                            ICEUdpHostCandidate rtpCandidate = new ICEUdpHostCandidate(
                                rtpSocket,
                                rtpVirtualSocket,
                                this,
                                getRtpComponent(),
                                localAddress.getAdapterSpeed()
                            );
                            hostCandidates.add(rtpCandidate);

                            ICEUdpHostCandidate rtcpCandidate = new ICEUdpHostCandidate(
                                rtcpSocket,
                                rtcpVirtualSocket,
                                this,
                                getRtcpComponent(),
                                localAddress.getAdapterSpeed()
                            );
                            hostCandidates.add(rtcpCandidate);
                        }
                    }
                }
            }

            // Throws once every even port that the draw above can give has been found busy.
            if (ArrayListExtensions.getCount(usedPortNumbers) == _rtpPortMax / 2 - _rtpPortMin / 2 + 1) {
                // With bounds 10000 and 10010 the limit is 5005 - 5000 + 1 = 6, matching the even
                // ports 10000 through 10010.
                throw new Exception("All ports are in use.");
            }
        }
        return hostCandidates.toArray(new ICEUdpHostCandidate[0]);
    }

    ICEAgent getAgent() {
        return _agent;
    }

    String getCname() {
        return _cname;
    }

    Certificate getDtlsCertificate() {
        return _dtlsCertificate;
    }

    /**
     * Returns the first format whose payload type equals the byte, or null; processRTPPacket drops
     * packets for which this is null.
     */
    private ICEMediaFormat getMediaFormatFromPayloadType(byte payloadType) {
        for (ICEMediaFormat mediaFormat : getMediaFormats()) {
            if (mediaFormat.getRtpPayloadType() == payloadType) {
                return mediaFormat;
            }
        }
        return null;
    }

    String getPassword() {
        return _password;
    }

    String getPeerPassword() {
        return _peerPassword;
    }

    String getPeerUsername() {
        return _peerUsername;
    }

    /**
     * Receive-side state: these fields are written by processRTPPacket under _receiveRTPLock and
     * copied out by getReportBlock, except the two sender-report fields, which use
     * _receiveRTCPLock. The value -1 means no packet seen yet.
     */
    private long _remoteSynchronizationSource = -1;
    private long _minReceivedPacketIndex = -1;
    private long _maxReceivedPacketIndex = -1;
    private long _receivedPacketCount = 0;
    private long _lastReceivedPacketCount = 0;
    private long _lastExpectedPacketCount = 0;
    private long _lastReceiveTransit = 0;
    private double _receiveJitter = 0;
    private long _lastSenderReportTimestamp = 0;
    private long _lastSenderReportTicks = 0;
    private long _firstReceiveRTPTimestamp = -1;
    private long _firstReceiveTicks = -1;
    private double _receiveRTPCyclesPerTick = -1;
    private Object _receiveRTPLock = new Object();
    private Object _receiveRTCPLock = new Object();
    /**
     * The highest sequence number seen and the roll-over count together extend the 16-bit RTP
     * sequence number to a packet index of roll-over times 65536 plus sequence number.
     */
    private long _receivedHighestSequenceNumber = -1;
    private long _receivedROC = 0;
    /**
     * A jump backwards by more than half the space (32768) is taken as a wrap: highest 65530, then
     * 3, gives roll-over 1 and index 65539. A number far above a low highest is taken as a late
     * packet from the previous cycle: highest 100 with roll-over 1, then 65500, gives index 65500
     * and leaves the state as it was.
     */
    private long getReceivedPacketIndex(int sequenceNumber) {
        long index;

        // The first packet seeds the highest number and uses its own sequence number as index with
        // roll-over 0.
        if (_receivedHighestSequenceNumber == -1)
        {
            _receivedHighestSequenceNumber = sequenceNumber;
            index = sequenceNumber;
        }
        else
        {
            long newReceivedROC = 0;

            if (_receivedHighestSequenceNumber < 32768)
            {
                if (sequenceNumber - _receivedHighestSequenceNumber > 32768)
                {
                    newReceivedROC = (_receivedROC - 1) % 4294967296L;
                }
                else
                {
                    newReceivedROC = _receivedROC;
                    _receivedHighestSequenceNumber = MathAssistant.max(_receivedHighestSequenceNumber, sequenceNumber);
                }
            }
            else if (_receivedHighestSequenceNumber - 32768 > sequenceNumber)
            {
                newReceivedROC = (_receivedROC + 1) % 4294967296L;
                _receivedHighestSequenceNumber = sequenceNumber;
                _receivedROC = newReceivedROC;
            }
            else
            {
                newReceivedROC = _receivedROC;
                _receivedHighestSequenceNumber = MathAssistant.max(_receivedHighestSequenceNumber, sequenceNumber);
            }

            index = newReceivedROC * 65536L + sequenceNumber;
        }

        return index;
    }

    /**
     * Builds a sender report once this stream has sent any RTP, and a receiver report otherwise,
     * each under the RTCP component's SSRC. It attaches at most one report block, describing the
     * remote source.
     */
    private RTCPReportPacket getReport() {
        RTCPReportPacket report;
        if (_sentPacketCount > 0) {
            Log.debug("Generating RTCP sender report.");
            // The first packet's timestamp plus the elapsed wall time in RTP clock units: at 90000
            // Hz, one second (10,000,000 ticks) is 90000 units.
            long timestamp = (long)((DateExtensions.getTicks(DateExtensions.getUtcNow()) - _firstSendTicks) * _sendRTPCyclesPerTick);
            timestamp += _firstSendRTPTimestamp;
            report = new RTCPSrPacket(
                getRtcpComponent().getSynchronizationSource(),
                DateExtensions.getUtcNow(),
                timestamp,
                _sentPacketCount,
                _sentOctetCount
            );
        } else {
            Log.debug("Generating RTCP receiver report.");
            report = new RTCPRrPacket(
                getRtcpComponent().getSynchronizationSource()
            );
        }
        // No block is attached before the first RTP packet has been counted, so early reports
        // carry none.
        RTCPReportBlock reportBlock = getReportBlock();
        if (reportBlock != null) {
            report.setReportBlocks(new RTCPReportBlock[] { reportBlock });
        }
        return report;
    }
    /**
     * Returns null until the first RTP packet is counted. Expected packets are the span of
     * extended indices: with indices 1000 to 1099 and 95 received, 100 are expected and 5 are lost
     * in total. The "since last" values are deltas against the previous call, which this method
     * also updates, so every call starts a new interval.
     */
    private RTCPReportBlock getReportBlock() {
        long jitter;
        int lostSinceLast;
        RTCPReportBlock reportBlock = null;
        int fractionLost;
        if (_maxReceivedPacketIndex == -1) {
            return null;
        } else {
            long receivedHighestExtendedSequenceNumber, expectedPacketCount, receivedPacketCount, expectedSinceLast, receivedSinceLast;

            synchronized (_receiveRTPLock)
            {
                receivedHighestExtendedSequenceNumber = _maxReceivedPacketIndex;
                expectedPacketCount = _maxReceivedPacketIndex - _minReceivedPacketIndex + 1;
                receivedPacketCount = _receivedPacketCount;
                expectedSinceLast = expectedPacketCount - _lastExpectedPacketCount;
                _lastExpectedPacketCount = expectedPacketCount;
                receivedSinceLast = receivedPacketCount - _lastReceivedPacketCount;
                _lastReceivedPacketCount = receivedPacketCount;
                jitter = (long)_receiveJitter;
            }
            // Duplicate packets can push the received count above the expected one, making this
            // total negative.
            int cumulativeNumberOfPacketsLost = (int)(expectedPacketCount - receivedPacketCount);
            lostSinceLast = (int)(expectedSinceLast - receivedSinceLast);
            fractionLost = 0;
            // Fraction lost is an 8-bit fixed-point share: 5 lost of 100 expected gives (5 << 8) /
            // 100 = 12. A negative loss from duplicates reports 0.
            if (expectedSinceLast != 0 && lostSinceLast > 0)
            {
                fractionLost = (short)((lostSinceLast << 8) / expectedSinceLast);
            }

            long lastSenderReportTimestamp, lastSenderReportTicks;
            synchronized (_receiveRTCPLock)
            {
                lastSenderReportTimestamp = _lastSenderReportTimestamp;
                lastSenderReportTicks = _lastSenderReportTicks;
            }
            // Stays 0 while no sender report has been received. As an example, half a second since
            // the last report gives 5,000,000 × 0.0065536 = 32768.
            long delaySinceLastSenderReport = 0;
            if (lastSenderReportTicks > 0)
            {
                // 100 ns ticks to units of 1/65536 seconds (65536 / 10,000,000)
                delaySinceLastSenderReport = (long)((DateExtensions.getTicks(DateExtensions.getUtcNow()) - lastSenderReportTicks) * 0.0065536);
            }

            reportBlock = new RTCPReportBlock(
                _remoteSynchronizationSource,
                (short)fractionLost,
                cumulativeNumberOfPacketsLost,
                receivedHighestExtendedSequenceNumber,
                jitter,
                lastSenderReportTimestamp,
                delaySinceLastSenderReport
            );
            return reportBlock;
        }
    }

    /**
     * Next outgoing sequence number, seeded randomly with an offset of 512; sendRTP increments it
     * and wraps 65536 back to 0.
     */
    private int _sendSequenceNumber = LockedRandomizer.next(64512) + 512;
    /**
     * Sender-side counters for RTCP sender reports, kept modulo 2^32 by sendRTP. The first-send
     * fields anchor the RTP timestamp that getReport computes.
     */
    private long _sentPacketCount = 0;
    private long _sentOctetCount = 0;
    private long _firstSendRTPTimestamp = -1;
    private long _firstSendTicks = -1;
    private double _sendRTPCyclesPerTick = -1;
    private ICEComponent getRtcpComponent() {
        // With a single component, RTCP shares it with RTP, so this returns index 0 just like
        // getRtpComponent.
        return (ArrayExtensions.getLength(getComponents()) == 1) ? getComponents()[0] : getComponents()[1];
    }

    private ICEComponent getRtpComponent() {
        return getComponents()[0];
    }

    private ICEComponent getSctpComponent() {
        return getComponents()[0];
    }

    boolean getSuppressPrivateCandidates() {
        // Each suppress flag reads false while no agent is set.
        return getAgent() != null && getAgent().getSuppressPrivateCandidates();
    }

    boolean getSuppressPublicCandidates() {
        return getAgent() != null && getAgent().getSuppressPublicCandidates();
    }

    boolean getSuppressRelayCandidates() {
        return getAgent() != null && getAgent().getSuppressRelayCandidates();
    }

    String getUsername() {
        return _username;
    }

    /**
     * Initializes a new media stream instance.
     *
     * @param serverAddresses The server addresses to use to discover ICE candidates.
     * @param mediaFormats The list of supported media formats.
     * @param sdpMediaType The SDP media type (audio, video, application, etc.).
     * @param rtpMode The RTP mode.
     * @param direction The media stream's direction.
     * @param encryptionModes The list of encryption modes to negotiate.
     * @param encryptionRole The DTLS role to adopt.
     * @param offerDtls Whether to offer DTLS encryption
     * @param multiplexRtpRtcp Whether to multiplex RTP and RTCP on a single component
     * @param index The index of this media stream.
     * @throws Exception If serverAddresses, mediaFormats or sdpMediaType is null.
     */
    public ICEMediaStream(TransportAddress[] serverAddresses, ICEMediaFormat[] mediaFormats, String sdpMediaType, RtpMode rtpMode, Direction direction, EncryptionMode[] encryptionModes, EncryptionRole encryptionRole, boolean offerDtls, boolean multiplexRtpRtcp, int index) throws Exception {
        // Validates the required arrays and drops the DTLS offer if any requested mode is not
        // Default. It fills the lists, falls back to Default when no mode is given, and creates
        // either component 1 alone (multiplexed) or components 1 and 2.
        if (serverAddresses == null) { throw new Exception("serverAddresses cannot be null."); }
        if (mediaFormats == null) { throw new Exception("mediaFormats cannot be null."); }
        if (sdpMediaType == null) { throw new Exception("sdpMediaType cannot be null."); }

        // For example, modes {Default, NullWeak} with offerDtls true give offerDtls false. An
        // empty array keeps the offer and then receives Default below.
        if (offerDtls)
        {
            for (EncryptionMode encryptionMode : encryptionModes)
            {
                if (encryptionMode == null ? encryptionMode != EncryptionMode.Default : !encryptionMode.equals(EncryptionMode.Default))
                {
                    offerDtls = false;
                }
            }
        }

        setServerAddresses(serverAddresses);
        setSdpMediaType(sdpMediaType);
        setIndex(index);
        setRtpMode(rtpMode);
        setDirection(direction);
        ArrayListExtensions.addRange(__encryptionModes, encryptionModes);
        __encryptionRole = encryptionRole;
        __offerDtls = offerDtls;
        __multiplexRtpRtcp = multiplexRtpRtcp;
        ArrayListExtensions.addRange(__mediaFormats, mediaFormats);

        // An empty mode list would leave initializeEncryption(useDtls, role) nothing to key, so
        // Default is added and later receives an SDES key.
        if (ArrayListExtensions.getCount(__encryptionModes) == 0)
        {
            __encryptionModes.add(EncryptionMode.Default);
        }

        // Component ids are 1 for RTP and 2 for RTCP; getRtpComponent and getRtcpComponent rely on
        // this array order.
        if (getMultiplexRtpRtcp()) {
            setComponents(new ICEComponent[] { new ICEComponent(1, this) });

        } else {
            setComponents(new ICEComponent[] { new ICEComponent(1, this), new ICEComponent(2, this) });
        }
    }

    /**
     * Pairs this stream with its remote counterpart and copies the remote ICE username and
     * password as the peer credentials when they are present. It then sets up SDES or plain
     * encryption; it throws when no remote stream matches.
     */
    public void initialize(ICEMediaStream[] remoteMediaStreams) throws Exception {
        ICEMediaStream remoteMediaStream = findMatchingMediaStream(remoteMediaStreams);
        if (remoteMediaStream == null) {
            throw new Exception("Could not find matching remote media stream.");
        } else {
            if (remoteMediaStream.getUsername() != null) {
                setPeerUsername(remoteMediaStream.getUsername());
            }
            if (remoteMediaStream.getPassword() != null) {
                setPeerPassword(remoteMediaStream.getPassword());
            }
            initializeEncryption(remoteMediaStream);
        }
    }

    /**
     * Counts a side as encrypted when it has crypto attributes or offers DTLS. If neither side is
     * encrypted, every component shares a Null encryptor; if both use DTLS, nothing is done here;
     * if both are encrypted otherwise, SDES suites are matched. When only one side is encrypted,
     * an exception states that the remote is not secure or what it requires.
     */
    private void initializeEncryption(ICEMediaStream remoteMediaStream) throws Exception {
        boolean encrypted = (ArrayExtensions.getLength(getCryptoAttributes()) > 0) || getOfferDtls();
        boolean remoteEncrypted = (ArrayExtensions.getLength(remoteMediaStream.getCryptoAttributes()) > 0) || remoteMediaStream.getOfferDtls();

        if (!encrypted && !remoteEncrypted)
        {
            Encryptor encryptor = new Encryptor(EncryptionMode.Null, null, null, null, null);

            for (ICEComponent component : getComponents())
            {
                component.setEncryptor(encryptor);
            }
        }
        else if (encrypted && remoteEncrypted)
        {
            if (getOfferDtls() && remoteMediaStream.getOfferDtls())
            {
                // both sides use DTLS; no SDES keys to negotiate here
            }
            else
            {
                // The first local attribute, in local order, whose suite also appears remotely and
                // is one of the four known suites wins. Local key and salt go in one direction and
                // remote key and salt in the other, and one Encryptor is shared by all components.
                for (SDPCryptoAttribute localCryptoAttribute : getCryptoAttributes())
                {
                    for (SDPCryptoAttribute remoteCryptoAttribute : remoteMediaStream.getCryptoAttributes())
                    {
                        if (localCryptoAttribute.getCryptoSuite() == null ? localCryptoAttribute.getCryptoSuite() == remoteCryptoAttribute.getCryptoSuite() : localCryptoAttribute.getCryptoSuite().equals(remoteCryptoAttribute.getCryptoSuite()))
                        {
                            if ((localCryptoAttribute.getCryptoSuite() == null ? localCryptoAttribute.getCryptoSuite() == SDPCryptoSuite.getAESCM128HMACSHA180() : localCryptoAttribute.getCryptoSuite().equals(SDPCryptoSuite.getAESCM128HMACSHA180())) ||
                                (localCryptoAttribute.getCryptoSuite() == null ? localCryptoAttribute.getCryptoSuite() == SDPCryptoSuite.getAESCM128HMACSHA132() : localCryptoAttribute.getCryptoSuite().equals(SDPCryptoSuite.getAESCM128HMACSHA132())) ||
                                (localCryptoAttribute.getCryptoSuite() == null ? localCryptoAttribute.getCryptoSuite() == SDPCryptoSuite.getNULLHMACSHA180() : localCryptoAttribute.getCryptoSuite().equals(SDPCryptoSuite.getNULLHMACSHA180())) ||
                                (localCryptoAttribute.getCryptoSuite() == null ? localCryptoAttribute.getCryptoSuite() == SDPCryptoSuite.getNULLHMACSHA132() : localCryptoAttribute.getCryptoSuite().equals(SDPCryptoSuite.getNULLHMACSHA132())))
                            {
                                Encryptor encryptor = new Encryptor(
                                    SDPCryptoSuite.getEncryptionMode(localCryptoAttribute.getCryptoSuite()),
                                    localCryptoAttribute.getKey(),
                                    localCryptoAttribute.getSalt(),
                                    remoteCryptoAttribute.getKey(),
                                    remoteCryptoAttribute.getSalt()
                                );

                                for (ICEComponent component : getComponents())
                                {
                                    component.setEncryptor(encryptor);
                                }

                                return;
                            }
                            else
                            {
                                // An unrecognised common suite is only logged; the search
                                // continues with the remaining pairs.
                                Log.warnFormat("A common encryption standard was detected but not recognized: {0}", new String[] { localCryptoAttribute.getCryptoSuite() });
                            }
                        }
                    }
                }

                // Reached when no pair matched or only unrecognised suites matched.
                throw new Exception("A common encryption standard could not be negotiated.");
            }
        }
        else if (encrypted && !remoteEncrypted)
        {
            throw new Exception("Remote stream is not secure.");
        }
        else if (!encrypted && remoteEncrypted)
        {
            if (remoteMediaStream.getOfferDtls())
            {
                throw new Exception("Remote stream requires a secure connection using DTLS.");
            }
            else
            {
                ArrayList<String> cryptoSuites = new ArrayList<String>();
                for (SDPCryptoAttribute remoteCryptoAttribute : remoteMediaStream.getCryptoAttributes())
                {
                    cryptoSuites.add(remoteCryptoAttribute.getCryptoSuite());
                }

                throw new Exception(fm.StringExtensions.format("Remote stream requires a secure connection using one of the following crypto suites: {0}", fm.StringExtensions.join(", ", cryptoSuites.toArray(new String[0]))));
            }
        }
    }

    /**
     * Prepares local keying. With DTLS, each component gets its own clone of the certificate plus
     * the negotiated role, agent role and mode list, and the local fingerprint becomes the
     * certificate's SHA-256 fingerprint. Independently of DTLS, every SRTP mode in the list gets a
     * fresh SDES crypto attribute appended to those already held.
     */
    public void initializeEncryption(boolean useDtls, EncryptionRole remoteEncryptionRole) throws Exception, TLSFatalAlert {
        __useDtls = useDtls;

        if (__useDtls) {
            for (ICEComponent component : getComponents()) {
                // The agent and the DTLS certificate must be set before this call when DTLS is
                // used, since both are read here.
                component.initializeDtls(getEncryptionRole(), getAgent().getRole(), getEncryptionModes(), getDtlsCertificate().clone());
            }
            __dtlsLocalFingerprintAlgorithm = "sha-256";
            __dtlsLocalFingerprint = getDtlsCertificate().toX509().getSha256FingerprintString();
        }

        SecureRandom random = new SecureRandom();
        ArrayList<SDPCryptoAttribute> cryptoAttributes = new ArrayList<SDPCryptoAttribute>();
        for (EncryptionMode encryptionMode : getEncryptionModes()) {
            // The Null mode gets no crypto attribute, so a Null-only stream advertises no keys.
            if (encryptionMode == EncryptionMode.Default || encryptionMode == EncryptionMode.Aes128Weak || encryptionMode == EncryptionMode.NullStrong || encryptionMode == EncryptionMode.NullWeak) {
                // 16-byte master key and 14-byte master salt
                byte[] key = new byte[16];
                random.nextBytes(key);
                byte[] salt = new byte[14];
                random.nextBytes(salt);

                String cryptoSuite = SDPCryptoSuite.getCryptoSuite(encryptionMode);
                // Every generated attribute uses tag 1, and the key and salt come from a
                // SecureRandom.
                SDPCryptoAttribute cryptoAttribute = new SDPCryptoAttribute(
                    1,
                    cryptoSuite
                ).setKeySalt(key, salt);
                cryptoAttributes.add(cryptoAttribute);
            }
        }
        ArrayListExtensions.addRange(__cryptoAttributes, cryptoAttributes.toArray(new SDPCryptoAttribute[0]));
    }

    /**
     * Two candidates are redundant when their redundancy keys are equal, including when both are
     * null.
     */
    private boolean isRedundant(ICECandidate candidate, ICEComponent component) {
        for (ICECandidate existingCandidate : component.getCandidates()) {
            if (existingCandidate.getRedundancyKey() == null ? existingCandidate.getRedundancyKey() == candidate.getRedundancyKey() : existingCandidate.getRedundancyKey().equals(candidate.getRedundancyKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Processes incoming RTCP packets.
     *
     * @param packets An array of RTCP packets that were included in the compound packet.
     * @param localCandidate The local candidate that received the packets.
     * @param remoteAddress The remote address that sent the packets.
     * @throws Exception
     */
    public void processRTCPPackets(RTCPPacket[] packets, ICECandidate localCandidate, TransportAddress remoteAddress) throws Exception {
        // Handles the packets of one compound. A goodbye raises a peer close with its reason or a
        // fixed text. A sender report records its compact NTP timestamp and the local arrival time
        // for the next report block. Other types are only logged, and the whole array, goodbye
        // included, is then passed to the agent.
        for (RTCPPacket packet : packets)
        {
            if (packet instanceof RTCPByePacket)
            {
                RTCPByePacket bye = (RTCPByePacket)packet;

                Log.debug("Received RTCP goodbye.");

                raisePeerClose(bye.getReasonForLeaving() != null ? bye.getReasonForLeaving() : "Received RTCP goodbye.");
            }
            else if (packet instanceof RTCPSrPacket)
            {
                RTCPSrPacket senderReport = (RTCPSrPacket)packet;

                Log.debug("Received RTCP sender report.");

                synchronized (_receiveRTCPLock)
                {
                    // Both values are written together under the RTCP lock, so getReportBlock does
                    // not pair a new timestamp with an old arrival time.
                    _lastSenderReportTimestamp = NetworkTimeProtocol.dateTimeToCompactNTP(senderReport.getTimestamp());
                    _lastSenderReportTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
                }
            }
            else if (packet instanceof RTCPRrPacket)
            {
                Log.debug("Received RTCP receiver report.");
            }
            else if (packet instanceof RTCPAppPacket)
            {
                Log.debug("Received RTCP application-specific message.");
            }
            else if (packet instanceof RTCPSdesPacket)
            {
                Log.debug("Received RTCP source description.");
            }
            else if (packet instanceof RTCPAfbPacket)
            {
                Log.debug("Received RTCP application feedback.");
            }
            else if (packet instanceof RTCPPliPacket)
            {
                Log.debug("Received RTCP picture loss indication.");
            }
            else if (packet instanceof RTCPSliPacket)
            {
                Log.debug("Received RTCP slice loss indication.");
            }
            else if (packet instanceof RTCPRpsiPacket)
            {
                Log.debug("Received RTCP reference picture selection indication.");
            }
            else if (packet instanceof RTCPGenericNackPacket)
            {
                Log.debug("Received RTCP generic NACK.");
            }
        }

        if (getAgent() != null)
        {
            getAgent().raisePeerRTCPPackets(packets, localCandidate, remoteAddress, this);
        }
    }

    /**
     * Updates receive statistics and hands the packet on only when an agent is set and the payload
     * type belongs to a known format; other packets are dropped without notice. After delivery it
     * may send a periodic RTCP report.
     */
    public void processRTPPacket(RTPPacket rtpPacket, ICECandidate localCandidate, TransportAddress remoteAddress) throws Exception {
        if (getAgent() != null)
        {
            // The index is computed before the format check, so packets that are then dropped
            // still advance the sequence tracking.
            long receivedPacketIndex = getReceivedPacketIndex(rtpPacket.getSequenceNumber());
            ICEMediaFormat mediaFormat = getMediaFormatFromPayloadType(rtpPacket.getPayloadType());

            if (mediaFormat != null)
            {
                synchronized (_receiveRTPLock)
                {
                    long utcTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());

                    // The first counted packet fixes the remote SSRC, the lowest index, and the
                    // RTP-to-wall-clock anchor. For a 90000 Hz format the rate is 0.009 RTP units
                    // per 100 ns tick.
                    if (_remoteSynchronizationSource == -1)
                    {
                        _remoteSynchronizationSource = rtpPacket.getSynchronizationSource();
                        _minReceivedPacketIndex = receivedPacketIndex;
                        _firstReceiveRTPTimestamp = rtpPacket.getTimestamp();
                        _firstReceiveTicks = utcTicks;
                        _receiveRTPCyclesPerTick = (double)mediaFormat.getClockRate() / 10000000;
                    }
                    _maxReceivedPacketIndex = MathAssistant.max(_maxReceivedPacketIndex, receivedPacketIndex);
                    _receivedPacketCount++;

                    long expectedTimestamp = (long)((utcTicks - _firstReceiveTicks) * _receiveRTPCyclesPerTick);
                    expectedTimestamp += _firstReceiveRTPTimestamp;

                    // Transit is the gap between the timestamp the anchor predicts for this
                    // arrival and the packet's own timestamp; only changes in it feed the jitter.
                    // A packet 10 ms later than its predecessor at 90000 Hz shifts transit by
                    // 100,000 × 0.009 = 900, raising a zero jitter to 56.25.
                    long transit = expectedTimestamp - rtpPacket.getTimestamp();
                    long d = transit - _lastReceiveTransit;
                    _lastReceiveTransit = transit;
                    if (d < 0) { d = -d; }
                    // running interarrival jitter estimate with a gain of 1/16
                    _receiveJitter += 0.0625 * (d - _receiveJitter);
                }

                // The agent sees the packet only after the statistics are updated, so a report
                // sent from its handler already counts it.
                getAgent().raisePeerRTPPacket(rtpPacket, localCandidate, remoteAddress, this, mediaFormat);

                sendReportIfNeeded();
            }
        }
    }

    /**
     * Any dead component is reported to the agent as a dead stream; without an agent nothing
     * happens.
     */
    void raiseDeadComponent() throws Exception {
        if (getAgent() != null)
        {
            getAgent().raiseDeadStream();
        }
    }

    private void raiseLocalCandidate(ICECandidate candidate) throws Exception {
        if (getAgent() != null)
        {
            getAgent().raiseLocalCandidate(candidate);
        }
    }

    private void raisePeerClose(String reason) throws Exception {
        if (getAgent() != null)
        {
            getAgent().raisePeerClose(reason);
        }
    }

    public void raisePeerRequest(STUNMessage request, ICECandidate localCandidate, TransportAddress remoteAddress) throws Exception, TLSFatalAlert {
        if (getAgent() != null)
        {
            getAgent().raisePeerRequest(request, localCandidate, remoteAddress, this);
        }
    }

    /**
     * Each raise helper copies the request args into a fresh event object with this stream
     * attached, and invokes the callback only when one is set.
     */
    private void raiseServerAllocateComplete(ICEServerAllocateArgs args) {
        if (args.getOnComplete() != null)
        {
            ICEServerAllocateCompleteArgs completeArgs = new ICEServerAllocateCompleteArgs();
            completeArgs.setServerAddress(args.getServerAddress());
            completeArgs.setServerAddressIndex(args.getServerAddressIndex());
            completeArgs.setHostCandidate(args.getHostCandidate());
            completeArgs.setUsername(args.getUsername());
            completeArgs.setRealm(args.getRealm());
            completeArgs.setPassword(args.getPassword());
            completeArgs.setDynamicProperties(args.getDynamicProperties());
            completeArgs.setMediaStream(this);
            args.getOnComplete().invoke(completeArgs);
        }
    }

    private void raiseServerAllocateFailure(ICEServerAllocateArgs args, Exception exception) {
        if (args.getOnFailure() != null)
        {
            ICEServerAllocateFailureArgs failureArgs = new ICEServerAllocateFailureArgs();
            failureArgs.setServerAddress(args.getServerAddress());
            failureArgs.setServerAddressIndex(args.getServerAddressIndex());
            failureArgs.setHostCandidate(args.getHostCandidate());
            failureArgs.setUsername(args.getUsername());
            failureArgs.setRealm(args.getRealm());
            failureArgs.setPassword(args.getPassword());
            failureArgs.setDynamicProperties(args.getDynamicProperties());
            failureArgs.setMediaStream(this);
            failureArgs.setException(exception);
            args.getOnFailure().invoke(failureArgs);
        }
    }

    private void raiseServerAllocateSuccess(ICEServerAllocateArgs args, ICEUdpServerReflexiveCandidate serverReflexiveCandidate, ICEUdpRelayedCandidate relayedCandidate) {
        if (args.getOnSuccess() != null)
        {
            ICEServerAllocateSuccessArgs successArgs = new ICEServerAllocateSuccessArgs();
            successArgs.setServerAddress(args.getServerAddress());
            successArgs.setServerAddressIndex(args.getServerAddressIndex());
            successArgs.setHostCandidate(args.getHostCandidate());
            successArgs.setUsername(args.getUsername());
            successArgs.setRealm(args.getRealm());
            successArgs.setPassword(args.getPassword());
            successArgs.setDynamicProperties(args.getDynamicProperties());
            successArgs.setMediaStream(this);
            successArgs.setServerReflexiveCandidate(serverReflexiveCandidate);
            successArgs.setRelayedCandidate(relayedCandidate);
            args.getOnSuccess().invoke(successArgs);
        }
    }

    private void raiseServerBindComplete(ICEServerBindArgs args) {
        if (args.getOnComplete() != null)
        {
            ICEServerBindCompleteArgs completeArgs = new ICEServerBindCompleteArgs();
            completeArgs.setServerAddress(args.getServerAddress());
            completeArgs.setServerAddressIndex(args.getServerAddressIndex());
            completeArgs.setHostCandidate(args.getHostCandidate());
            completeArgs.setDynamicProperties(args.getDynamicProperties());
            completeArgs.setMediaStream(this);
            args.getOnComplete().invoke(completeArgs);
        }
    }

    private void raiseServerBindFailure(ICEServerBindArgs args, Exception exception) {
        if (args.getOnFailure() != null)
        {
            ICEServerBindFailureArgs failureArgs = new ICEServerBindFailureArgs();
            failureArgs.setServerAddress(args.getServerAddress());
            failureArgs.setServerAddressIndex(args.getServerAddressIndex());
            failureArgs.setHostCandidate(args.getHostCandidate());
            failureArgs.setDynamicProperties(args.getDynamicProperties());
            failureArgs.setMediaStream(this);
            failureArgs.setException(exception);
            args.getOnFailure().invoke(failureArgs);
        }
    }

    private void raiseServerBindSuccess(ICEServerBindArgs args, ICEUdpServerReflexiveCandidate serverReflexiveCandidate) {
        if (args.getOnSuccess() != null)
        {
            ICEServerBindSuccessArgs successArgs = new ICEServerBindSuccessArgs();
            successArgs.setServerAddress(args.getServerAddress());
            successArgs.setServerAddressIndex(args.getServerAddressIndex());
            successArgs.setHostCandidate(args.getHostCandidate());
            successArgs.setDynamicProperties(args.getDynamicProperties());
            successArgs.setMediaStream(this);
            successArgs.setServerReflexiveCandidate(serverReflexiveCandidate);
            args.getOnSuccess().invoke(successArgs);
        }
    }

    /**
     * Sends a report followed by a goodbye carrying the RTCP component's SSRC and the reason, as
     * one compound. Any failure, such as a closed socket, is only logged, so close goes on to
     * close the components.
     */
    private void sendBye(String reason) throws Exception {
        try {
            ArrayList<RTCPPacket> rtcpPackets = new ArrayList<RTCPPacket>();
            rtcpPackets.add(getReport());

            RTCPByePacket bye = new RTCPByePacket(
                new long[] { getRtcpComponent().getSynchronizationSource() }
            );
            bye.setReasonForLeaving(reason);
            rtcpPackets.add(bye);

            sendRTCP(rtcpPackets.toArray(new RTCPPacket[0]));
        } catch (Exception ex) {
            Log.debug("Could not send RTCP goodbye.", ex);
        }
    }

    /**
     * Sends just the current report; like sendBye, it logs failures instead of throwing.
     */
    private void sendReport() throws Exception {
        try {
            ArrayList<RTCPPacket> rtcpPackets = new ArrayList<RTCPPacket>();
            RTCPReportPacket report = getReport();
            rtcpPackets.add(report);
            sendRTCP(rtcpPackets.toArray(new RTCPPacket[0]));
        } catch (Exception ex) {
            Log.debug("Could not send RTCP report.", ex);
        }
    }

    private Object _lastReportLock = new Object();
    private long _lastReportSent = -1;
    /**
     * The interval is 500000000 / 10 = 50,000,000 ticks of 100 ns, which is five seconds.
     */
    private int _reportIntervalInTicks = 500000000 / 10;
    /**
     * Called after each received and each sent RTP packet; the first call only starts the clock.
     * Later calls check the interval without the lock and again under it, so concurrent senders
     * and receivers send one report per interval. The report itself is sent outside the lock.
     */
    private void sendReportIfNeeded() throws Exception {
        long utcTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
        if (_lastReportSent == -1)
        {
            _lastReportSent = utcTicks;
        }
        else
        {
            if (utcTicks - _lastReportSent > _reportIntervalInTicks)
            {
                boolean sendReport = false;

                synchronized (_lastReportLock)
                {
                    if (utcTicks - _lastReportSent > _reportIntervalInTicks)
                    {
                        sendReport = true;
                        _lastReportSent = utcTicks;
                    }
                }

                if (sendReport)
                {
                    sendReport();
                }
            }
        }
    }

    /**
     * Sends an RTCP packet.
     *
     * @param packets The list of packets that will be sent in this compound packet.
     * @return The number of application octets sent.
     * @throws Exception If the socket is closed.
     */
    public int sendRTCP(RTCPPacket[] packets) throws Exception {
        // Stays -1 when there are no packets or when the RTCP component has no encryptor, in which
        // case nothing is sent.
        int sentPayloadSize = -1;

        if (ArrayExtensions.getLength(packets) > 0) {
            // A compound must begin with a report, so one is generated and put in front when the
            // caller's first packet is not a sender or receiver report.
            if (!(packets[0] instanceof RTCPSrPacket) && !(packets[0] instanceof RTCPRrPacket)) {
                ArrayList<RTCPPacket> packetsArrayList = new ArrayList<RTCPPacket>();
                packetsArrayList.add(getReport());
                for (RTCPPacket packet : packets) {
                    packetsArrayList.add(packet);
                }
                packets = packetsArrayList.toArray(new RTCPPacket[0]);
            }

            // Picture-loss indications are stamped with the RTCP component's SSRC as their sender.
            for (RTCPPacket packet : packets) {
                if (packet instanceof RTCPPliPacket) {
                    ((RTCPPliPacket)packet).setPacketSenderSynchronizationSource(getRtcpComponent().getSynchronizationSource());
                }
            }

            if (getRtcpComponent().getEncryptor() != null) {
                byte[] buffer = getRtcpComponent().getEncryptor().encryptRTCP(packets);

                // Encryption covers the whole compound, so sendRaw sends a single datagram.
                int sent = getRtcpComponent().sendRaw(buffer);

                // A -1 from sendRaw is treated as a closed socket and becomes an exception instead
                // of a return value.
                if (sent == -1) {
                    throw new Exception("Socket closed.");
                }
                sentPayloadSize = sent;
                if (sent > 0) {
                    // The header is subtracted once per packet in the compound, the SRTCP index
                    // and tag once for the whole. For example, two packets sent as 100 bytes
                    // under SRTCP give 100 - 2 * 8 - (4 + 10) = 70; under Null encryption they
                    // give 100 - 2 * 8 = 84.
                    for (int x = 0; x < ArrayExtensions.getLength(packets); x++) {
                        // remove the RTCP header overhead
                        sentPayloadSize -= 8;
                    }

                    EncryptionMode encryptionMode = getRtcpComponent().getEncryptor().getEncryptionMode();
                    if (!(encryptionMode == null ? encryptionMode == EncryptionMode.Null : encryptionMode.equals(EncryptionMode.Null))) {
                        // remove the SRTCP index overhead
                        sentPayloadSize -= 4;

                        // remove any overhead from the 80-bit authentication tag
                        sentPayloadSize -= 10;
                    }
                }
            }
        }

        return sentPayloadSize;
    }

    /**
     * Sends an RTP packet.
     *
     * @param packet The packet that will be sent.
     * @return The number of application octets sent.
     * @throws Exception If the socket is closed.
     */
    public int sendRTP(RTPPacket packet) throws Exception {
        // Sends only when the RTP component has an encryptor, returning -1 otherwise. A negative
        // sequence number and a zero SSRC are filled from the stream's own values, and timestamps
        // are anchored on the first packet. The packet is then encrypted and sent, and the method
        // returns the bytes sent minus overhead.
        int sentPayloadSize = -1;

        if (getRtpComponent().getEncryptor() != null) {
            if (packet.getSequenceNumber() < 0) {
                packet.setSequenceNumber(_sendSequenceNumber);
            }
            if (packet.getSynchronizationSource() == 0) {
                packet.setSynchronizationSource(getRtpComponent().getSynchronizationSource());
            }
            // The counter advances even when the caller supplied its own sequence number.
            _sendSequenceNumber++;
            if (_sendSequenceNumber == 65536) {
                _sendSequenceNumber = 0;
            }
            // The first packet's payload type must belong to a known format, since its clock rate
            // sets the send-side rate that getReport uses.
            if (_firstSendRTPTimestamp == -1) {
                ICEMediaFormat mediaFormat = getMediaFormatFromPayloadType(packet.getPayloadType());

                _firstSendRTPTimestamp = packet.getTimestamp();
                _firstSendTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
                _sendRTPCyclesPerTick = (double)mediaFormat.getClockRate() / 10000000.0;
            }

            int packetsSent = 1;
            // The octet count is the payload length before encryption, which is what sender
            // reports count.
            int octetsSent = ArrayExtensions.getLength(packet.getPayload());

            byte[] buffer = getRtpComponent().getEncryptor().encryptRTP(packet);

            int sent = getRtpComponent().sendRaw(buffer);

            if (sent == -1) {
                throw new Exception("Socket closed.");
            }
            sentPayloadSize = sent;
            // For example, 172 bytes sent under Default give 172 - 12 - 10 = 150, under Aes128Weak
            // 172 - 12 - 4 = 156, and under Null 160.
            if (sent > 0) {
                // remove any overhead from RTP header
                sentPayloadSize -= 12;

                // remove any overhead from HMAC-SHA1 authentication tag
                EncryptionMode rtpEncMode = getRtpComponent().getEncryptor().getEncryptionMode();
                if (rtpEncMode == EncryptionMode.Default || rtpEncMode == EncryptionMode.NullStrong) {
                    sentPayloadSize -= 10;

                } else if (rtpEncMode == EncryptionMode.Aes128Weak || rtpEncMode == EncryptionMode.NullWeak) {
                    sentPayloadSize -= 4;
                }
            }

            long packetCount = _sentPacketCount + packetsSent;
            long octetCount = _sentOctetCount + octetsSent;

            // Counts wrap at 2^32 to fit the 32-bit sender-report fields: 4294967295 plus one
            // packet becomes 0.
            if (packetCount >= 4294967296L) {
                packetCount -= 4294967296L;
            }
            if (octetCount >= 4294967296L) {
                octetCount -= 4294967296L;
            }

            _sentPacketCount = packetCount;
            _sentOctetCount = octetCount;

            sendReportIfNeeded();
        }

        return sentPayloadSize;
    }

    /**
     * Sets the agent associated with this media stream.
     *
     * @param value The agent.
     */
    void setAgent(ICEAgent value) {
        _agent = value;
    }

    /**
     * Sends one TURN allocate request for UDP relaying over the host candidate's broker. A realm
     * switches on long-term credentials and a nonce switches on authentication; only with both is
     * a message-integrity attribute keyed from username, realm and password added. The first
     * attempt carries no nonce, so a challenge handled in serverAllocateFailure supplies one for
     * the next try.
     */
    private void serverAllocate(ICEServerAllocateArgs args, int attempt, String nonce, String realm) throws Exception {
        STUNAllocateRequest allocateRequest = new STUNAllocateRequest();
        allocateRequest.setRequestedTransport(
            new STUNRequestedTransportAttribute(
                STUNRequestedTransportAttribute.getUdpProtocol()
            )
        );
        allocateRequest.setEvenPort(
            new STUNEvenPortAttribute(false)
        );
        allocateRequest.setUsername(
            new STUNUsernameAttribute(args.getUsername())
        );
        boolean longTerm = false;
        if (!fm.StringExtensions.isNullOrEmpty(realm)) {
            longTerm = true;
            allocateRequest.setRealm(
                new STUNRealmAttribute(realm)
            );
        }
        boolean authenticate = false;
        if (!fm.StringExtensions.isNullOrEmpty(nonce)) {
            authenticate = true;
            allocateRequest.setNonce(
                new STUNNonceAttribute(nonce)
            );
        }
        if (longTerm && authenticate) {
            allocateRequest.setMessageIntegrity(
                new STUNMessageIntegrityAttribute(
                    STUN.createLongTermKey(
                        args.getUsername(),
                        realm,
                        args.getPassword()
                    )
                )
            );
        }

        ICESendRequestArgs requestArgs = new ICESendRequestArgs(allocateRequest, args.getServerAddress());
        requestArgs.setAttempt(attempt);
        // The failure handler compares each attempt number against this limit before deciding to
        // retry or move to the next server.
        requestArgs.setMaxAttempts(7);
        final ICEMediaStream stream = this;
        requestArgs.setOnSuccess(
            new fm.SingleAction<ICESendRequestSuccessArgs>() {
                public void invoke(ICESendRequestSuccessArgs e) {
                    try {
                        stream.serverAllocateSuccess(e);
                    } catch (Exception ex) {
                        // failures while handling the response are ignored
                    }
                }
            }
        );
        requestArgs.setOnFailure(
            new fm.SingleAction<ICESendRequestFailureArgs>() {
                public void invoke(ICESendRequestFailureArgs e) {
                    try {
                        stream.serverAllocateFailure(e);
                    } catch (Exception ex) {
                        // failures while handling the error are ignored
                    }
                }
            }
        );

        requestArgs.setDynamicValue(_serverAllocateArgsKey, args);
        args.getHostCandidate().getMessageBroker().sendRequest(requestArgs);
    }
    private void serverAllocate(ICEServerAllocateArgs args) throws Exception {
        // Every fresh allocate starts at attempt 0 with no nonce and the args realm.
        serverAllocate(args, 0, null, args.getRealm());
    }

    /**
     * Ignored once the stream is completed. When the attempt limit is reached, or the error is not
     * a stale nonce, try-alternate, server error or unauthorized, the next server address is
     * tried; failure and then completion are raised only when none remains. Retryable errors
     * resend with the same args after 20 ms, with the attempt number raised by one.
     */
    private void serverAllocateFailure(ICESendRequestFailureArgs e) throws Exception {
        ICEServerAllocateArgs allocateArgs = (ICEServerAllocateArgs)e.getDynamicValue(_serverAllocateArgsKey);

        if (!getCompleted()) {
            if (e.getAttempt() >= e.getMaxAttempts()) {
                String error = fm.StringExtensions.format("TURN allocate request to {0} failed after several attempts. {1}", allocateArgs.getServerAddress().toString(), e.getException().getMessage());
                Log.error(error);

                if (!serverAllocateNext(allocateArgs)) {
                    raiseServerAllocateFailure(allocateArgs, new Exception(error, e.getException()));
                    raiseServerAllocateComplete(allocateArgs);
                }
            } else {
                String nonce = null;
                STUNNonceAttribute nonceAttribute = e.getRequest().getNonce();
                if (nonceAttribute != null) {
                    nonce = nonceAttribute.getValue();
                }
                String realm = null;
                STUNRealmAttribute realmAttribute = e.getRequest().getRealm();
                if (realmAttribute != null) {
                    realm = realmAttribute.getValue();
                }

                boolean staleNonce = e.getException() instanceof STUNStaleNonceException;
                boolean tryAlternate = e.getException() instanceof STUNTryAlternateException;
                boolean serverError = e.getException() instanceof STUNServerErrorException;
                boolean unauthorized = e.getException() instanceof STUNUnauthorizedException;

                // Nonce and realm start from the failed request, so a server error retries with
                // the same credentials. A stale nonce or unauthorized reply overrides them with
                // the values it carries, and try-alternate changes only the target address.
                if (staleNonce || tryAlternate || serverError || unauthorized) {
                    int attempts = e.getAttempt();

                    if (staleNonce) {
                        STUNStaleNonceException staleNonceException = (STUNStaleNonceException)e.getException();
                        if (staleNonceException.getNonce() != null) {
                            nonce = staleNonceException.getNonce().getValue();
                        }
                        if (staleNonceException.getRealm() != null) {
                            realm = staleNonceException.getRealm().getValue();
                        }

                    } else if (tryAlternate) {
                        STUNTryAlternateException tryAlternateException = (STUNTryAlternateException)e.getException();
                        allocateArgs.setServerAddress(
                            new TransportAddress(
                                tryAlternateException.getAlternateServer().getIPAddress(),
                                tryAlternateException.getAlternateServer().getPort()
                            )
                        );

                    } else if (unauthorized) {
                        STUNUnauthorizedException unauthorizedException = (STUNUnauthorizedException)e.getException();

                        if (unauthorizedException.getNonce() != null) {
                            nonce = unauthorizedException.getNonce().getValue();
                        }

                        if (unauthorizedException.getRealm() != null) {
                            realm = unauthorizedException.getRealm().getValue();
                        }
                    }

                    attempts++;
                    // ManagedThread.sleep blocks the thread running this handler for 20 ms before
                    // the resend.
                    ManagedThread.sleep(20);
                    serverAllocate(allocateArgs, attempts, nonce, realm);

                } else {
                    boolean allocateMismatch = e.getException() instanceof STUNAllocationMismatchException;
                    if (allocateMismatch) {
                        if (Log.getIsWarnEnabled()) {
                            Log.warnFormat("Allocation mismatch originating from {0} for {1} stream. {2}", new String[] { allocateArgs.getHostCandidate().toString(), getSdpMediaType(), e.getException().getMessage() });
                        }
                    }

                    String error = fm.StringExtensions.format("TURN allocate request to {0} failed: {1}", allocateArgs.getServerAddress().toString(), e.getException().getMessage());
                    Log.error(error);

                    if (!serverAllocateNext(allocateArgs)) {
                        raiseServerAllocateFailure(allocateArgs, new Exception(error, e.getException()));
                        raiseServerAllocateComplete(allocateArgs);
                    }
                }
            }
        }
    }

    /**
     * Advances to the next server address and starts a fresh allocate there. Credentials come from
     * the matching index of each TURN array when present, and the previous value is kept
     * otherwise: with two servers and one username, both use that username. Returns false when no
     * address is left.
     */
    private boolean serverAllocateNext(ICEServerAllocateArgs args) throws Exception {
        int nextAddressIndex = args.getServerAddressIndex() + 1;
        if (nextAddressIndex >= ArrayExtensions.getLength(getServerAddresses())) {
            return false;
        } else {
            if (nextAddressIndex < ArrayExtensions.getLength(_turnUsernames)) {
                args.setUsername(_turnUsernames[nextAddressIndex]);
            }
            if (nextAddressIndex < ArrayExtensions.getLength(_turnPasswords)) {
                args.setPassword(_turnPasswords[nextAddressIndex]);
            }
            if (nextAddressIndex < ArrayExtensions.getLength(_turnRealms)) {
                args.setRealm(_turnRealms[nextAddressIndex]);
            }
            args.setServerAddress(getServerAddresses()[nextAddressIndex]);
            args.setServerAddressIndex(nextAddressIndex);
            serverAllocate(args);
        }

        return true;
    }

    /**
     * A response must come from the address the request was sent to; otherwise it counts as a
     * failure and the next server is tried. On a match, the mapped address becomes the
     * server-reflexive candidate and the relayed address the relayed candidate. The relayed
     * candidate is created with the lifetime, credentials, realm and nonce of this exchange.
     */
    private void serverAllocateSuccess(ICESendRequestSuccessArgs e) throws Exception {
        if (e.getDiscardedPacketCount() > 0) {
            if (Log.getIsWarnEnabled()) {
                Log.warnFormat("{0} packets discarded while allocating for {1} stream.", new String[] { IntegerExtensions.toString(e.getDiscardedPacketCount()), getSdpMediaType() });
            }
        }

        ICEServerAllocateArgs allocateArgs = (ICEServerAllocateArgs)e.getDynamicValue(_serverAllocateArgsKey);

        if (!e.getRemoteAddress().equals(allocateArgs.getServerAddress())) {
            String error = fm.StringExtensions.format("TURN allocate response source {0} does not match targeted endpoint {1}.", e.getRemoteAddress().toString(), allocateArgs.getServerAddress().toString());
            Log.error(error);

            if (!serverAllocateNext(allocateArgs)) {
                raiseServerAllocateFailure(allocateArgs, new Exception(error));
                raiseServerAllocateComplete(allocateArgs);
            }
        } else {
            STUNNonceAttribute nonceAttribute = e.getRequest().getNonce();
            STUNRealmAttribute realmAttribute = e.getRequest().getRealm();

            STUNLifetimeAttribute lifetimeAttribute = e.getResponse().getLifetime();

            ICEUdpHostCandidate localCandidate = allocateArgs.getHostCandidate();

            STUNXorMappedAddressAttribute xorMappedAddressAttribute = e.getResponse().getXorMappedAddress();
            STUNXorRelayedAddressAttribute xorRelayedAddressAttribute = e.getResponse().getXorRelayedAddress();

            // a wildcard relayed address means the relay is reachable at the server's address
            if (TransportAddress.isAny(xorRelayedAddressAttribute.getIPAddress())) {
                xorRelayedAddressAttribute.setIPAddress(allocateArgs.getServerAddress().getIPAddress());
            }

            ICEUdpServerReflexiveCandidate serverReflexiveCandidate = new ICEUdpServerReflexiveCandidate(
                xorMappedAddressAttribute.getIPAddress(),
                xorMappedAddressAttribute.getPort(),
                localCandidate.getComponent(),
                localCandidate,
                allocateArgs.getServerAddress()
            );
            ICEUdpRelayedCandidate relayedCandidate = new ICEUdpRelayedCandidate(
                xorRelayedAddressAttribute.getIPAddress(),
                xorRelayedAddressAttribute.getPort(),
                localCandidate.getComponent(),
                localCandidate,
                new TransportAddress(
                    xorMappedAddressAttribute.getIPAddress(),
                    xorMappedAddressAttribute.getPort()
                ),
                allocateArgs.getServerAddress(),
                lifetimeAttribute.getLifetime(),
                allocateArgs.getUsername(),
                realmAttribute == null ? allocateArgs.getRealm() : realmAttribute.getValue(),
                allocateArgs.getPassword(),
                nonceAttribute == null ? fm.StringExtensions.empty : nonceAttribute.getValue()
            );

            raiseServerAllocateSuccess(allocateArgs, serverReflexiveCandidate, relayedCandidate);
            raiseServerAllocateComplete(allocateArgs);
        }
    }
    /**
     * Sends one STUN binding request over the host candidate's broker, adding a nonce only when
     * one is given. It uses the same seven-attempt limit and the same round trip of args inside
     * the request as serverAllocate.
     */
    private void serverBind(ICEServerBindArgs args, int attempt, String nonce) throws Exception {
        STUNBindingRequest bindingRequest = new STUNBindingRequest();

        if (!fm.StringExtensions.isNullOrEmpty(nonce)) {
            bindingRequest.setNonce(new STUNNonceAttribute(nonce));
        }

        ICESendRequestArgs requestArgs = new ICESendRequestArgs(bindingRequest, args.getServerAddress());
        requestArgs.setAttempt(attempt);
        requestArgs.setMaxAttempts(7);

        final ICEMediaStream stream = this;
        requestArgs.setOnSuccess(
            new fm.SingleAction<ICESendRequestSuccessArgs>() {
                public void invoke(ICESendRequestSuccessArgs e) {
                    try {
                        stream.serverBindSuccess(e);
                    } catch (Exception ex) {
                        // failures while handling the response are ignored
                    }
                }
            }
        );
        requestArgs.setOnFailure(
            new fm.SingleAction<ICESendRequestFailureArgs>() {
                public void invoke(ICESendRequestFailureArgs e) {
                    try {
                        stream.serverBindFailure(e);
                    } catch (Exception ex) {
                        // failures while handling the error are ignored
                    }
                }
            }
        );

        requestArgs.setDynamicValue(_serverBindArgsKey, args);
        args.getHostCandidate().getMessageBroker().sendRequest(requestArgs);
    }
    private void serverBind(ICEServerBindArgs args) throws Exception {
        // A fresh bind starts at attempt 0 with no nonce.
        serverBind(args, 0, null);
    }

    /**
     * Works like serverAllocateFailure but without credentials. Stale nonce, try-alternate and
     * server error are retried after 20 ms; every other error, and exhausted attempts, move on to
     * the next server. Failure and then completion are raised when the list is used up.
     */
    private void serverBindFailure(ICESendRequestFailureArgs e) throws Exception {
        ICEServerBindArgs bindArgs = (ICEServerBindArgs)e.getDynamicValue(_serverBindArgsKey);

        if (!getCompleted()) {
            if (e.getAttempt() >= e.getMaxAttempts()) {
                String error = fm.StringExtensions.format("STUN bind request to {0} failed after several attempts. {1}", bindArgs.getServerAddress().toString(), e.getException().getMessage());
                Log.error(error);

                if (!serverBindNext(bindArgs)) {
                    raiseServerBindFailure(bindArgs, new Exception(error, e.getException()));
                    raiseServerBindComplete(bindArgs);
                }
            } else {
                String nonce = null;
                STUNNonceAttribute nonceAttribute = e.getRequest().getNonce();
                if (nonceAttribute != null) {
                    nonce = nonceAttribute.getValue();
                }

                boolean staleNonce = e.getException() instanceof STUNStaleNonceException;
                boolean tryAlternate = e.getException() instanceof STUNTryAlternateException;
                boolean serverError = e.getException() instanceof STUNServerErrorException;

                if (staleNonce || tryAlternate || serverError) {
                    int attempts = e.getAttempt();

                    if (staleNonce) {
                        STUNStaleNonceException staleNonceException = (STUNStaleNonceException)e.getException();
                        nonce = staleNonceException.getNonce().getValue();

                    } else if (tryAlternate) {
                        STUNTryAlternateException tryAlternateException = (STUNTryAlternateException)e.getException();
                        bindArgs.setServerAddress(
                            new TransportAddress(
                                tryAlternateException.getAlternateServer().getIPAddress(),
                                tryAlternateException.getAlternateServer().getPort()
                            )
                        );

                    } else {
                        attempts++;
                    }

                    ManagedThread.sleep(20);
                    serverBind(bindArgs, attempts, nonce);

                } else {
                    String error = fm.StringExtensions.format("STUN bind request to {0} failed: {1}", bindArgs.getServerAddress().toString(), e.getException().getMessage());
                    Log.error(error);

                    if (!serverBindNext(bindArgs)) {
                        raiseServerBindFailure(bindArgs, new Exception(error, e.getException()));
                        raiseServerBindComplete(bindArgs);
                    }
                }
            }
        }
    }

    /**
     * Moves the same args to the next server index and starts a fresh bind there; returns false
     * past the end of the list.
     */
    private boolean serverBindNext(ICEServerBindArgs args) throws Exception {
        int nextAddressIndex = args.getServerAddressIndex() + 1;
        if (nextAddressIndex >= ArrayExtensions.getLength(getServerAddresses())) {
            return false;
        } else {
            args.setServerAddress(getServerAddresses()[nextAddressIndex]);
            args.setServerAddressIndex(nextAddressIndex);
            serverBind(args);
        }
        return true;
    }

    /**
     * A response from an address other than the one targeted counts as a failure and moves on to
     * the next server.
     */
    private void serverBindSuccess(ICESendRequestSuccessArgs e) throws Exception {
        if (e.getDiscardedPacketCount() > 0) {
            if (Log.getIsWarnEnabled()) {
                Log.warnFormat("{0} packets discarded while binding for {1} stream.", new String[] { IntegerExtensions.toString(e.getDiscardedPacketCount()), getSdpMediaType() });
            }
        }

        ICEServerBindArgs bindArgs = (ICEServerBindArgs)e.getDynamicValue(_serverBindArgsKey);

        if (!e.getRemoteAddress().equals(bindArgs.getServerAddress())) {
            String error = fm.StringExtensions.format("STUN bind response source {0} does not match targeted endpoint {1}.", e.getRemoteAddress().toString(), bindArgs.getServerAddress().toString());
            Log.error(error);

            if (!serverBindNext(bindArgs)) {
                raiseServerBindFailure(bindArgs, new Exception(error));
                raiseServerBindComplete(bindArgs);
            }
        } else {
            String address = null;
            int port = 0;

            ICEUdpHostCandidate localCandidate = bindArgs.getHostCandidate();

            // Prefers the XOR-mapped address and falls back to the plain mapped address; with
            // neither, the candidate is built with a null address and port 0.
            STUNXorMappedAddressAttribute xorMappedAddressAttribute = e.getResponse().getXorMappedAddress();
            if (xorMappedAddressAttribute != null) {
                address = xorMappedAddressAttribute.getIPAddress();
                port = xorMappedAddressAttribute.getPort();
            } else {
                STUNMappedAddressAttribute mappedAddressAttribute = e.getResponse().getMappedAddress();
                if (mappedAddressAttribute != null) {
                    address = mappedAddressAttribute.getIPAddress();
                    port = mappedAddressAttribute.getPort();
                }
            }

            ICEUdpServerReflexiveCandidate serverReflexiveCandidate = new ICEUdpServerReflexiveCandidate(
                address,
                port,
                localCandidate.getComponent(),
                localCandidate,
                bindArgs.getServerAddress()
            );

            raiseServerBindSuccess(bindArgs, serverReflexiveCandidate);
            raiseServerBindComplete(bindArgs);
        }
    }

    void setCname(String value) {
        _cname = value;
    }

    /**
     * Marks this media stream as completed.
     */
    public void setCompleted() {
        // Components are marked first and the flag last; from then on the bind and allocate
        // failure handlers do nothing.
        for (ICEComponent component : getComponents()) {
            component.setCompleted();
        }
        __completed = true;
    }

    private void setComponents(ICEComponent[] value) {
        _components = value;
    }

    private void setCryptoAttributes(ArrayList<SDPCryptoAttribute> value) {
        __cryptoAttributes = value;
    }

    private void setDirection(Direction value) {
        _direction = value;
    }

    /**
     * Sets whether this media stream is disabled.
     * @param value Whether to disable this media stream.
     */
    public void setDisabled(boolean value) {
        _disabled = value;
    }

    void setDtlsCertificate(Certificate value) {
        _dtlsCertificate = value;
    }

    /**
     * Used for streams parsed from SDP: the parsed fingerprint goes into the local fingerprint
     * fields, so getFingerprintAttribute and toSDPMediaDescription return it.
     */
    private void setFingerprintAttribute(SDPFingerprintAttribute value) {
        if (value == null)
        {
            __offerDtls = false;
        }
        else
        {
            __dtlsLocalFingerprint = value.getFingerprint();
            __dtlsLocalFingerprintAlgorithm = value.getHashFunction();
        }
    }

    private void setIndex(int value) {
        _index = value;
    }

    void setPassword(String value) {
        _password = value;
    }

    void setPeerPassword(String value) {
        _peerPassword = value;
    }

    void setPeerUsername(String value) {
        _peerUsername = value;
    }

    /**
     * A null attribute turns DTLS use off; otherwise the remote fingerprint and its hash name are
     * stored and the useDtls flag is left unchanged.
     */
    public void setRemoteFingerprintAttribute(SDPFingerprintAttribute fingerprintAttribute) {
        if (fingerprintAttribute == null)
        {
            __useDtls = false;
        }
        else
        {
            __dtlsRemoteFingerprint = fingerprintAttribute.getFingerprint();
            __dtlsRemoteFingerprintAlgorithm = fingerprintAttribute.getHashFunction();
        }
    }

    private void setRtpMode(RtpMode value) {
        _rtpMode = value;
    }

    private void setSdpMediaType(String value) {
        _sdpMediaType = value;
    }

    private void setServerAddresses(TransportAddress[] value) {
        _serverAddresses = value;
    }

    void setUsername(String value) {
        _username = value;
    }

    /**
     * Returns an SDP media description for this stream.
     *
     * @return An SDP media description for this stream.
     * @throws Exception For example, if this ICE stream does not have the appropriate information to create a media description.
     */
    public SDPMediaDescription toSDPMediaDescription() throws Exception {
        return toSDPMediaDescription(this);
    }

    /**
     * Converts a media stream to an SDP media description.
     *
     * @param mediaStream The media stream.
     * @return The SDP media description.
     * @throws Exception If the media description cannot be created.
     */
    public static SDPMediaDescription toSDPMediaDescription(ICEMediaStream mediaStream) throws Exception {
        // Builds the media section: the payload type list, a port of 0 when disabled and 1
        // otherwise, wildcard connection and RTCP addresses, ICE credentials, direction and
        // rtcp-mux. It then adds either the fingerprint with setup or the crypto lines, followed
        // by one rtpmap per format. Candidates are not added here.
        int[] rtpPayloadTypeNumbers = new int[ArrayExtensions.getLength(mediaStream.getMediaFormats())];
        for (int x=0; x<ArrayExtensions.getLength(mediaStream.getMediaFormats()); x++) {
            rtpPayloadTypeNumbers[x] = mediaStream.getMediaFormats()[x].getRtpPayloadType();
        }

        // Counts as encrypted when there is a local fingerprint or any crypto attribute; the media
        // protocol string depends on this.
        boolean encrypted = mediaStream.getFingerprintAttribute() != null || ArrayExtensions.getLength(mediaStream.getCryptoAttributes()) > 0;

        String mediaProtocol = SDPRtpAvpMedia.fromRtpMode(mediaStream.getRtpMode(), encrypted);
        SDPRtpAvpMedia media = new SDPRtpAvpMedia(
            mediaStream.getSdpMediaType(),
            mediaStream.getDisabled() ? 0 : 1,
            mediaProtocol,
            rtpPayloadTypeNumbers
        );
        SDPMediaDescription mediaDescription = new SDPMediaDescription(media);
        // The real addresses travel in candidates, so the connection and RTCP lines carry only the
        // wildcard address.
        mediaDescription.setConnectionData(new SDPConnectionData("0.0.0.0"));

        mediaDescription.addMediaAttribute(new SDPRtcpAttribute(
            1,
            "0.0.0.0"
        ));

        mediaDescription.addMediaAttribute(new SDPIceUfragAttribute(
            mediaStream.getUsername()
        ));
        mediaDescription.addMediaAttribute(new SDPIcePasswordAttribute(
            mediaStream.getPassword()
        ));

        Direction direction = mediaStream.getDirection();
        // A null direction adds no direction attribute.
        if (direction == null ? direction == Direction.SendReceive : direction.equals(Direction.SendReceive)) {
            mediaDescription.addMediaAttribute(new SDPSendReceiveAttribute());
        } else if (direction == null ? direction == Direction.SendOnly : direction.equals(Direction.SendOnly)) {
            mediaDescription.addMediaAttribute(new SDPSendOnlyAttribute());
        } else if (direction == null ? direction == Direction.ReceiveOnly : direction.equals(Direction.ReceiveOnly)) {
            mediaDescription.addMediaAttribute(new SDPReceiveOnlyAttribute());
        } else if (direction == null ? direction == Direction.Inactive : direction.equals(Direction.Inactive)) {
            mediaDescription.addMediaAttribute(new SDPInactiveAttribute());
        }

        if (mediaStream.getMultiplexRtpRtcp()) {
            mediaDescription.addMediaAttribute(new SDPRtcpMuxAttribute());
        }

        SDPFingerprintAttribute localFingerprintAttribute = mediaStream.getFingerprintAttribute();
        if (localFingerprintAttribute != null) {
            mediaDescription.addMediaAttribute(localFingerprintAttribute);

            // Default becomes actpass for the controlling agent and active otherwise, which reads
            // the agent, so the agent must be set here.
            EncryptionRole role = mediaStream.__encryptionRole;
            if (role == null ? role == EncryptionRole.Default : role.equals(EncryptionRole.Default)) {
                if (mediaStream.getAgent().getRole() == null ? mediaStream.getAgent().getRole() == ICEAgentRole.Controlling : mediaStream.getAgent().getRole().equals(ICEAgentRole.Controlling)) {
                    mediaDescription.addMediaAttribute(new SDPSetupAttribute(SDPSetup.getActPass()));
                } else {
                    mediaDescription.addMediaAttribute(new SDPSetupAttribute(SDPSetup.getActive()));
                }

            } else if (role == null ? role == EncryptionRole.Active : role.equals(EncryptionRole.Active)) {
                mediaDescription.addMediaAttribute(new SDPSetupAttribute(SDPSetup.getActive()));

            } else if (role == null ? role == EncryptionRole.Passive : role.equals(EncryptionRole.Passive)) {
                mediaDescription.addMediaAttribute(new SDPSetupAttribute(SDPSetup.getPassive()));
            }
        }

        // Crypto lines are left out whenever a fingerprint is present, so this method does not
        // offer DTLS and SDES together.
        if (localFingerprintAttribute == null) {
            for (SDPCryptoAttribute cryptoAttribute : mediaStream.getCryptoAttributes()) {
                mediaDescription.addMediaAttribute(cryptoAttribute);
            }
        }

        for (ICEMediaFormat mediaFormat : mediaStream.getMediaFormats()) {
            mediaDescription.addMediaAttribute(
                new SDPRtpMapAttribute(
                    mediaFormat.getRtpPayloadType(),
                    mediaFormat.getEncodingName(),
                    mediaFormat.getClockRate(),
                    mediaFormat.getEncodingParameters()
                )
            );
        }

        return mediaDescription;
    }

    /**
     * Returns a list of SDP media descriptions representing the specified media streams.
     *
     * @param mediaStreams The media streams to convert.
     * @return A list of SDP media descriptions.
     * @throws Exception If a media description cannot be created.
     */
    public static SDPMediaDescription[] toSDPMediaDescriptions(ICEMediaStream[] mediaStreams) throws Exception {
        // Keeps the input order, so the descriptions come out in the same order as the streams.
        ArrayList<SDPMediaDescription> mediaDescriptions = new ArrayList<SDPMediaDescription>();
        for (ICEMediaStream mediaStream : mediaStreams) {
            mediaDescriptions.add(toSDPMediaDescription(mediaStream));
        }
        return mediaDescriptions.toArray(new SDPMediaDescription[0]);
    }

    /**
     * Returns a string that represents the current object.
     *
     * @return A string that represents the current object.
     */
    @Override
    public String toString() {
        // Returns just the SDP media type, such as audio or video.
        return getSdpMediaType();
    }
}
