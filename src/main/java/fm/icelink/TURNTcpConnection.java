/*
 * Runs one client TCP connection on a TURN server, over either a TcpSocket or a VirtualTcpSocket,
 * and relays between that client and a TCP peer. A connection starts as Unknown and becomes
 * Control on an allocate request or ClientData on a connection-bind request. After startListening,
 * each finished receive starts the next until the socket closes. Received bytes go to
 * processBuffer, which parses STUN messages and passes them to process; process raises the
 * server's before and after events and sends the reply. A Control connection's connect request
 * opens a peer connection through its allocation and waits 30 seconds for a ClientData connection
 * to bind to it; from then on, bytes from the data connection are sent to the peer.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.Dynamic;
import fm.Holder;
import fm.IntegerHolder;
import fm.Log;
import fm.SingleAction;
import fm.TcpConnectArgs;
import fm.TcpConnectFailureArgs;
import fm.TcpConnectSuccessArgs;
import fm.TcpReceiveArgs;
import fm.TcpReceiveCompleteArgs;
import fm.TcpReceiveFailureArgs;
import fm.TcpReceiveSuccessArgs;
import fm.TcpSocket;
import fm.TimeoutTimer;

class TURNTcpConnection
extends Dynamic
{
	/**
	 * Set only when an allocate request yields a TURNTcpAllocation; connect requests fail with an
	 * allocation mismatch while it is null, and peer relaying goes through it.
	 */
	private TURNTcpAllocation _allocation;

	private TransportAddress _clientAddress;

	/**
	* Raised when data is received.
	*/
	private SingleAction<byte[]> _clientDataCallback;

	/**
	 * Set on a Control connection once a connection-bind has matched it to a ClientData
	 * connection.
	 */
	private TURNTcpConnection _clientDataConnection;

	/**
	 * -1 means no peer connection is pending or bound; a connect request sets a random value that
	 * the client sends back in its connection-bind.
	 */
	private long _connectionId;

	private TransportAddress _peerAddress;

	private Server _server;

	private TcpSocket _socket;

	/**
	 * Moves from Unknown to Control on allocate, or to ClientData on connection-bind, and never
	 * changes after that.
	 */
	private TURNTcpConnectionType _type;

	private VirtualTcpSocket _virtualSocket;

	/**
	 * Guarded by _listeningLock, so that startListening starts the receive loop only once.
	 */
	private boolean _listening = false;

	private Object _listeningLock = new Object();

	/**
	 * Built on the first receive and reused for every later receive on this connection.
	 */
	private TcpReceiveArgs _tcpReceiveArgs = null;

	/**
	 * Holds bytes that do not yet form a whole STUN message; it is used only while the type is not
	 * ClientData.
	 */
	private ByteCollection _receiveBuffer = new ByteCollection();

	/**
	 * Runs from a successful peer connect until a connection-bind stops it or the 30-second
	 * timeout clears it.
	 */
	private TimeoutTimer _receiveConnectionBindTimer = null;

	/**
	 * The three receive handlers are built in the constructor and placed on _tcpReceiveArgs by
	 * receive.
	 */
	private SingleAction<TcpReceiveSuccessArgs> _receiveSuccessEvent;

	private SingleAction<TcpReceiveFailureArgs> _receiveFailureEvent;

	private SingleAction<TcpReceiveCompleteArgs> _receiveCompleteEvent;


	private void doReceive()
		throws Exception
	{
		// A closed socket ends the receive loop, since receiveComplete calls back into this
		// method.
		if (!getIsClosed())
			receive();
	}
	
	
	/**
	 * Gets the client address.
	 * @return The client address.
	 */
	public TransportAddress getClientAddress() { return _clientAddress; }

	/**
	 * Gets the connection ID.
	 * @return The connection ID.
	 */
	public long getConnectionId() { return _connectionId; }

	/**
	 * Get a value indicating whether this socket is closed.
	 * @return A value indicating whether this socket is closed.
	 */
	public boolean getIsClosed()
	{
		// True if whichever socket is set reports closed; false when neither socket is set.
		return ((getSocket() != null && getSocket().getIsClosed()) || (getVirtualSocket() != null && getVirtualSocket().getIsClosed()));
	}

	/**
	 * Gets the peer address.
	 * @return The peer address.
	 */
	public TransportAddress getPeerAddress() { return _peerAddress; }

	/**
	 * Gets the server.
	 * @return The server.
	 */
	public Server getServer() { return _server; }

	/**
	 * Gets the socket.
	 * @return The socket.
	 */
	public TcpSocket getSocket() { return _socket; }

	/**
	 * Gets the type.
	 * @return The type.
	 */
	public TURNTcpConnectionType getType() { return _type; }

	/**
	 * Gets the virtual socket.
	 * @return The virtual socket.
	 */
	public VirtualTcpSocket getVirtualSocket() { return _virtualSocket; }


	/**
	 * Runs when the allocation's peer connect fails or times out. Both cases return the same
	 * connection-timeout-or-failure error to the client.
	 */
	private void onConnectFailure(TcpConnectFailureArgs e)
		throws Exception
	{
		TURNTcpConnectState state = (TURNTcpConnectState)e.getState();
		STUNConnectRequest request = state.getRequest();

		// set response
		if (e.getTimedOut())
		{
			Log.errorFormat(
				"Could not process TCP connect request for {0} to {1} - connection timed out.",
				new String[] {
					getClientAddress().toString(),
					getPeerAddress().toString() });
		}
		else
		{
			Log.errorFormat(
				"Could not process TCP connect request for {0} to {1} - connection failed ({2}).",
				new String[] {
					getClientAddress().toString(),
					getPeerAddress().toString(),
					e.getException().getMessage() });
		}
		// Clearing the peer address lets the client try another connect, because
		// processConnectRequest rejects a connect while a peer address is set.
		setPeerAddress(null);
		setConnectionId(-1);
		state.setResponse(getServer().createExceptionResponse(
			request,
			getClientAddress(),
			new STUNConnectionTimeoutOrFailureException()));

		// callback
		processConnectRequestCallback(state);
	}


	/**
	 * Runs when the peer connect succeeds. It sends the connect response with the new connection
	 * ID and registers this connection with the server, so that a later connection-bind can find
	 * it by that ID.
	 */
	private void onConnectSuccess(TcpConnectSuccessArgs e)
		throws Exception
	{
		TURNTcpConnectState state = (TURNTcpConnectState)e.getState();
		STUNConnectRequest request = state.getRequest();

		// set response
		if (Log.getIsDebugEnabled())
		{
			Log.debugFormat(
				"Processed TCP connect request from {0} to {1}.",
				new String[] {
					getClientAddress().toString(),
					getPeerAddress().toString() });
		}
		STUNConnectResponse response = new STUNConnectResponse(request.getTransactionId(), true);
		response.setConnectionId(new STUNConnectionIdAttribute(getConnectionId()));
		state.setResponse(response);
		// Must come before the timer starts, because the timeout handler removes the connection by
		// this same ID.
		getServer().addTcpConnection(this);

		TURNTcpConnection connection = this;
		_receiveConnectionBindTimer = new TimeoutTimer(new SingleAction<Object>()
		{
			@Override
			public void invoke(Object state)
			{
				try
				{
					connection.receiveConnectionBindTimeout(state);
				}
				catch (Exception ex) { }
			}
		}, null);
		// If no connection-bind stops this timer within 30 seconds, receiveConnectionBindTimeout
		// unregisters the connection and resets its peer state.
		_receiveConnectionBindTimer.start(30 * 1000); // 30 seconds

		// callback
		processConnectRequestCallback(state);
	}


	/**
	 * Picks a branch by request type. Each branch checks the connection type and raises the before
	 * event. A cancelled event gives an error response built from the event's cancelled error;
	 * otherwise the server or the local helper builds the reply and the after event is raised.
	 * Thrown exceptions become exception responses. The reply goes to callback, and a null reply
	 * (an indication that threw, or a request type not handled here) means nothing is sent. A
	 * connect request returns early, and its callback is invoked later from
	 * processConnectRequestCallback.
	 */
	private void process(STUNMessage request, SingleAction<STUNMessage> callback)
		throws
			STUNBadRequestException,
			STUNUnauthorizedException,
			STUNStaleNonceException,
			STUNAllocationMismatchException,
			Exception,
			STUNUnsupportedTransportProtocolException,
			STUNWrongCredentialsException,
			STUNConnectionAlreadyExistsException
	{
		STUNMessage response = null;

		try
		{
			ServerEventArgs e = new ServerEventArgs(getServer(), getClientAddress());
			byte[] longTermKeyBytes = null;

			if (request instanceof STUNAllocateRequest)
			{
				if (Log.getIsDebugEnabled())
					Log.debugFormat("Processing TCP allocate request from {0}.", new String[] { getClientAddress().toString() });

				// A connection can be allocated only once. Any later allocate or connection-bind
				// on it is a bad request; an allocate that failed, as the first one is challenged,
				// may be sent again.
				if (getType() == TURNTcpConnectionType.ClientData || _allocation != null)
					throw new STUNBadRequestException();

				setType(TURNTcpConnectionType.Control);

				// BeforeAllocate
				e.setAllocateInfo(new AllocateInfo(request));
				if (getServer().raiseBeforeEvent(EventType.BeforeAllocate, ProtocolType.Tcp, e))
				{
					// Holders act as out parameters: the server fills in the long-term key and the
					// allocation it created.
					Holder<byte[]> longTermKeyBytesOutHolder = new Holder<byte[]>(longTermKeyBytes);
					TURNAllocation allocation = null;
					Holder<TURNAllocation> allocationHolder = new Holder<TURNAllocation>(allocation);
					response = getServer().processAllocateRequest(
						(STUNAllocateRequest)request,
						ProtocolType.Tcp,
						getClientAddress(),
						longTermKeyBytesOutHolder,
						allocationHolder);
					longTermKeyBytes = longTermKeyBytesOutHolder.getValue();
					allocation = allocationHolder.getValue();

					// An allocation that is not a TURNTcpAllocation leaves _allocation null.
					if (allocation instanceof TURNTcpAllocation)
					{
						_allocation = (TURNTcpAllocation)allocation;
					}

					// AfterAllocate
					e.setAllocateInfo(new AllocateInfo(request, response));
					getServer().raiseAfterEvent(EventType.AfterAllocate, ProtocolType.Tcp, e);

					if (Log.getIsDebugEnabled())
					{
						Log.debugFormat(
							"Processed TCP allocate request from {0}.",
							new String[] { getClientAddress().toString() });
					}
				}
				else
				{
					response = getServer().createErrorResponse(request, getClientAddress(), e.getCancelledError());
				}
			}
			else if (request instanceof STUNRefreshRequest)
			{
				if (Log.getIsDebugEnabled())
					Log.debugFormat("Processing TCP refresh request from {0}.", new String[] { getClientAddress().toString() });

				// Refresh, create-permission and connect are accepted only on a connection that
				// has already taken the Control role.
				if (getType() != TURNTcpConnectionType.Control)
					throw new STUNBadRequestException();

				// BeforeRefresh
				e.setRefreshInfo(new RefreshInfo(request));
				if (getServer().raiseBeforeEvent(EventType.BeforeRefresh, ProtocolType.Tcp, e))
				{
					Holder<byte[]> longTermKeyBytesOutHolder = new Holder<byte[]>(longTermKeyBytes);
					response = getServer().processRefreshRequest(
						(STUNRefreshRequest)request,
						getClientAddress(),
						longTermKeyBytesOutHolder);
					longTermKeyBytes = longTermKeyBytesOutHolder.getValue();

					// AfterRefresh
					e.setRefreshInfo(new RefreshInfo(request, response));
					getServer().raiseAfterEvent(EventType.AfterRefresh, ProtocolType.Tcp, e);

					if (Log.getIsDebugEnabled())
					{
						Log.debugFormat(
							"Processed TCP refresh request from {0}.",
							new String[] { getClientAddress().toString() });
					}
				}
				else
				{
					response = getServer().createErrorResponse(request, getClientAddress(), e.getCancelledError());
				}
			}
			else if (request instanceof STUNCreatePermissionRequest)
			{
				if (Log.getIsDebugEnabled())
					Log.debugFormat("Processing TCP create-permission request from {0}.", new String[] { getClientAddress().toString() });

				if (getType() != TURNTcpConnectionType.Control)
					throw new STUNBadRequestException();

				// BeforeCreatePermission
				e.setCreatePermissionInfo(new CreatePermissionInfo(request));
				if (getServer().raiseBeforeEvent(EventType.BeforeCreatePermission, ProtocolType.Tcp, e))
				{
					Holder<byte[]> longTermKeyBytesOutHolder = new Holder<byte[]>(longTermKeyBytes);
					response = getServer().processCreatePermissionRequest(
						(STUNCreatePermissionRequest)request,
						getClientAddress(),
						longTermKeyBytesOutHolder);
					longTermKeyBytes = longTermKeyBytesOutHolder.getValue();

					// AfterCreatePermission
					e.setCreatePermissionInfo(new CreatePermissionInfo(request, response));
					getServer().raiseAfterEvent(EventType.AfterCreatePermission, ProtocolType.Tcp, e);

					if (Log.getIsDebugEnabled())
					{
						Log.debugFormat(
							"Processed TCP create-permission request from {0}.",
							new String[] { getClientAddress().toString() });
					}
				}
				else
				{
					response = getServer().createErrorResponse(request, getClientAddress(), e.getCancelledError());
				}
			}
			else if (request instanceof STUNConnectRequest)
			{
				if (Log.getIsDebugEnabled())
					Log.debugFormat("Processing TCP connect request from {0}.", new String[] { getClientAddress().toString() });

				if (getType() != TURNTcpConnectionType.Control)
					throw new STUNBadRequestException();

				// BeforeConnect
				e.setConnectInfo(new ConnectInfo(request));
				if (getServer().raiseBeforeEvent(EventType.BeforeConnect, ProtocolType.Tcp, e))
				{
					// The state carries the request, the event args and the callback through the
					// asynchronous peer connect, and comes back as the connect args state.
					TURNTcpConnectState state = new TURNTcpConnectState();
					state.setRequest((STUNConnectRequest)request);
					state.setResponse(null);
					state.setServerArgs(e);
					state.setCallback(callback);

					Holder<byte[]> longTermKeyBytesOutHolder = new Holder<byte[]>(longTermKeyBytes);
					processConnectRequest(state, longTermKeyBytesOutHolder);
					longTermKeyBytes = longTermKeyBytesOutHolder.getValue();
					// Skipping the code below means the callback is not called now;
					// onConnectSuccess or onConnectFailure calls it through
					// processConnectRequestCallback. An exception thrown before the connect starts
					// still reaches the catch below and is answered at once.
					return; // return here to wait for a response
				}
				else
				{
					response = getServer().createErrorResponse(request, getClientAddress(), e.getCancelledError());
				}
			}
			else if (request instanceof STUNConnectionBindRequest)
			{
				if (Log.getIsDebugEnabled())
					Log.debugFormat("Processing TCP connection-bind request from {0}.", new String[] { getClientAddress().toString() });

				if (getType() != TURNTcpConnectionType.Unknown)
					throw new STUNBadRequestException();

				// Set before the event is raised, so a cancelled or failed bind still leaves the
				// connection as ClientData, and processBuffer stops parsing its bytes as STUN.
				setType(TURNTcpConnectionType.ClientData);

				// BeforeConnectionBind
				e.setConnectionBindInfo(new ConnectionBindInfo(request));
				if (getServer().raiseBeforeEvent(EventType.BeforeConnectionBind, ProtocolType.Tcp, e))
				{
					Holder<byte[]> longTermKeyBytesOutHolder = new Holder<byte[]>(longTermKeyBytes);
					response = processConnectionBindRequest(
						(STUNConnectionBindRequest)request,
						longTermKeyBytesOutHolder);
					longTermKeyBytes = longTermKeyBytesOutHolder.getValue();

					// AfterConnectionBind
					e.setConnectionBindInfo(new ConnectionBindInfo(request, response));
					getServer().raiseAfterEvent(EventType.AfterConnectionBind, ProtocolType.Tcp, e);

					if (Log.getIsDebugEnabled())
					{
						Log.debugFormat(
							"Processed TCP connection-bind request from {0}.",
							new String[] { getClientAddress().toString() });
					}
				}
				else
				{
					response = getServer().createErrorResponse(request, getClientAddress(), e.getCancelledError());
				}
			}
			// The integrity and fingerprint attributes are added only when authentication produced
			// a long-term key.
			if (longTermKeyBytes != null)
			{
				response.setMessageIntegrity(new STUNMessageIntegrityAttribute(longTermKeyBytes));
				response.setFingerprint(new STUNFingerprintAttribute());
			}
		}
		catch (Exception ex)
		{
			// An indication gets no reply, so response stays null and processBufferCallback sends
			// nothing.
			if (request.getMessageType() != STUNMessageType.Indication)
			{
				response = getServer().createExceptionResponse(request, getClientAddress(), ex);
			}
		}

		callback.invoke(response);
	}


	private void processBuffer(byte[] buffer)
		throws
			Exception,
			STUNBadRequestException,
			STUNUnauthorizedException,
			STUNStaleNonceException,
			STUNAllocationMismatchException,
			STUNUnsupportedTransportProtocolException,
			STUNWrongCredentialsException,
			STUNConnectionAlreadyExistsException
	{
		// Control and Unknown connections collect bytes until a whole STUN message parses. Only
		// the parsed length is removed from the front. Every whole message in the buffer is
		// handled; bytes that follow a connection-bind go on as client data.
		if (getType() != TURNTcpConnectionType.ClientData)
		{
			_receiveBuffer.addRange(buffer);

			STUNMessage request;
			do
			{
				int length = 0;
				IntegerHolder lengthOut = new IntegerHolder(length);
				// The whole buffer is parsed from its start; a null result means no complete
				// message is there yet, and the bytes wait for the next receive. lengthOut
				// receives the byte count of the parsed message.
				request = STUNMessage.parseBytes(_receiveBuffer.toArray(), lengthOut);
				length = lengthOut.getValue();

				if (request != null)
				{
					// Only the parsed message is removed. For example, 120 buffered bytes that
					// hold a 100-byte bind leave 20 bytes.
					_receiveBuffer.removeRange(0, length);

					TURNTcpConnection connection = this;
					// For most requests the reply is sent before the next loop pass; for a connect
					// it is sent later.
					process(request, new SingleAction<STUNMessage>()
					{
						@Override
						public void invoke(STUNMessage response)
						{
							try
							{
								connection.processBufferCallback(response);
							}
							catch (Exception ex) { }
						}
					});
				}
			}
			while (request != null && getType() != TURNTcpConnectionType.ClientData);

			// A bind handled in the loop has already installed _clientDataCallback, through
			// updateWithClientDataConnection, before this check runs. So in the 100-plus-20
			// example the 20 trailing bytes are passed on here. They are removed even when no
			// callback is set.
			if (getType() == TURNTcpConnectionType.ClientData && _receiveBuffer.getCount() > 0)
			{
				byte[] rest = _receiveBuffer.toArray();
				_receiveBuffer.removeRange(0, rest.length);
				if (_clientDataCallback != null)
					_clientDataCallback.invoke(rest);
			}
		}
		else
		{
			// A ClientData connection passes each received buffer on as it is, without buffering
			// it.
			if (_clientDataCallback != null)
				_clientDataCallback.invoke(buffer);
		}
	}


	private void processBufferCallback(STUNMessage response)
		throws Exception
	{
		if (response != null)
			sendResponse(response);
	}


	/**
	 * Checks the nonce and credentials as for an allocation, then finds the Control connection
	 * registered under the given connection ID and binds this connection to it. A missing ID, an
	 * unknown ID or a refused bind gives a bad request.
	 */
	private STUNMessage processConnectionBindRequest(STUNConnectionBindRequest request, Holder<byte[]> longTermKeyBytesHolder)
		throws
			STUNUnauthorizedException,
			STUNStaleNonceException,
			STUNBadRequestException,
			Exception
	{
		getServer().checkNonce(request, getClientAddress(), RelayOperation.Allocate);
		getServer().authenticate(request, getClientAddress(), RelayOperation.Allocate, longTermKeyBytesHolder);

		// validate
		STUNConnectionIdAttribute connectionId = request.getConnectionId();
		if (connectionId == null)
			throw new STUNBadRequestException();

		// get connection
		TURNTcpConnection connection = null;
		Holder<TURNTcpConnection> connectionHolder = new Holder<TURNTcpConnection>(connection);
		// Only connections registered by onConnectSuccess, and not yet removed by the timeout, can
		// be found here.
		if (getServer().tryGetTcpConnection(connectionId.getConnectionId(), connectionHolder) == false)
			throw new STUNBadRequestException();
		connection = connectionHolder.getValue();

		// update connection
		if (!connection.updateWithClientDataConnection(this))
			throw new STUNBadRequestException();

		return new STUNConnectionBindResponse(request.getTransactionId(), true);
	}


	/**
	 * Checks credentials, the allocation and the peer address, then claims the peer address and a
	 * new connection ID before starting an asynchronous connect through the allocation. The reply
	 * comes through the success or failure handler.
	 */
	private void processConnectRequest(TURNTcpConnectState state, Holder<byte[]> longTermKeyBytesHolder)
		throws
			STUNUnauthorizedException,
			STUNStaleNonceException,
			STUNAllocationMismatchException,
			STUNBadRequestException,
			STUNConnectionAlreadyExistsException,
			Exception
	{
		STUNConnectRequest request = state.getRequest();

		getServer().checkNonce(request, getClientAddress(), RelayOperation.Allocate);
		getServer().authenticate(request, getClientAddress(), RelayOperation.Allocate, longTermKeyBytesHolder);

		// validate
		if (_allocation == null)
			throw new STUNAllocationMismatchException();
		STUNXorPeerAddressAttribute xorPeerAddress = request.getXorPeerAddress();
		if (xorPeerAddress == null)
			throw new STUNBadRequestException();
		TransportAddress peerAddress = new TransportAddress(xorPeerAddress.getIPAddress(), xorPeerAddress.getPort());
		// Only one peer connection per Control connection; this also rejects a second connect
		// while the first is still pending.
		if (getPeerAddress() != null)
		{
			if (Log.getIsErrorEnabled())
			{
				Log.errorFormat(
					"Could not process TCP connect request for {0} to {1} - connection already exists to {2}.",
					new String[] {
						getClientAddress().toString(),
						peerAddress.toString(),
						getPeerAddress().toString() });
			}
			throw new STUNConnectionAlreadyExistsException();
		}

		setPeerAddress(peerAddress);
		// Four secure random bytes read in network byte order form the connection ID the client
		// must present in its connection-bind.
		setConnectionId(BitAssistant.toLongFromIntegerNetwork( Crypto.secureRandom(4), 0));

		TcpConnectArgs connectArgs = new TcpConnectArgs(
			getPeerAddress().getIPAddress(),
			getPeerAddress().getPort(),
			state);
		// The connect attempt gives up after 30 seconds and then reaches onConnectFailure with a
		// timed-out flag.
		connectArgs.setTimeout(30 * 1000); // 30 seconds

		TURNTcpConnection connection = this;
		connectArgs.setOnSuccess(new SingleAction<TcpConnectSuccessArgs>()
		{
			@Override
			public void invoke(TcpConnectSuccessArgs e)
			{
				try
				{
					connection.onConnectSuccess(e);
				}
				catch (Exception ex) { }
			}
		});
		connectArgs.setOnFailure(new SingleAction<TcpConnectFailureArgs>()
		{
			@Override
			public void invoke(TcpConnectFailureArgs e)
			{
				try
				{
					connection.onConnectFailure(e);
				}
				catch (Exception ex) { }
			}
		});

		_allocation.connect(connectArgs);
	}


	/**
	 * Finishes a connect started by process: it raises AfterConnect with the request and the
	 * response, then sends the response through the stored callback.
	 */
	private void processConnectRequestCallback(TURNTcpConnectState state)
	{
		state.getServerArgs().setConnectInfo(new ConnectInfo(state.getRequest(), state.getResponse()));
		getServer().raiseAfterEvent(EventType.AfterConnect, ProtocolType.Tcp, state.getServerArgs());

		if (Log.getIsDebugEnabled())
		{
			Log.debugFormat(
				"Processed TCP connect request from {0}.",
				new String[] { getClientAddress().toString() });
		}

		state.getCallback().invoke(state.getResponse());
	}
	
	
	/**
	 * Starts one asynchronous receive on the real socket if there is one, otherwise on the virtual
	 * socket. If starting it throws, that socket is closed, so getIsClosed turns true and the loop
	 * stops.
	 */
	private void receive()
		throws Exception
	{
		try
		{
			if (_tcpReceiveArgs == null)
			{
				TcpReceiveArgs args = new TcpReceiveArgs(null);
				args.setOnSuccess(_receiveSuccessEvent);
				args.setOnFailure(_receiveFailureEvent);
				args.setOnComplete(_receiveCompleteEvent);
				_tcpReceiveArgs = args;
			}
			if (getSocket() != null) getSocket().receiveAsync(_tcpReceiveArgs);
			else getVirtualSocket().receiveAsync(_tcpReceiveArgs);
		}
		catch (Exception exception)
		{
			if (Log.getIsDebugEnabled()) Log.debug(fm.StringExtensions.format("Could not receive on server TCP socket. {0}", exception.getMessage()));
			if (getSocket() != null) getSocket().close();
			else getVirtualSocket().close();
		}
	}
	
	
	/**
	 * Each completed receive starts the next one, which keeps the connection reading until it
	 * closes.
	 */
	private void receiveComplete(TcpReceiveCompleteArgs e)
		throws Exception
	{
		if (!getIsClosed())
			doReceive();
	}


	/**
	 * Called on the timer's thread when no connection-bind arrived in time. Unregistering makes
	 * later binds with this ID fail, and the reset lets the client send a new connect.
	 */
	private void receiveConnectionBindTimeout(Object state)
	{
		if (Log.getIsErrorEnabled())
		{
			Log.errorFormat(
				"Peer data connection from {0} to {1} has timed out and is being removed.",
				new String[] {
					getClientAddress().toString(),
					getPeerAddress().toString() });
		}

		getServer().removeTcpConnection(getConnectionId());
		setPeerAddress(null);
		setConnectionId(-1);

		_receiveConnectionBindTimer = null;
	}


	private void receiveFailure(TcpReceiveFailureArgs e)
	{
	}
	
	
	/**
	 * Any exception from processing a buffer is dropped here; bytes removed from the buffer before
	 * the exception stay removed.
	 */
	private void receiveSuccess(TcpReceiveSuccessArgs e) throws Exception, STUNBadRequestException, STUNUnauthorizedException, STUNStaleNonceException, STUNAllocationMismatchException, STUNUnsupportedTransportProtocolException, STUNWrongCredentialsException, STUNConnectionAlreadyExistsException
	{
		try
		{
			processBuffer(e.getBuffer());
		}
		catch (Exception exception)
		{
		}
	}


	/**
	 * Invoked through the callback installed on the bound ClientData connection. It sends that
	 * connection's bytes to the peer address recorded by the connect request.
	 */
	private void relayBufferToPeer(byte[] buffer)
		throws Exception
	{
		if (getType() != TURNTcpConnectionType.Control)
			throw new Exception("Only control connections can relay data to a peer connection.");
		_allocation.sendToPeer(getPeerAddress(), buffer);
	}


	private void sendResponse(STUNMessage response)
		throws Exception
	{
		// The real socket takes precedence when both are set, matching receive and the
		// constructor.
		if (getSocket() != null) getSocket().send(response.getBytes());
		else getVirtualSocket().send(response.getBytes());
	}
	
	
	private void setClientAddress(TransportAddress value) { _clientAddress = value; }
	
	
	private void setConnectionId(long value) { _connectionId = value; }


	private void setPeerAddress(TransportAddress value) { _peerAddress = value; }


	private void setServer(Server value) { _server = value; }
	
	
	private void setSocket(TcpSocket value) { _socket = value; }


	private void setType(TURNTcpConnectionType value) { _type = value; }
	
	
	private void setVirtualSocket(VirtualTcpSocket value) { _virtualSocket = value; }


	public void startListening() throws Exception
	{
		// Only the flag is checked and set under the lock, so concurrent callers start the receive
		// loop at most once, and doReceive runs outside the lock.
		synchronized (_listeningLock)
		{
			if (_listening) return;
			_listening = true;
		}
		doReceive();
	}
	
	
	public TURNTcpConnection(Server server, TcpSocket socket, VirtualTcpSocket virtualSocket) throws Exception, STUNBadRequestException, STUNUnauthorizedException, STUNStaleNonceException, STUNAllocationMismatchException, STUNUnsupportedTransportProtocolException, STUNWrongCredentialsException, STUNConnectionAlreadyExistsException
	{
		setServer(server);
		setSocket(socket);
		setVirtualSocket(virtualSocket);
		setType(TURNTcpConnectionType.Unknown);
		setConnectionId(-1);
		// The client address is read from the real socket when one is given, otherwise from the
		// virtual socket; if both are null this line throws.
		setClientAddress(socket != null ? new TransportAddress(socket.getRemoteIPAddress(), socket.getRemotePort()) : new TransportAddress(virtualSocket.getRemoteIPAddress(), virtualSocket.getRemotePort()));
		setPeerAddress(null);
		
		TURNTcpConnection connection = this;
		// Each handler forwards to this connection and discards exceptions, so none reaches the
		// socket that invoked it.
		_receiveSuccessEvent = new SingleAction<TcpReceiveSuccessArgs>()
		{
			public void invoke(TcpReceiveSuccessArgs e)
			{
				try
				{
					connection.receiveSuccess(e);
				}
				catch (Exception exception) { }
			}
		};
		
		_receiveFailureEvent = new SingleAction<TcpReceiveFailureArgs>()
		{
			public void invoke(TcpReceiveFailureArgs e)
			{
				try
				{
					connection.receiveFailure(e);
				}
				catch (Exception exception) { }
			}
		};
		
		_receiveCompleteEvent = new SingleAction<TcpReceiveCompleteArgs>()
		{
			public void invoke(TcpReceiveCompleteArgs e)
			{
				try
				{
					connection.receiveComplete(e);
				}
				catch (Exception exception) { }
			}
		};
	}


	/**
	 * Updates the connection with a client data callback.
	 * @param clientDataCallback The client data callback.
	 */
	public void updateWithClientDataCallback(SingleAction<byte[]> clientDataCallback)
		throws Exception
	{
		// Only a ClientData connection may have a data callback, since only its bytes skip STUN
		// parsing.
		if (getType() != TURNTcpConnectionType.ClientData)
		{
			throw new Exception("Only client data connections can be updated with a client data callback.");
		}

		_clientDataCallback = clientDataCallback;
	}


	/**
	 * Updates the connection with a client data connection.
	 * @param clientDataConnection The client data connection.
	 */
	public boolean updateWithClientDataConnection(TURNTcpConnection clientDataConnection)
		throws Exception
	{
		// Called on the Control connection by the ClientData connection's bind. The bind takes
		// effect only while the bind timer exists and stop() reports true; otherwise it returns
		// false and the bind is answered with a bad request.
		if (getType() != TURNTcpConnectionType.Control)
		{
			throw new Exception("Only control connections can be updated with a client data connection.");
		}

		boolean updated;
		// Read once, as the timeout may clear the field on the timer thread meanwhile.
		TimeoutTimer receiveConnectionBindTimer = _receiveConnectionBindTimer;
		if (receiveConnectionBindTimer != null && receiveConnectionBindTimer.stop())
		{
			_clientDataConnection = clientDataConnection;
			TURNTcpConnection connection = this;
			// Wires client-to-peer traffic: each buffer the data connection receives is passed to
			// this connection's relayBufferToPeer.
			_clientDataConnection.updateWithClientDataCallback(new SingleAction<byte[]>()
			{
				@Override
				public void invoke(byte[] buffer)
				{
					try
					{
						connection.relayBufferToPeer(buffer);
					}
					catch (Exception ex) { }
				}
			});
			// Gives the allocation the data connection together with the peer address recorded by
			// the connect.
			_allocation.relayPeerData(getPeerAddress(), clientDataConnection);
			updated = true;
		}
		else
		{
			updated = false;
		}

		return updated;
	}
}
