/*
 * Carries ICE connectivity traffic over one TCP connection, using the plain socket when one is
 * given and the virtual socket otherwise, and reports everything it receives to its host
 * candidate. startListening begins a receive loop: listen issues one asynchronous receive, and
 * each completed receive re-arms it through doListen until the socket closes. Received bytes go
 * through postProcess, which unwraps TURN Data indications; STUN responses are matched to outgoing
 * requests in a pending-transaction map, unsolicited binding requests go to the candidate, and
 * non-STUN bytes are split into DTLS and plain data. Outgoing requests, responses and data pass
 * through preProcess, which wraps them in a TURN Send indication when a relay is given, and their
 * outcomes are reported through the success, failure and complete callbacks carried in each args
 * object.
 */
package fm.icelink;

class ICETcpMessageBroker extends ICEMessageBroker
{
    /**
     * Always the same object as this; the anonymous callback classes call back into the broker
     * through it.
     */
    private ICETcpMessageBroker _this;

    private fm.TcpSocket _socket;
    public fm.TcpSocket getSocket()
    {
        return _socket;
    }
    private void setSocket(fm.TcpSocket value) { _socket = value; }

    private fm.icelink.VirtualTcpSocket _virtualSocket;
    public fm.icelink.VirtualTcpSocket getVirtualSocket()
    {
        return _virtualSocket;
    }
    private void setVirtualSocket(fm.icelink.VirtualTcpSocket value) { _virtualSocket = value; }

    /**
     * Outgoing requests waiting for a reply, keyed by the Base64 form of the STUN transaction ID.
     * sendRequest adds entries and cleanup removes them; every access holds _transactionsLock.
     */
    private java.util.HashMap<String, fm.icelink.ICESendRequestArgs> _pendingTransactions;
    private Object _transactionsLock;

    /**
     * Set once by startListening under _listeningLock so repeated calls start only one receive
     * loop; no shown code clears it.
     */
    private boolean _listening;
    private Object _listeningLock;
    /**
     * Built on the first call to listen and reused for every later receive, so the three callbacks
     * are attached only once.
     */
    private fm.TcpReceiveArgs _listenArgs;

    private fm.icelink.ICETcpHostCandidate _hostCandidate;

    /**
     * Whichever socket is present decides the result; if both are set, either one being closed
     * counts as closed. The constructor rejects the case where both are null.
     */
    public boolean getIsClosed()
    {
        return (getSocket() != null && getSocket().getIsClosed()) || (getVirtualSocket() != null && getVirtualSocket().getIsClosed());
    }

    public ICETcpMessageBroker(fm.TcpSocket socket, fm.icelink.VirtualTcpSocket virtualSocket, fm.icelink.ICETcpHostCandidate hostCandidate) throws java.lang.Exception, fm.icelink.TLSFatalAlert
    {
        _pendingTransactions = new java.util.HashMap<String, fm.icelink.ICESendRequestArgs>();
        _transactionsLock = new Object();
        _listening = false;
        _listeningLock = new Object();
        _listenArgs = null;

        _this = this;

        // At least one socket is required. When both are given, every read and write uses the
        // plain socket, and the virtual socket only affects getIsClosed.
        if (socket == null &&
            virtualSocket == null)
        {
            throw new java.lang.Exception("socket cannot be null.");
        }
        if (hostCandidate == null)
        {
            throw new java.lang.Exception("hostCandidate cannot be null.");
        }
        setSocket(socket);
        setVirtualSocket(virtualSocket);
        _hostCandidate = hostCandidate;

        // Each receive callback swallows exceptions so that a failure while handling one message
        // never escapes into the socket's callback thread.
        _listenReceiveSuccessEvent = new fm.SingleAction<fm.TcpReceiveSuccessArgs>() { public void invoke(fm.TcpReceiveSuccessArgs e) { try { _this.listenReceiveSuccess(e); } catch(java.lang.Exception err) {/*fail silently.*/} } };

        _listenReceiveFailureEvent = new fm.SingleAction<fm.TcpReceiveFailureArgs>() { public void invoke(fm.TcpReceiveFailureArgs e) { try { _this.listenReceiveFailure(e); } catch(java.lang.Exception err) {/*fail silently.*/} } };

        _listenReceiveCompleteEvent = new fm.SingleAction<fm.TcpReceiveCompleteArgs>() { public void invoke(fm.TcpReceiveCompleteArgs e) { try { _this.listenReceiveComplete(e); } catch(java.lang.Exception err) {/*fail silently.*/} } };
    }

