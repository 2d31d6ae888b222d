/*
 * Moves STUN and ICE traffic over one real UDP socket or, when none is given, one virtual UDP
 * socket, and matches incoming STUN responses to outstanding requests by transaction ID. On the
 * receive side, listen and doListen keep a receive outstanding. Each datagram is unwrapped from a
 * TURN data indication if needed, then raised to the host candidate as DTLS, data or a binding
 * request, or completes a pending request. On the send side, sendData, sendRequest and
 * sendResponse first let the host candidate veto the send, then wrap the bytes in a TURN send
 * indication when a relay is given. Each request holds a TimeoutTimer in its dynamic values; the
 * response, send-failure and catch paths report only when stopping that timer succeeds, and a
 * timeout retransmits with doubling delay. startListening must be called before anything is
 * received.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.BooleanHolder;
import fm.Convert;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.Log;
import fm.MathAssistant;
import fm.SingleAction;
import fm.StringExtensions;
import fm.TimeoutTimer;
import fm.UdpReceiveArgs;
import fm.UdpReceiveCompleteArgs;
import fm.UdpReceiveFailureArgs;
import fm.UdpReceiveSuccessArgs;
import fm.UdpSendArgs;
import fm.UdpSendFailureArgs;
import fm.UdpSendSuccessArgs;
import fm.UdpSocket;

import java.util.HashMap;

class ICEUdpMessageBroker extends ICEMessageBroker
{
	/**
	 * Base retransmission delay, doubled per attempt in sendRequest: attempt 0 waits 100, attempt
	 * 3 waits 100 * 8 = 800, and the cap of 16 gives at most 100 * 65536 = 6553600.
	 */
	private static int _retransmissionTimeout = 100;
	/**
	 * When both sockets are supplied, every send, receive and close uses this one and the virtual
	 * socket is ignored.
	 */
	private UdpSocket _socket;
	private VirtualUdpSocket _virtualSocket;
	/**
	 * Key under which each request's TimeoutTimer is stored in its dynamic values, so receive,
	 * failure and catch paths can find and stop it.
	 */
	private String _timerKey = "fm.icelink.iceUdpMessageBroker.timer";
	/**
	 * Requests awaiting a response, keyed by the Base64 form of their transaction ID; read and
	 * written only while holding _transactionsLock.
	 */
	private HashMap<String, ICESendRequestArgs> _pendingTransactions;
	private Object _transactionsLock;
	/**
	 * Guarded by _listeningLock so startListening begins the receive loop once, however many times
	 * it is called.
	 */
	private boolean _listening;
	private Object _listeningLock;
	/**
	 * Built on the first listen and reused for every later receive, so all receives share the
	 * three handlers below.
	 */
	private UdpReceiveArgs _listenArgs;
	/**
	 * Receives every raised event and can veto outgoing sends; the constructor rejects null.
	 */
	private ICEUdpHostCandidate _hostCandidate;

	/**
	 * Removes the request's pending entry. It does nothing if the entry is already gone, so
	 * success and failure may both reach it for the same transaction.
	 */
	private void cleanup(STUNMessage request)
	{
		String transactionId = Convert.toBase64String(request.getTransactionId());
		
		synchronized (_transactionsLock)
		{
			if (_pendingTransactions.containsKey(transactionId))
			{
				HashMapExtensions.remove(_pendingTransactions, transactionId);
			}
		}
	}
	
	/**
	 * Loops only while listen reports a synchronous completion; once a receive goes asynchronous
	 * the loop ends and listenReceiveComplete calls back in to resume.
	 */
	private void doListen() throws Exception
	{
		while (!getIsClosed() && listen());
	}
	
	/**
	 * True when whichever socket is present reports closed; sends, requests and the listen loop
	 * all stop on this.
	 */
	public boolean getIsClosed()
	{
		return (getSocket() != null && getSocket().getIsClosed()) || (getVirtualSocket() != null && getVirtualSocket().getIsClosed());
	}
	
	public UdpSocket getSocket()
	{
		return _socket;
	}
	
	public VirtualUdpSocket getVirtualSocket()
	{
		return _virtualSocket;
	}
	
	/**
	 * Creates a message broker over either a UDP socket or a virtual UDP socket.
	 * 
	 * @param socket The UDP socket.
	 * @param virtualSocket The virtual UDP socket, used when no UDP socket is given.
	 * @param hostCandidate The host candidate.
	 */
	public ICEUdpMessageBroker(UdpSocket socket, VirtualUdpSocket virtualSocket, ICEUdpHostCandidate hostCandidate) throws Exception, TLSFatalAlert
	{
		_pendingTransactions = new HashMap<String, ICESendRequestArgs>();
		_transactionsLock = new Object();
		_listening = false;
		_listeningLock = new Object();
		_listenArgs = null;
		
		// At least one socket is required; a null virtual socket is accepted whenever a real
		// socket is given.
		if (socket == null && virtualSocket == null)
		{
			throw new Exception("socket cannot be null.");
		}
	
		if (hostCandidate == null)
		{
			throw new Exception("hostCandidate cannot be null.");
		}

		// Captured for the anonymous handlers; each handler swallows exceptions so none propagate
		// back into the socket's callback.
		final ICEUdpMessageBroker broker = this;
		
		this.setSocket(socket);
		this.setVirtualSocket(virtualSocket);
		this._hostCandidate = hostCandidate;
		
		// The three receive handlers are created once here and attached to the shared receive args
		// in listen.
		this._listenReceiveSuccessEvent = new SingleAction<UdpReceiveSuccessArgs>()
		{
			public void invoke(UdpReceiveSuccessArgs e)
			{
				try
				{
					broker.listenReceiveSuccess(e);
				}
				catch (Exception ex) { }
			}
		};
		this._listenReceiveFailureEvent = new SingleAction<UdpReceiveFailureArgs>()
		{
			public void invoke(UdpReceiveFailureArgs e)
			{
				try
				{
					broker.listenReceiveFailure(e);
				}
				catch (Exception ex) { }
			}
		};
		this._listenReceiveCompleteEvent = new SingleAction<UdpReceiveCompleteArgs>()
		{
			public void invoke(UdpReceiveCompleteArgs e)
			{
				try
				{
					broker.listenReceiveComplete(e);
				}
				catch (Exception ex) { }
			}
		};
	}
	
	/**
	 * Returns true only when the real socket finishes a receive synchronously; the virtual socket
	 * branch always returns false and relies on the complete handler. Any exception closes the
	 * active socket, which makes getIsClosed true and ends the loop.
	 */
	private boolean listen() throws Exception
	{
		boolean result = false;

		try
		{
			if (_listenArgs == null)
			{
				UdpReceiveArgs args = new UdpReceiveArgs(null);
				args.setOnSuccess(_listenReceiveSuccessEvent);
				args.setOnFailure(_listenReceiveFailureEvent);
				args.setOnComplete(_listenReceiveCompleteEvent);
				_listenArgs = args;
			}

			if (getSocket() != null)
			{
				Holder<UdpReceiveSuccessArgs> successHolder = new Holder<UdpReceiveSuccessArgs>(null);
				Holder<UdpReceiveFailureArgs> failureHolder = new Holder<UdpReceiveFailureArgs>(null);
				Holder<UdpReceiveCompleteArgs> completeHolder = new Holder<UdpReceiveCompleteArgs>(null);
				
				// a true result means the receive completed synchronously
				boolean received = getSocket().receiveAsync(_listenArgs, successHolder, failureHolder, completeHolder);
				
				UdpReceiveSuccessArgs success = successHolder.getValue();
				UdpReceiveFailureArgs failure = failureHolder.getValue();
				UdpReceiveCompleteArgs complete = completeHolder.getValue();
				
				// On synchronous completion the result is dispatched inline. listen itself does
				// not invoke the complete handler here; the while loop in doListen issues the next
				// receive instead.
				if (received)
				{
					if (success != null)
					{
						_listenReceiveSuccessEvent.invoke(success);
					}
					else
					{
						_listenReceiveFailureEvent.invoke(failure);
					}
					
					result = true;
				}	
			}
			else
			{
				getVirtualSocket().receiveAsync(_listenArgs);
			}
		}
		catch (final Exception ex)
		{
			if (Log.getIsDebugEnabled())
			{
				Log.debug(StringExtensions.format("Could not receive on socket. {0}", ex.getMessage()));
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
		
		return result;	
	}
	
	/**
	 * Asynchronous completion path: restarts the loop so the next datagram is awaited.
	 */
	private void listenReceiveComplete(UdpReceiveCompleteArgs e) throws Exception
	{
		// continue accepting data from the socket.	
		doListen();
	}
	
	/**
	 * Failed receives raise nothing to the host candidate.
	 */
	private void listenReceiveFailure(UdpReceiveFailureArgs e)
	{
	}
	
	/**
	 * Classifies each received datagram. Non-STUN bytes go to the DTLS or data path; STUN messages
	 * go to a pending request or, if they are binding requests, to the request path.
	 */
	private void listenReceiveSuccess(UdpReceiveSuccessArgs e) throws Exception, TLSFatalAlert
	{
		boolean relayed = false;
		
		byte[] buffer = e.getBuffer();
		TransportAddress remoteAddress = new TransportAddress(e.getRemoteIPAddress(), e.getRemotePort());
		
		Holder<byte[]> newBuffer = new Holder<byte[]>(buffer);
		Holder<TransportAddress> newRemoteAddress = new Holder<TransportAddress>(remoteAddress);
		BooleanHolder newRelayed = new BooleanHolder(relayed);
		
		// For a TURN data indication this replaces the buffer with the inner payload, the address
		// with the peer address and sets relayed to true; otherwise the inputs come back
		// unchanged.
		STUNMessage request = postProcess(buffer, remoteAddress, newBuffer, newRemoteAddress, newRelayed);
		
		buffer = newBuffer.getValue();
		remoteAddress = newRemoteAddress.getValue();
		relayed = newRelayed.getValue();
		
		// if this isn't a stun message, raise it as a datagram. 
		if (request == null)
		{
			// First-byte demultiplexing: values 20 through 63 are DTLS record content types, so a
			// handshake byte of 22 goes to raiseOnDtls, while 128 or an empty buffer goes to
			// raiseOnData.
			if (ArrayExtensions.getLength(buffer) > 0 && buffer[0] >= 20 && buffer[0] <= 63)
			{
				// indicates a dtls packet.
				raiseOnDtls(buffer, remoteAddress, relayed, e.getDiscardedPacketCount());	
			}
			else
			{
				// indicates ICE data.
				raiseOnData(buffer, remoteAddress, relayed, e.getDiscardedPacketCount());
			}	
		}
		else
		{
			// look for a pending transaction request with the same transaction ID as the response.
			String transactionId = Convert.toBase64String(request.getTransactionId());
			ICESendRequestArgs outRequest = null;
			
			// The lookup is made under the lock, but the entry stays in the map until cleanup runs
			// on success or failure.
			synchronized (_transactionsLock)
			{
				Holder<ICESendRequestArgs> outRequestHolder = new Holder<ICESendRequestArgs>(outRequest);
				HashMapExtensions.tryGetValue(_pendingTransactions, transactionId, outRequestHolder);
				outRequest = outRequestHolder.getValue();
			}

			// Unmatched STUN messages are raised only if they are binding requests; any other
			// unmatched message, such as a response after its entry was cleaned up, is dropped.
			if (outRequest == null)
			{
				// if this isn't a response, raise it as a standard request. 
				if (request instanceof STUNBindingRequest)
				{
					raiseOnRequest(request, remoteAddress, relayed, e.getDiscardedPacketCount());	
				}
			}
			else
			{
				// stop the timer.
				TimeoutTimer timer = (TimeoutTimer)outRequest.getDynamicValue(_timerKey);

				// Retransmissions keep the transaction ID and replace the stored timer, so a
				// response to any transmission stops the current timer. A false result means
				// another outcome was already reported, and the response is ignored.
				if (timer.stop())
				{
					raiseSendRequestSuccess(outRequest, request, remoteAddress, e.getDiscardedPacketCount());
					raiseSendRequestComplete(outRequest);
				}
			}
		}
	}
	
	/**
	 * Parses the buffer as STUN and returns null when it is not STUN. A data indication is
	 * unwrapped and its inner payload parsed as the result. If parsing throws, the catch falls
	 * through and the holders get the original buffer and address with relayed false.
	 */
	private STUNMessage postProcess(byte[] buffer, TransportAddress remoteAddress, Holder<byte[]> newBuffer, Holder<TransportAddress> newRemoteAddress, BooleanHolder newRelayed)
	{
		STUNMessage result = null;
		
		try
		{
			result = STUNMessage.parseBytes(buffer);
			
			// if this is data over turn, translate.
			if (result instanceof STUNDataIndication)
			{
				STUNDataAttribute dataAttribute = result.getData();
				STUNXorPeerAddressAttribute xorPeerAddressAttribute = result.getXorPeerAddress();
				
				newBuffer.setValue(dataAttribute.getData());
				newRemoteAddress.setValue(new TransportAddress(xorPeerAddressAttribute.getIPAddress(), xorPeerAddressAttribute.getPort()));
				newRelayed.setValue(true);
				
				// The inner payload may itself be a STUN message, such as a response relayed
				// through TURN, so it is parsed again.
				result = STUNMessage.parseBytes(newBuffer.getValue());
				
				return result;
			}
		}
		catch (Exception ex)
		{
		
		}
		
		newBuffer.setValue(buffer);
		newRemoteAddress.setValue(remoteAddress);
		newRelayed.setValue(false);
		
		return result;
	}
	
	/**
	 * When a TURN relay is given, wraps the payload in a send indication addressed to the relay
	 * that names the real peer; otherwise passes the buffer and address through unchanged.
	 */
	private void preProcess(byte[] buffer, TransportAddress remoteAddress, TransportAddress turnRelay, Holder<byte[]> newBuffer, Holder<TransportAddress> newRemoteAddress) throws Exception
	{
		if (turnRelay != null)
		{
			STUNSendIndication sendIndication = new STUNSendIndication();

			// The XOR-PEER-ADDRESS attribute takes the indication's own transaction ID, which STUN
			// uses when XOR-encoding IPv6 addresses.
			sendIndication.setXorPeerAddress(new STUNXorPeerAddressAttribute(
				remoteAddress.getIPAddress(),
				remoteAddress.getPort(),
				sendIndication.getTransactionId()));
				
			sendIndication.setData(new STUNDataAttribute(buffer));
		
			newBuffer.setValue(sendIndication.getBytes());
			newRemoteAddress.setValue(turnRelay);
		}
		else
		{
			newBuffer.setValue(buffer);
			newRemoteAddress.setValue(remoteAddress);
		}
	}
	
	/**
	 * Each raise method forwards to the host candidate; the null check is a guard, since the
	 * constructor already rejects a null candidate.
	 */
	private void raiseOnData(byte[] data, TransportAddress remoteAddress, boolean relayed, int discardedPacketCount) throws Exception
	{
		if (_hostCandidate != null)
		{
			_hostCandidate.raiseData(data, remoteAddress, relayed, discardedPacketCount);
		}
	}
	
	private void raiseOnDtls(byte[] data, TransportAddress remoteAddress, boolean relayed, int discardedPacketCount)
	{
		if (_hostCandidate != null)
		{
			_hostCandidate.raiseDtls(data, remoteAddress, relayed, discardedPacketCount);
		}
	}
	
	private void raiseOnRequest(STUNMessage request, TransportAddress remoteAddress, boolean relayed, int discardedPacketCount) throws Exception, TLSFatalAlert
	{
		if (_hostCandidate != null)
		{
			_hostCandidate.raiseRequest(request, remoteAddress, relayed, discardedPacketCount);
		}
	}
	
	/**
	 * The three send hooks return false to veto a send; with no host candidate the send is
	 * allowed.
	 */
	private boolean raiseOnSendData(byte[] buffer, TransportAddress remoteAddress, TransportAddress turnRelay) throws Exception
	{
		if (_hostCandidate != null)
		{
			return _hostCandidate.raiseSendData(buffer, remoteAddress, turnRelay);
		}
		else
		{
			return true;
		}
	}
	
	private boolean raiseOnSendRequest(ICESendRequestArgs sendRequestArgs) throws Exception
	{
		if (_hostCandidate != null)
		{
			return _hostCandidate.raiseSendRequest(sendRequestArgs);
		}
		else
		{
			return true;
		}
	}
	
	private boolean raiseOnSendResponse(ICESendResponseArgs sendResponseArgs) throws Exception
	{
		if (_hostCandidate != null)
		{
			return _hostCandidate.raiseSendResponse(sendResponseArgs);
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * Copies the request's fields into before-send args and lets the handler cancel. Without a
	 * handler the send is allowed. A cancel here makes sendRequest return without raising failure
	 * or complete.
	 */
	private boolean raiseSendRequestBeforeSend(ICESendRequestArgs sendRequestArgs)
	{
		boolean allow = true;
		
		if (sendRequestArgs.getOnBeforeSend() != null)
		{						
			ICESendRequestBeforeSendArgs beforeSend = new ICESendRequestBeforeSendArgs();
			beforeSend.setMessageBroker(this);
			beforeSend.setRequest(sendRequestArgs.getRequest());
			beforeSend.setAddress(sendRequestArgs.getAddress());
			beforeSend.setAttempt(sendRequestArgs.getAttempt());
			beforeSend.setTurnRelay(sendRequestArgs.getTurnRelay());
			beforeSend.setDynamicProperties(sendRequestArgs.getDynamicProperties());
			beforeSend.setCancel(false);
						
			sendRequestArgs.getOnBeforeSend().invoke(beforeSend);

			allow = !beforeSend.getCancel();
		}
		
		return allow;
	}
	
	private void raiseSendRequestComplete(ICESendRequestArgs sendRequestArgs)
	{
		if (sendRequestArgs.getOnComplete() != null)
		{
			ICESendRequestCompleteArgs complete = new ICESendRequestCompleteArgs();

			complete.setMessageBroker(this);
			complete.setRequest(sendRequestArgs.getRequest());
			complete.setAddress(sendRequestArgs.getAddress());
			complete.setAttempt(sendRequestArgs.getAttempt());
			complete.setMaxAttempts(sendRequestArgs.getMaxAttempts());
			complete.setTurnRelay(sendRequestArgs.getTurnRelay());
			complete.setDynamicProperties(sendRequestArgs.getDynamicProperties());
			
			sendRequestArgs.getOnComplete().invoke(complete);
		}
	}
	
	/**
	 * Removes the pending entry before notifying, so a later response with this transaction ID
	 * falls to the unmatched path. stopped is true only when the host candidate vetoed the send.
	 */
	private void raiseSendRequestFailure(ICESendRequestArgs sendRequestArgs, Exception ex, boolean stopped)
	{
		cleanup(sendRequestArgs.getRequest());
		
		if (sendRequestArgs.getOnFailure() != null)
		{
			ICESendRequestFailureArgs failure = new ICESendRequestFailureArgs();

			failure.setMessageBroker(this);
			failure.setRequest(sendRequestArgs.getRequest());
			failure.setAddress(sendRequestArgs.getAddress());
			failure.setAttempt(sendRequestArgs.getAttempt());
			failure.setMaxAttempts(sendRequestArgs.getMaxAttempts());
			failure.setTurnRelay(sendRequestArgs.getTurnRelay());
			failure.setDynamicProperties(sendRequestArgs.getDynamicProperties());
			failure.setException(ex);
			failure.setStopped(stopped);
			
			sendRequestArgs.getOnFailure().invoke(failure);
		}		
	}
	
	/**
	 * A response that matched by transaction ID can still be rejected by validateResponse, which
	 * turns it into a failure with stopped false; the caller raises complete in either case.
	 */
	private void raiseSendRequestSuccess(ICESendRequestArgs sendRequestArgs, STUNMessage response, TransportAddress remoteAddress, int discardedPacketCount)
	{
		Exception ex = validateResponse(sendRequestArgs, response, remoteAddress);
						
		if (ex == null)
		{
			cleanup(sendRequestArgs.getRequest());
			
			if (sendRequestArgs.getOnSuccess() != null)
			{
				ICESendRequestSuccessArgs success = new ICESendRequestSuccessArgs();

				success.setMessageBroker(this);
				success.setRequest(sendRequestArgs.getRequest());
				success.setAddress(sendRequestArgs.getAddress());
				success.setAttempt(sendRequestArgs.getAttempt());
				success.setMaxAttempts(sendRequestArgs.getMaxAttempts());
				success.setTurnRelay(sendRequestArgs.getTurnRelay());
				success.setDynamicProperties(sendRequestArgs.getDynamicProperties());
				success.setResponse(response);
				success.setRemoteAddress(remoteAddress);
				success.setDiscardedPacketCount(discardedPacketCount);
				
				sendRequestArgs.getOnSuccess().invoke(success);
			}
		}
		else
		{
			raiseSendRequestFailure(sendRequestArgs, ex, false);
		}	
	}

	/**
	 * Response events carry no broker, attempt or max-attempt fields, unlike the request events.
	 */
	private void raiseSendResponseComplete(ICESendResponseArgs sendResponseArgs)
	{
		if (sendResponseArgs.getOnComplete() != null)
		{
			ICESendResponseCompleteArgs complete = new ICESendResponseCompleteArgs();

			complete.setResponse(sendResponseArgs.getResponse());
			complete.setAddress(sendResponseArgs.getAddress());
			complete.setTurnRelay(sendResponseArgs.getTurnRelay());
			complete.setDynamicProperties(sendResponseArgs.getDynamicProperties());

			sendResponseArgs.getOnComplete().invoke(complete);
		}
	}
	
	private void raiseSendResponseFailure(ICESendResponseArgs sendResponseArgs, Exception ex)
	{
		if (sendResponseArgs.getOnFailure() != null)
		{
			ICESendResponseFailureArgs failure = new ICESendResponseFailureArgs();

			failure.setResponse(sendResponseArgs.getResponse());
			failure.setAddress(sendResponseArgs.getAddress());
			failure.setTurnRelay(sendResponseArgs.getTurnRelay());
			failure.setDynamicProperties(sendResponseArgs.getDynamicProperties());
			failure.setException(ex);

			sendResponseArgs.getOnFailure().invoke(failure);
		}
	}
	
	private void raiseSendResponseSuccess(ICESendResponseArgs sendResponseArgs)
	{
		if (sendResponseArgs.getOnSuccess() != null)
		{
			ICESendResponseSuccessArgs success = new ICESendResponseSuccessArgs();

			success.setResponse(sendResponseArgs.getResponse());
			success.setAddress(sendResponseArgs.getAddress());
			success.setTurnRelay(sendResponseArgs.getTurnRelay());
			success.setDynamicProperties(sendResponseArgs.getDynamicProperties());

			sendResponseArgs.getOnSuccess().invoke(success);
		}
	}
	
	/**
	 * Returns -1 when the host candidate vetoes, the socket is closed or the send throws;
	 * otherwise returns the socket's send result. A send exception also closes the active socket.
	 */
	public int sendData(byte[] buffer, TransportAddress remoteAddress, TransportAddress turnRelay) throws Exception
	{
		int result = -1;
		
		if (buffer == null)
		{
			throw new Exception("buffer cannot be null.");
		}
		
		if (remoteAddress == null)
		{
			throw new Exception("address cannot be null.");
		}
		
		if (this.raiseOnSendData(buffer, remoteAddress, turnRelay))
		{
			// Closed socket: nothing is sent and the result stays -1.
			if (this.getIsClosed())
			{
			}
			else
			{	
				try
				{
					Holder<byte[]> bufferHolder = new Holder<byte[]>(buffer);
					Holder<TransportAddress> addressHolder = new Holder<TransportAddress>(remoteAddress);
						
					preProcess(buffer, remoteAddress, turnRelay, bufferHolder, addressHolder);
					
					byte[] newBuffer = bufferHolder.getValue();
					TransportAddress newRemoteAddress = addressHolder.getValue();
					
					if (getSocket() != null)
					{
						result = getSocket().send(newBuffer, newRemoteAddress.getIPAddress(), newRemoteAddress.getPort());
					}
					else
					{
						result = getVirtualSocket().send(newBuffer, newRemoteAddress.getIPAddress(), newRemoteAddress.getPort());
					}
				}
				catch (final Exception ex)
				{
					if (Log.getIsDebugEnabled())
					{
						Log.debug("Could not send on socket.", ex);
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
	 * Also called by sendRequestTimeoutCallback for each retransmission. The timer is started and
	 * stored before the send, so the catch path and the async failure handler can stop it and
	 * raise failure and complete at most once.
	 */
	public void sendRequest(final ICESendRequestArgs sendRequestArgs) throws Exception
	{
		if (sendRequestArgs == null)
		{
			throw new Exception("sendRequestArgs cannot be null.");
		}
	
		if (this.raiseSendRequestBeforeSend(sendRequestArgs))
		{
			if (this.raiseOnSendRequest(sendRequestArgs))
			{		
				// Caps the exponent at 16 so 2 to the power of attempt stays bounded; attempt 2
				// gives 100 * 4 = 400.
				int attempt = MathAssistant.min(sendRequestArgs.getAttempt(), 16);

				final ICEUdpMessageBroker broker = this;
				TimeoutTimer timer = new TimeoutTimer(
					new SingleAction<Object>()
					{
						public void invoke(Object state)
						{
							try
							{
								broker.sendRequestTimeoutCallback(state);
							}
							catch (Exception ex) { }
						}
					},
					sendRequestArgs
				);
				
				// exponential back-off for retransmissions
				timer.start((_retransmissionTimeout * (int)MathAssistant.pow(2.0, attempt)));
				
				sendRequestArgs.setDynamicValue(_timerKey, timer);
				
				try
				{		
					// Thrown inside the try so a closed socket is reported through the normal
					// failure and complete events.
					if (this.getIsClosed()) throw new Exception("Socket closed.");
					
					String transactionId = Convert.toBase64String(sendRequestArgs.getRequest().getTransactionId());
					
					synchronized (_transactionsLock)
					{
						// Registered before sending so a fast response can be matched; on a
						// retransmission the same key is overwritten with the same args.
						HashMapExtensions.getItem(_pendingTransactions).put(transactionId, sendRequestArgs);
					}
					
					byte[] buffer = sendRequestArgs.getRequest().getBytes();
					TransportAddress remoteAddress = sendRequestArgs.getAddress();
					
					Holder<byte[]> bufferHolder = new Holder<byte[]>(buffer);
					Holder<TransportAddress> addressHolder = new Holder<TransportAddress>(remoteAddress);
						
					preProcess(buffer, remoteAddress, sendRequestArgs.getTurnRelay(), bufferHolder, addressHolder);
					
					byte[] newBuffer = bufferHolder.getValue();
					TransportAddress newRemoteAddress = addressHolder.getValue();
					
					if (getSocket() != null)
					{
						// The request args ride along as send state so sendRequestFailure can
						// recover them. Only failure is hooked; success is decided by a response
						// or a timeout.
						UdpSendArgs args = new UdpSendArgs(newBuffer, newRemoteAddress.getIPAddress(), newRemoteAddress.getPort(), sendRequestArgs);
						args.setOnFailure(new SingleAction<UdpSendFailureArgs>()
						{
							public void invoke(UdpSendFailureArgs e)
							{
								try
								{
									broker.sendRequestFailure(e);
								}
								catch (Exception ex) { }
							}
						});

						getSocket().sendAsync(args);
					}
					else
					{
						UdpSendArgs args = new UdpSendArgs(newBuffer, newRemoteAddress.getIPAddress(), newRemoteAddress.getPort(), sendRequestArgs);
						args.setOnFailure(new SingleAction<UdpSendFailureArgs>()
						{
							public void invoke(UdpSendFailureArgs e)
							{
								try
								{
									broker.sendRequestFailure(e);
								}
								catch (Exception ex) { }
							}
						});
						
						getVirtualSocket().sendAsync(args);
					}
				}
				catch (Exception ex)
				{
					// Only reports if the timer was still running, which prevents a second report
					// after a timeout or another failure.
					if (timer.stop())
					{
						raiseSendRequestFailure(sendRequestArgs, new Exception(StringExtensions.format("Could not send request. {0}", ex.getMessage()), ex), false);
						raiseSendRequestComplete(sendRequestArgs);
					}
				}
			}
			else
			{
				// Host candidate vetoed the send: failure with stopped true, then complete, and no
				// timer is started.
				raiseSendRequestFailure(sendRequestArgs, new Exception("Request stopped before sending."), true);
				raiseSendRequestComplete(sendRequestArgs);
			}
		}
	}

	/**
	 * Asynchronous send failure for a request. Acts only if it stops the timer, so a response or a
	 * timeout that already fired wins.
	 */
	private void sendRequestFailure(UdpSendFailureArgs e)
	{
		ICESendRequestArgs args = (ICESendRequestArgs)e.getState();
		
		TimeoutTimer timer = (TimeoutTimer)args.getDynamicValue(_timerKey);
		
		if (timer.stop())
		{
			Exception cause = e.getException();
			
			// A closed socket is reported in place of the socket's own exception.
			if (this.getIsClosed()) cause = new Exception("Socket closed.");
			
			raiseSendRequestFailure(args, new Exception(StringExtensions.format("Could not send request. {0}", cause.getMessage()), cause), false);
			raiseSendRequestComplete(args);
		}
	}

	/**
	 * Fires when no response arrived in time. With max attempts 3, attempts 0, 1 and 2 each
	 * retransmit, and the timeout of attempt 3 fails with attempt set to 4. A max attempts of zero
	 * or less retries without end, the delay growing until the cap of 16.
	 */
	private void sendRequestTimeoutCallback(Object state) throws Exception
	{			
		ICESendRequestArgs args = (ICESendRequestArgs)state;
		
		int attempt = args.getAttempt() + 1;

		if (args.getMaxAttempts() > 0 && args.getAttempt() >= args.getMaxAttempts())
		{
			args.setAttempt(attempt);
			
			raiseSendRequestFailure(args, new Exception("Request timed out."), false);
			raiseSendRequestComplete(args);
		}
		else
		{
			args.setAttempt(attempt);
			
			sendRequest(args);
		}
 	}
	
	/**
	 * Sends a response once, with no timer or pending entry. Success and failure each raise their
	 * event followed by complete.
	 */
	public void sendResponse(final ICESendResponseArgs sendResponseArgs) throws Exception
	{
		if (sendResponseArgs == null)
		{
			throw new Exception("sendResponseArgs cannot be null.");
		}
		
		if (this.raiseOnSendResponse(sendResponseArgs))
		{	
			try
			{
				// Thrown inside the try so a closed socket reaches raiseSendResponseFailure and
				// complete.
				if (this.getIsClosed()) throw new Exception("Socket closed.");
				
				byte[] buffer = sendResponseArgs.getResponse().getBytes();
				TransportAddress remoteAddress = sendResponseArgs.getAddress();
				
				Holder<byte[]> bufferHolder = new Holder<byte[]>(buffer);
				Holder<TransportAddress> addressHolder = new Holder<TransportAddress>(remoteAddress);
					
				preProcess(buffer, remoteAddress, sendResponseArgs.getTurnRelay(), bufferHolder, addressHolder);
				
				byte[] newBuffer = bufferHolder.getValue();
				TransportAddress newRemoteAddress = addressHolder.getValue();
				
				if (getSocket() != null)
				{
					final ICEUdpMessageBroker broker = this;
					
					// The response args ride along as send state for sendResponseSuccess and
					// sendResponseFailure.
					UdpSendArgs args = new UdpSendArgs(newBuffer, newRemoteAddress.getIPAddress(), newRemoteAddress.getPort(), sendResponseArgs);
					args.setOnSuccess(
						new SingleAction<UdpSendSuccessArgs>()
						{
							public void invoke(UdpSendSuccessArgs e)
							{
								try
								{
									broker.sendResponseSuccess(e);
								}
								catch (Exception ex) { }
							}
						}
					);
					args.setOnFailure(
						new SingleAction<UdpSendFailureArgs>()
						{
							public void invoke(UdpSendFailureArgs e)
							{
								try
								{
									broker.sendResponseFailure(e);
								}
								catch (Exception ex){ }	
							}
						}
					);

					getSocket().sendAsync(args);
				}
				else
				{		
					final ICEUdpMessageBroker broker = this;
					
					UdpSendArgs args = new UdpSendArgs(newBuffer, newRemoteAddress.getIPAddress(), newRemoteAddress.getPort(), sendResponseArgs);
					args.setOnSuccess(
						new SingleAction<UdpSendSuccessArgs>()
						{
							public void invoke(UdpSendSuccessArgs e)
							{
								try
								{
									broker.sendResponseSuccess(e);
								}
								catch (Exception ex) { }
							}
						}
					);
					args.setOnFailure(
						new SingleAction<UdpSendFailureArgs>()
						{
							public void invoke(UdpSendFailureArgs e)
							{
								try
								{
									broker.sendResponseFailure(e);
								}
								catch (Exception ex){ }	
							}
						}
					);
					
					getVirtualSocket().sendAsync(args);
				}
			}
			catch (Exception ex)
			{
				raiseSendResponseFailure(sendResponseArgs, new Exception(StringExtensions.format("Could not send response. {0}", ex.getMessage()), ex));
				raiseSendResponseComplete(sendResponseArgs);
			}
		}
	}
	
	/**
	 * Recovers the response args from the send state. A closed socket replaces the underlying
	 * cause in the reported exception.
	 */
	private void sendResponseFailure(UdpSendFailureArgs e)
	{
		ICESendResponseArgs args = (ICESendResponseArgs)e.getState();
		
		Exception cause = e.getException();
		
		if (this.getIsClosed()) cause = new Exception("Socket closed.");
		
		raiseSendResponseFailure(args, new Exception(StringExtensions.format("Could not end sending response. {0}", cause.getMessage()), cause));
		raiseSendResponseComplete(args);
	}
	
	private void sendResponseSuccess(UdpSendSuccessArgs e)
	{
		ICESendResponseArgs args = (ICESendResponseArgs)e.getState();
		
		raiseSendResponseSuccess(args);
		raiseSendResponseComplete(args);
	}
	
	private void setSocket(UdpSocket value)
	{
		_socket = value;
	}
	
	private void setVirtualSocket(VirtualUdpSocket value)
	{
		_virtualSocket = value;
	}
	
	/**
	 * The flag is checked and set under the lock so only the first caller enters doListen; that
	 * caller runs receives on its own thread until one completes asynchronously.
	 */
	public void startListening() throws Exception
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
	 * Returns null for an acceptable response, or the exception to report as the failure. A
	 * binding request needs a binding response, the transaction IDs must match byte for byte over
	 * the request's length, and an error response becomes the exception for its error code.
	 */
	private Exception validateResponse(ICESendRequestArgs sendRequestArgs, STUNMessage response, TransportAddress receiveAddress)
	{	
		if (sendRequestArgs.getRequest() instanceof STUNBindingRequest && !(response instanceof STUNBindingResponse))
		{
			return new STUNInvalidResponseTypeException("Response type is invalid.");
		}
	
		for (int i = 0; i < ArrayExtensions.getLength(sendRequestArgs.getRequest().getTransactionId()); i++)
		{
			if (sendRequestArgs.getRequest().getTransactionId()[i] != response.getTransactionId()[i])
			{
				return new STUNInvalidTransactionIdException("Response transaction ID does not match request transaction ID.");
			}
		}
	
		STUNMessageType messageType = response.getMessageType();
		
		// Null-safe equality test for an error-response message type.
		if (messageType == null ? messageType == STUNMessageType.ErrorResponse : messageType.equals(STUNMessageType.ErrorResponse))
		{
			STUNErrorCodeAttribute errorCodeAttribute = response.getErrorCode();
			
			if (errorCodeAttribute == null)
			{
				return new STUNInvalidErrorCodeException("Error response received, but no error code was supplied.");
			}
			
			// Maps the error code to a specific STUN exception; an unmapped code yields an
			// unknown-error exception carrying the code.
			STUNException ex = STUNException.createException(errorCodeAttribute.getCode(), response);
			
			if (ex == null)
			{
				ex = new STUNUnknownErrorCodeException(StringExtensions.format("Server responded with an unknown error code ({0}).", IntegerExtensions.toString(Integer.valueOf(errorCodeAttribute.getCode()))), errorCodeAttribute.getCode());
			}
			
			return ex;
		}
		
		return null;
	}
	
	/**
	 * Assigned once in the constructor and reused for every receive through _listenArgs.
	 */
	private SingleAction<UdpReceiveSuccessArgs> _listenReceiveSuccessEvent;
	private SingleAction<UdpReceiveFailureArgs> _listenReceiveFailureEvent;
	private SingleAction<UdpReceiveCompleteArgs> _listenReceiveCompleteEvent;
}