    /**
     * Called on both the success and the failure path, so each transaction leaves the map once it
     * is resolved. A key that is already gone makes this a no-op.
     */
    private void cleanup(fm.icelink.STUNMessage request)
    {
        String key = fm.Convert.toBase64String(request.getTransactionId());

        synchronized (_transactionsLock)
        {
            if (_pendingTransactions.containsKey(key))
            {
                fm.HashMapExtensions.remove(_pendingTransactions, key);
            }
        }
    }

    /**
     * The closed check is what ends the receive loop: once the socket is closed, a completed
     * receive no longer re-arms it.
     */
    private void doListen() throws java.lang.Exception
    {
        if (!getIsClosed())
        {
            listen();
        }
    }

    /**
     * The flag is checked and set inside the lock so that two callers racing here start only one
     * loop. The first receive is issued after the lock is released.
     */
    public void startListening() throws java.lang.Exception
    {
        synchronized (_listeningLock)
        {
            if (_listening)
            {
                return;
            }
            _listening = true;
        }

        doListen();
    }

    /**
     * Any exception while starting a receive closes the socket; getIsClosed then turns true, so
     * doListen stops re-arming and later sends report "Socket closed."
     */
    private void listen() throws java.lang.Exception
    {
        try
        {
            if (_listenArgs == null)
            {
                fm.TcpReceiveArgs args = new fm.TcpReceiveArgs(null);
                args.setOnSuccess(_listenReceiveSuccessEvent);
                args.setOnFailure(_listenReceiveFailureEvent);
                args.setOnComplete(_listenReceiveCompleteEvent);
                _listenArgs = args;
            }

            if (getSocket() != null)
            {
                getSocket().receiveAsync(_listenArgs);
            }
            else
            {
                getVirtualSocket().receiveAsync(_listenArgs);
            }
        }
        catch (java.lang.Exception exception)
        {
            if (fm.Log.getIsDebugEnabled())
            {
                fm.Log.debug(fm.StringExtensions.format("Could not receive on socket. {0}", exception.getMessage()));
            }

            if (getSocket() != null)
            {
                getSocket().close();
            }
            else
            {
                getVirtualSocket().close();
            }
        }
    }

    private fm.SingleAction<fm.TcpReceiveSuccessArgs> _listenReceiveSuccessEvent;
    private void listenReceiveSuccess(fm.TcpReceiveSuccessArgs e) throws java.lang.Exception, fm.icelink.TLSFatalAlert
    {
        byte[] buffer = e.getBuffer();
        fm.icelink.TransportAddress address = new fm.icelink.TransportAddress(getSocket() != null ? getSocket().getRemoteIPAddress() : getVirtualSocket().getRemoteIPAddress(), getSocket() != null ? getSocket().getRemotePort() : getVirtualSocket().getRemotePort());
        boolean relayed = false;

        // Java has no out parameters, so each one-element array or holder receives a value that
        // postProcess writes back.
        byte[][] newBufferOut = new byte[][] { buffer };
        fm.icelink.TransportAddress[] newAddressOut = new fm.icelink.TransportAddress[] { address };
        fm.BooleanHolder relayedOut = new fm.BooleanHolder(relayed);
        fm.icelink.STUNMessage request = postProcess(buffer, address, newBufferOut, newAddressOut, relayedOut);
        buffer = newBufferOut[0];
        address = newAddressOut[0];
        relayed = relayedOut.getValue();

        // A null result means the bytes, or the relayed payload inside them, did not parse as
        // STUN, so they are application traffic.
        if (request == null)
        {
            // DTLS records start with a content type between 20 and 63.
            if (fm.ArrayExtensions.getLength(buffer) > 0 && buffer[0] >= (byte)0x14 && buffer[0] <= (byte)0x3f)
            {
                raiseOnDtls(buffer, address, relayed);
            }
            else
            {
                raiseOnData(buffer, address, relayed);
            }
        }
        else
        {
            // Uses the same Base64 key as sendRequest. The lock covers only the lookup, so the
            // handlers below run without holding it.
            String key = fm.Convert.toBase64String(request.getTransactionId());

            fm.icelink.ICESendRequestArgs args = null;
            synchronized (_transactionsLock)
            {
                fm.Holder<fm.icelink.ICESendRequestArgs> argsHolder = new fm.Holder<fm.icelink.ICESendRequestArgs>(args);
                fm.HashMapExtensions.tryGetValue(_pendingTransactions, key, argsHolder);
                args = argsHolder.getValue();
            }

            // No pending entry: binding requests go to the candidate, and any other STUN message
            // with an unknown transaction ID is dropped.
            if (args == null)
            {
                if (request instanceof fm.icelink.STUNBindingRequest)
                {
                    raiseOnRequest(request, address, relayed);
                }
            }
            else
            {
                // Success validates the response first and may report a failure instead; complete
                // is raised in either case.
                raiseSendRequestSuccess(args, request, address);
                raiseSendRequestComplete(args);
            }
        }
    }

    private fm.SingleAction<fm.TcpReceiveFailureArgs> _listenReceiveFailureEvent;
    private void listenReceiveFailure(fm.TcpReceiveFailureArgs e)
    {
    }

    private fm.SingleAction<fm.TcpReceiveCompleteArgs> _listenReceiveCompleteEvent;
    /**
     * Each receive is re-armed only after the previous one completes, so at most one receive is
     * outstanding at a time.
     */
    private void listenReceiveComplete(fm.TcpReceiveCompleteArgs e) throws java.lang.Exception
    {
        doListen();
    }

    /**
     * Returns the parsed STUN message, or null, and writes the buffer, address and relayed flag
     * that the caller should use from then on.
     */
    private fm.icelink.STUNMessage postProcess(byte[] buffer, fm.icelink.TransportAddress address, byte[][] newBufferOut, fm.icelink.TransportAddress[] newAddressOut, fm.BooleanHolder relayedOut)
    {
        byte[] newBuffer;
        fm.icelink.TransportAddress newAddress;
        boolean relayed;

        fm.icelink.STUNMessage message = null;

        try
        {
            // If this parse throws, the catch leaves the original bytes and address in place and
            // the method returns null.
            message = fm.icelink.STUNMessage.parseBytes(buffer);

            // Only a Data indication is unwrapped; any other message, or a null parse result,
            // falls through and is returned with the original bytes.
            if (message instanceof fm.icelink.STUNDataIndication)
            {
                fm.icelink.STUNDataIndication dataIndication = (fm.icelink.STUNDataIndication)message;

                fm.icelink.STUNDataAttribute data = dataIndication.getData();
                fm.icelink.STUNXorPeerAddressAttribute xorPeerAddress = dataIndication.getXorPeerAddress();

                newBuffer = data.getData();
                newAddress = new fm.icelink.TransportAddress(xorPeerAddress.getIPAddress(), xorPeerAddress.getPort());
                relayed = true;

                newBufferOut[0] = newBuffer;
                newAddressOut[0] = newAddress;
                relayedOut.setValue(relayed);

                // The payload is parsed again so that a STUN request tunnelled through the relay
                // is matched like a direct one. A non-STUN payload gives the DTLS or data path its
                // bytes with relayed set to true.
                return fm.icelink.STUNMessage.parseBytes(newBuffer);
            }
        }
        catch (java.lang.Exception exception)
        {
            // fail silently, we'll handle the raw bytes elsewhere.
        }

        // Fallback path: the inputs are passed through unchanged with relayed false.
        newBuffer = buffer;
        newAddress = address;
        relayed = false;

        newBufferOut[0] = newBuffer;
        newAddressOut[0] = newAddress;
        relayedOut.setValue(relayed);

        return message;
    }

    /**
     * With a relay, the real destination goes into the XOR-PEER-ADDRESS attribute, which is
     * encoded using the indication's own transaction ID, and the packet is addressed to the relay.
     * Without a relay, buffer and address are unchanged.
     */
    private void preProcess(byte[] buffer, fm.icelink.TransportAddress address, fm.icelink.TransportAddress relay, byte[][] newBufferOut, fm.icelink.TransportAddress[] newAddressOut) throws java.lang.Exception
    {
        byte[] newBuffer;
        fm.icelink.TransportAddress newAddress;

        if (relay != null)
        {
            fm.icelink.STUNSendIndication stun = new fm.icelink.STUNSendIndication();
            stun.setXorPeerAddress(new fm.icelink.STUNXorPeerAddressAttribute(address.getIPAddress(), address.getPort(), stun.getTransactionId()));
            stun.setData(new fm.icelink.STUNDataAttribute(buffer));
            // The encoded Send indication replaces the payload, so the byte count sent is larger
            // than the input buffer.
            newBuffer = stun.getBytes();
            newAddress = relay;
        }
        else
        {
            newBuffer = buffer;
            newAddress = address;
        }

        newBufferOut[0] = newBuffer;
        newAddressOut[0] = newAddress;
    }

    /**
     * The raise methods below forward to the host candidate. The constructor rejects a null
     * candidate, so the null checks never skip a call.
     */
    private void raiseOnData(byte[] data, fm.icelink.TransportAddress remoteAddress, boolean relayed) throws java.lang.Exception
    {
        if (_hostCandidate != null)
        {
            _hostCandidate.raiseData(data, remoteAddress, relayed);
        }
    }

    private void raiseOnDtls(byte[] data, fm.icelink.TransportAddress remoteAddress, boolean relayed)
    {
        if (_hostCandidate != null)
        {
            _hostCandidate.raiseDtls(data, remoteAddress, relayed);
        }
    }

    private void raiseOnRequest(fm.icelink.STUNMessage request, fm.icelink.TransportAddress remoteAddress, boolean relayed) throws java.lang.Exception, fm.icelink.TLSFatalAlert
    {
        if (_hostCandidate != null)
        {
            _hostCandidate.raiseRequest(request, remoteAddress, relayed);
        }
    }

    /**
     * A false result from the candidate vetoes the send. With no candidate the send is allowed.
     */
    private boolean raiseOnSendData(byte[] buffer, fm.icelink.TransportAddress address, fm.icelink.TransportAddress relay) throws java.lang.Exception
    {
        if (_hostCandidate != null)
        {
            return _hostCandidate.raiseSendData(buffer, address, relay);
        }
        return true;
    }

    private boolean raiseOnSendRequest(fm.icelink.ICESendRequestArgs sendRequestArgs) throws java.lang.Exception
    {
        if (_hostCandidate != null)
        {
            return _hostCandidate.raiseSendRequest(sendRequestArgs);
        }
        return true;
    }

    private boolean raiseOnSendResponse(fm.icelink.ICESendResponseArgs sendResponseArgs) throws java.lang.Exception
    {
        if (_hostCandidate != null)
        {
            return _hostCandidate.raiseSendResponse(sendResponseArgs);
        }
        return true;
    }

    /**
     * Builds a fresh event from the request args; a listener that sets cancel makes this return
     * false. sendRequest then does nothing at all and raises neither failure nor complete.
     */
    private boolean raiseSendRequestBeforeSend(fm.icelink.ICESendRequestArgs sendRequestArgs)
    {
        boolean allowSend = true;
        if (sendRequestArgs.getOnBeforeSend() != null)
        {
            fm.icelink.ICESendRequestBeforeSendArgs e = new fm.icelink.ICESendRequestBeforeSendArgs();
            e.setMessageBroker(_this);
            e.setRequest(sendRequestArgs.getRequest());
            e.setAddress(sendRequestArgs.getAddress());
            e.setAttempt(sendRequestArgs.getAttempt());
            e.setTurnRelay(sendRequestArgs.getTurnRelay());
            e.setDynamicProperties(sendRequestArgs.getDynamicProperties());
            e.setCancel(false);
            sendRequestArgs.getOnBeforeSend().invoke(e);
            allowSend = !e.getCancel();
        }
        return allowSend;
    }

    private void raiseSendRequestComplete(fm.icelink.ICESendRequestArgs sendRequestArgs)
    {
        if (sendRequestArgs.getOnComplete() != null)
        {
            fm.icelink.ICESendRequestCompleteArgs e = new fm.icelink.ICESendRequestCompleteArgs();
            e.setMessageBroker(_this);
            e.setRequest(sendRequestArgs.getRequest());
            e.setAddress(sendRequestArgs.getAddress());
            e.setAttempt(sendRequestArgs.getAttempt());
            e.setMaxAttempts(sendRequestArgs.getMaxAttempts());
            e.setTurnRelay(sendRequestArgs.getTurnRelay());
            e.setDynamicProperties(sendRequestArgs.getDynamicProperties());
            sendRequestArgs.getOnComplete().invoke(e);
        }
    }

    /**
     * The pending entry is removed before the handler runs, so a response that arrives later with
     * this ID is no longer matched to the request. stopped is true only when the candidate vetoed
     * the send.
     */
    private void raiseSendRequestFailure(fm.icelink.ICESendRequestArgs sendRequestArgs, java.lang.Exception ex, boolean stopped)
    {
        cleanup(sendRequestArgs.getRequest());

        if (sendRequestArgs.getOnFailure() != null)
        {
            fm.icelink.ICESendRequestFailureArgs e = new fm.icelink.ICESendRequestFailureArgs();
            e.setMessageBroker(_this);
            e.setRequest(sendRequestArgs.getRequest());
            e.setAddress(sendRequestArgs.getAddress());
            e.setAttempt(sendRequestArgs.getAttempt());
            e.setMaxAttempts(sendRequestArgs.getMaxAttempts());
            e.setTurnRelay(sendRequestArgs.getTurnRelay());
            e.setDynamicProperties(sendRequestArgs.getDynamicProperties());
            e.setException(ex);
            e.setStopped(stopped);
            sendRequestArgs.getOnFailure().invoke(e);
        }
    }

    /**
     * The pending entry is removed only when the response is valid; an invalid response is passed
     * to the failure path, which removes it instead.
     */
    private void raiseSendRequestSuccess(fm.icelink.ICESendRequestArgs sendRequestArgs, fm.icelink.STUNMessage response, fm.icelink.TransportAddress remoteAddress)
    {
        java.lang.Exception ex = validateResponse(sendRequestArgs, response, remoteAddress);
        if (ex == null)
        {
            cleanup(sendRequestArgs.getRequest());

            if (sendRequestArgs.getOnSuccess() != null)
            {
                fm.icelink.ICESendRequestSuccessArgs e = new fm.icelink.ICESendRequestSuccessArgs();
                e.setMessageBroker(_this);
                e.setRequest(sendRequestArgs.getRequest());
                e.setAddress(sendRequestArgs.getAddress());
                e.setAttempt(sendRequestArgs.getAttempt());
                e.setMaxAttempts(sendRequestArgs.getMaxAttempts());
                e.setTurnRelay(sendRequestArgs.getTurnRelay());
                e.setDynamicProperties(sendRequestArgs.getDynamicProperties());
                e.setResponse(response);
                e.setRemoteAddress(remoteAddress);
                sendRequestArgs.getOnSuccess().invoke(e);
            }
        }
        else
        {
            raiseSendRequestFailure(sendRequestArgs, ex, false);
        }
    }

    /**
     * Response events carry no broker or attempt fields, unlike the request events.
     */
    private void raiseSendResponseComplete(fm.icelink.ICESendResponseArgs sendResponseArgs)
    {
        if (sendResponseArgs.getOnComplete() != null)
        {
            fm.icelink.ICESendResponseCompleteArgs e = new fm.icelink.ICESendResponseCompleteArgs();
            e.setResponse(sendResponseArgs.getResponse());
            e.setAddress(sendResponseArgs.getAddress());
            e.setTurnRelay(sendResponseArgs.getTurnRelay());
            e.setDynamicProperties(sendResponseArgs.getDynamicProperties());
            sendResponseArgs.getOnComplete().invoke(e);
        }
    }

    private void raiseSendResponseFailure(fm.icelink.ICESendResponseArgs sendResponseArgs, java.lang.Exception ex)
    {
        if (sendResponseArgs.getOnFailure() != null)
        {
            fm.icelink.ICESendResponseFailureArgs e = new fm.icelink.ICESendResponseFailureArgs();
            e.setResponse(sendResponseArgs.getResponse());
            e.setAddress(sendResponseArgs.getAddress());
            e.setTurnRelay(sendResponseArgs.getTurnRelay());
            e.setDynamicProperties(sendResponseArgs.getDynamicProperties());
            e.setException(ex);
            sendResponseArgs.getOnFailure().invoke(e);
        }
    }

    private void raiseSendResponseSuccess(fm.icelink.ICESendResponseArgs sendResponseArgs)
    {
        if (sendResponseArgs.getOnSuccess() != null)
        {
            fm.icelink.ICESendResponseSuccessArgs e = new fm.icelink.ICESendResponseSuccessArgs();
            e.setResponse(sendResponseArgs.getResponse());
            e.setAddress(sendResponseArgs.getAddress());
            e.setTurnRelay(sendResponseArgs.getTurnRelay());
            e.setDynamicProperties(sendResponseArgs.getDynamicProperties());
            sendResponseArgs.getOnSuccess().invoke(e);
        }
    }

    /**
     * Returns the number of bytes actually written, counting any Send indication wrapping, or -1
     * when the candidate vetoes, the socket is closed, or the write throws. A failed write also
     * closes the socket.
     */
    public int sendData(byte[] buffer, fm.icelink.TransportAddress address, fm.icelink.TransportAddress relay) throws java.lang.Exception
    {
        if (buffer == null)
        {
            throw new java.lang.Exception("buffer cannot be null.");
        }
        if (address == null)
        {
            throw new java.lang.Exception("address cannot be null.");
        }

        int result = -1;

        if (raiseOnSendData(buffer, address, relay))
        {
            if (!getIsClosed())
            {
                try
                {
                    byte[][] dataOut = new byte[][] { buffer };
                    fm.icelink.TransportAddress[] dataAddressOut = new fm.icelink.TransportAddress[] { address };

                    preProcess(buffer, address, relay, dataOut, dataAddressOut);
                    byte[] data = dataOut[0];
                    fm.icelink.TransportAddress dataAddress = dataAddressOut[0];

                    // The address returned by preProcess is not used here: the TCP connection
                    // already fixes the destination, so only the bytes are written.
                    if (getSocket() != null)
                    {
                        getSocket().send(data);
                    }
                    else
                    {
                        getVirtualSocket().send(data);
                    }
                    result = fm.ArrayExtensions.getLength(data);
                }
                catch (java.lang.Exception exception)
                {
                    if (fm.Log.getIsDebugEnabled())
                    {
                        fm.Log.debug("Could not send on socket.", exception);
                    }

                    if (getSocket() != null)
                    {
                        getSocket().close();
                    }
                    else
                    {
                        getVirtualSocket().close();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Steps in order: the before-send hook may cancel silently; a candidate veto raises failure
     * with stopped true and then complete; a closed socket or a thrown exception raises failure
     * and then complete.
     */
    public void sendRequest(fm.icelink.ICESendRequestArgs sendRequestArgs) throws java.lang.Exception
    {
        if (sendRequestArgs == null)
        {
            throw new java.lang.Exception("sendRequestArgs cannot be null.");
        }

        if (raiseSendRequestBeforeSend(sendRequestArgs))
        {
            if (raiseOnSendRequest(sendRequestArgs))
            {
                try
                {
                    if (getIsClosed())
                    {
                        throw new java.lang.Exception("Socket closed.");
                    }

                    // The request is registered before it is sent, so a response that arrives
                    // quickly still finds its entry.
                    String key = fm.Convert.toBase64String(sendRequestArgs.getRequest().getTransactionId());
                    synchronized (_transactionsLock)
                    {
                        fm.HashMapExtensions.getItem(_pendingTransactions).put(key, sendRequestArgs);
                    }

                    byte[] buffer = sendRequestArgs.getRequest().getBytes();
                    fm.icelink.TransportAddress address = sendRequestArgs.getAddress();

                    byte[][] bufferOut = new byte[][] { buffer };
                    fm.icelink.TransportAddress[] addressOut = new fm.icelink.TransportAddress[] { address };
                    preProcess(buffer, address, sendRequestArgs.getTurnRelay(), bufferOut, addressOut);
                    buffer = bufferOut[0];
                    address = addressOut[0];

                    if (getSocket() != null)
                    {
                        // The args object is passed as the send state so that sendRequestFailure
                        // can recover it. Only a failure callback is attached, because success for
                        // a request is reported only when its response is received.
                        fm.TcpSendArgs e = new fm.TcpSendArgs(buffer, sendRequestArgs);
                        e.setOnFailure(new fm.SingleAction<fm.TcpSendFailureArgs>() { public void invoke(fm.TcpSendFailureArgs e) { try { _this.sendRequestFailure(e); } catch(java.lang.Exception err) {/*fail silently.*/} } });
                        getSocket().sendAsync(e);
                    }
                    else
                    {
                        fm.TcpSendArgs e = new fm.TcpSendArgs(buffer, sendRequestArgs);
                        e.setOnFailure(new fm.SingleAction<fm.TcpSendFailureArgs>() { public void invoke(fm.TcpSendFailureArgs e) { try { _this.sendRequestFailure(e); } catch(java.lang.Exception err) {/*fail silently.*/} } });
                        getVirtualSocket().sendAsync(e);
                    }
                }
                catch (java.lang.Exception exception)
                {
                    // A thrown exception is wrapped with the original kept as its cause; stopped
                    // is false because this was not a veto.
                    raiseSendRequestFailure(sendRequestArgs, new java.lang.Exception(fm.StringExtensions.format("Could not send request. {0}", exception.getMessage()), exception), false);
                    raiseSendRequestComplete(sendRequestArgs);
                }
            }
            else
            {
                raiseSendRequestFailure(sendRequestArgs, new java.lang.Exception("Request stopped before sending."), true);
                raiseSendRequestComplete(sendRequestArgs);
            }
        }
    }

    /**
     * The state is the ICESendRequestArgs given to TcpSendArgs in sendRequest. When the socket is
     * already closed, "Socket closed." replaces the transport's error text.
     */
    private void sendRequestFailure(fm.TcpSendFailureArgs e)
    {
        fm.icelink.ICESendRequestArgs sendRequestArgs = (fm.icelink.ICESendRequestArgs)e.getState();
        java.lang.Exception exception = e.getException();
        if (getIsClosed())
        {
            exception = new java.lang.Exception("Socket closed.");
        }

        raiseSendRequestFailure(sendRequestArgs, new java.lang.Exception(fm.StringExtensions.format("Could not send request. {0}", exception.getMessage()), exception), false);
        raiseSendRequestComplete(sendRequestArgs);
    }

    /**
     * Unlike sendRequest, there is no before-send hook and no pending entry, because a response
     * expects no reply.
     */
    public void sendResponse(fm.icelink.ICESendResponseArgs sendResponseArgs) throws java.lang.Exception
    {
        if (sendResponseArgs == null)
        {
            throw new java.lang.Exception("sendResponseArgs cannot be null.");
        }

        if (raiseOnSendResponse(sendResponseArgs))
        {
            try
            {
                if (getIsClosed())
                {
                    throw new java.lang.Exception("Socket closed.");
                }

                byte[] buffer = sendResponseArgs.getResponse().getBytes();
                fm.icelink.TransportAddress address = sendResponseArgs.getAddress();

                byte[][] bufferOut = new byte[][] { buffer };
                fm.icelink.TransportAddress[] addressOut = new fm.icelink.TransportAddress[] { address };
                preProcess(buffer, address, sendResponseArgs.getTurnRelay(), bufferOut, addressOut);
                buffer = bufferOut[0];
                address = addressOut[0];

                if (getSocket() != null)
                {
                    fm.TcpSendArgs e = new fm.TcpSendArgs(buffer, sendResponseArgs);
                    // Success and complete for a response are raised from the write's own
                    // callbacks, once the asynchronous send finishes.
                    e.setOnSuccess(new fm.SingleAction<fm.TcpSendSuccessArgs>() { public void invoke(fm.TcpSendSuccessArgs e) { try { _this.sendResponseSuccess(e); } catch(java.lang.Exception err) {/*fail silently.*/} } });
                    e.setOnFailure(new fm.SingleAction<fm.TcpSendFailureArgs>() { public void invoke(fm.TcpSendFailureArgs e) { try { _this.sendResponseFailure(e); } catch(java.lang.Exception err) {/*fail silently.*/} } });
                    getSocket().sendAsync(e);
                }
                else
                {
                    fm.TcpSendArgs e = new fm.TcpSendArgs(buffer, sendResponseArgs);
                    e.setOnSuccess(new fm.SingleAction<fm.TcpSendSuccessArgs>() { public void invoke(fm.TcpSendSuccessArgs e) { try { _this.sendResponseSuccess(e); } catch(java.lang.Exception err) {/*fail silently.*/} } });
                    e.setOnFailure(new fm.SingleAction<fm.TcpSendFailureArgs>() { public void invoke(fm.TcpSendFailureArgs e) { try { _this.sendResponseFailure(e); } catch(java.lang.Exception err) {/*fail silently.*/} } });
                    getVirtualSocket().sendAsync(e);
                }
            }
            catch (java.lang.Exception exception)
            {
                raiseSendResponseFailure(sendResponseArgs, new java.lang.Exception(fm.StringExtensions.format("Could not send response. {0}", exception.getMessage()), exception));
                raiseSendResponseComplete(sendResponseArgs);
            }
        }
    }

    private void sendResponseFailure(fm.TcpSendFailureArgs e)
    {
        fm.icelink.ICESendResponseArgs sendResponseArgs = (fm.icelink.ICESendResponseArgs)e.getState();
        java.lang.Exception exception = e.getException();
        if (getIsClosed())
        {
            exception = new java.lang.Exception("Socket closed.");
        }

        raiseSendResponseFailure(sendResponseArgs, new java.lang.Exception(fm.StringExtensions.format("Could not end sending response. {0}", exception.getMessage()), exception));
        raiseSendResponseComplete(sendResponseArgs);
    }

    /**
     * Success is followed by complete, the same order as in the failure path.
     */
    private void sendResponseSuccess(fm.TcpSendSuccessArgs e)
    {
        fm.icelink.ICESendResponseArgs sendResponseArgs = (fm.icelink.ICESendResponseArgs)e.getState();
        raiseSendResponseSuccess(sendResponseArgs);
        raiseSendResponseComplete(sendResponseArgs);
    }

    /**
     * Returns null when the response is acceptable, otherwise the first problem found. The type
     * check applies only to binding requests; other request types go straight to the transaction
     * ID check.
     */
    private java.lang.Exception validateResponse(fm.icelink.ICESendRequestArgs sendRequestArgs, fm.icelink.STUNMessage response, fm.icelink.TransportAddress remoteAddress)
    {
        java.lang.Exception exception = null;

        if (sendRequestArgs.getRequest() instanceof fm.icelink.STUNBindingRequest && !(response instanceof fm.icelink.STUNBindingResponse))
        {
            exception = new fm.icelink.STUNInvalidResponseTypeException("Response type is invalid.");
        }
        else
        {

            // Compares byte by byte over the request ID's length and stops at the first mismatch.
            for (int i = 0; i < fm.ArrayExtensions.getLength(sendRequestArgs.getRequest().getTransactionId()); i++)
            {
                if (sendRequestArgs.getRequest().getTransactionId()[i] != response.getTransactionId()[i])
                {
                    exception = new fm.icelink.STUNInvalidTransactionIdException("Response transaction ID does not match request transaction ID.");
                    break;
                }
            }

            if (exception == null)
            {
                // An error response is mapped from its code to a specific STUN exception; a code
                // that createException does not know yields the unknown-code exception, which
                // carries the numeric code.
                if (response.getMessageType() != null && response.getMessageType().equals(fm.icelink.STUNMessageType.ErrorResponse))
                {
                    fm.icelink.STUNErrorCodeAttribute errorCode = response.getErrorCode();
                    if (errorCode == null)
                    {
                        exception = new fm.icelink.STUNInvalidErrorCodeException("Error response received, but no error code was supplied.");
                    }
                    else
                    {
                        exception = fm.icelink.STUNException.createException(errorCode.getCode(), response);
                        if (exception == null)
                        {
                            exception = new fm.icelink.STUNUnknownErrorCodeException(fm.StringExtensions.format("Server responded with an unknown error code ({0}).", fm.IntegerExtensions.toString(Integer.valueOf(errorCode.getCode()))), errorCode.getCode());
                        }
                    }
                }
            }
        }

        return exception;
    }
}
