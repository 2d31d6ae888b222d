/*
 * Runs a STUN binding server and a TURN-style relay on one UDP port, with an optional TCP
 * listener, using either real sockets or sockets of a virtual adapter. Datagrams come in through
 * the udpReceive/doUdpReceive loop, are parsed in processBuffer, and process sends them to one
 * handler per message kind; any response goes back through sendResponse on the listening socket.
 * Relay requests pass checkNonce and then authenticate against the callback given to enableRelay,
 * and the long-term key that comes out of that signs the response. Allocations, UDP port
 * reservations and TCP connections are kept in maps, and the allocation, reservation and
 * TCP-connection maps each have their own lock object. A self-restarting timer replaces the nonce
 * every hour. start must run before any traffic is handled, and stop tears down the timer,
 * sockets, reservations and allocations in that order.
 */
package fm.icelink;

/**
 * A relay and STUN server.
 */
public class Server extends fm.Dynamic
{
	/**
	 * Static, so every Server instance shares this one lock, although the _nextUdpPort counter it
	 * guards belongs to each instance. tryAllocateUdpSocket holds it only while choosing a port.
	 */
	private static Object _nextUdpPortLock = new Object();

	/**
	 * The TCP counterpart of the lock above: a class-wide lock around the per-instance
	 * _nextTcpPort that tryAllocateTcpSocket uses.
	 */
	private static Object _nextTcpPortLock = new Object();

	/**
	 * Listening UDP socket for real networking. It is null when a virtual adapter is set, and many
	 * send and close paths choose between it and _virtualUdpSocket by testing it for null.
	 */
	private fm.UdpSocket _udpSocket = null;

	/**
	 * Listening TCP socket, created by start only when TCP relaying is on and no virtual adapter
	 * is set. createTcpSocket also uses whether it is null to decide between real and virtual
	 * relay TCP sockets.
	 */
	private fm.TcpSocket _tcpSocket = null;

	/**
	 * Virtual counterpart of _udpSocket; start sets it only when a virtual adapter is configured.
	 */
	private fm.icelink.VirtualUdpSocket _virtualUdpSocket = null;

	/**
	 * Virtual listening TCP socket; start sets it only when there is a virtual adapter and TCP
	 * relaying is enabled.
	 */
	private fm.icelink.VirtualTcpSocket _virtualTcpSocket = null;

	/**
	 * start sets it before any socket is bound, and stop clears it first. The receive and accept
	 * completion handlers start a new receive or accept only while it is true.
	 */
	private boolean _running = false;

	/**
	 * Current nonce. processNonce replaces it each time the hourly timer fires; checkNonce
	 * compares requests against it, and createExceptionResponse attaches it to 401 and 438 errors.
	 */
	private java.lang.String _nonce = null;

	/**
	 * Realm sent with 401 and 438 error responses. The constructor fills it with a random value.
	 */
	private java.lang.String _realm;

	/**
	 * Relay authentication callback. Null means relaying is off, and process then ignores every
	 * message except binding requests.
	 */
	private fm.SingleFunction<fm.icelink.RelayAuthenticateArgs, fm.icelink.RelayAuthenticateResult> _relayAuthenticate = null;

	/**
	 * When false, checkNonce accepts every request whatever nonce it carries.
	 */
	private boolean _staleNonceSecurity;

	/**
	 * One-shot timer for the next nonce rotation. Each rotation replaces it with a new timer.
	 */
	private fm.TimeoutTimer _nonceTimer;

	/**
	 * Lower bound of relay ports. The default, 49152, is the start of the dynamic port range.
	 */
	private int __relayPortMin = 49152;

	/**
	 * Upper bound of relay ports. The port allocators wrap their next-port counter back to the
	 * minimum once it passes this value.
	 */
	private int __relayPortMax = 65535;

	/**
	 * When this is non-null at start, the server creates only virtual sockets, bound to this
	 * adapter's IP address.
	 */
	private fm.icelink.VirtualAdapter _virtualAdapter;

	/**
	 * Built lazily by udpReceive and reused for every receive, so the same three callbacks stay
	 * attached.
	 */
	private fm.UdpReceiveArgs _udpReceiveArgs = null;

	/**
	 * Built lazily by tcpAccept and reused for every accept.
	 */
	private fm.TcpAcceptArgs _tcpAcceptArgs = null;

	/**
	 * Active relay allocations keyed by the client's transport address string, so one client
	 * address holds at most one allocation.
	 */
	private java.util.HashMap<String, fm.icelink.TURNAllocation> _allocations = new java.util.HashMap<String, fm.icelink.TURNAllocation>();

	/**
	 * Guards _allocations. Java monitors are reentrant, so removeAllocation can take this lock
	 * again from callers that already hold it.
	 */
	private java.lang.Object _allocationsLock = new Object();

	/**
	 * UDP sockets bound in advance for the next-higher port of an even-port request. They are
	 * keyed by the Base64 text of the 8-byte reservation token.
	 */
	private java.util.HashMap<String, fm.UdpSocket> _reservations = new java.util.HashMap<String, fm.UdpSocket>();

	/**
	 * Virtual-socket twin of _reservations, used when _udpSocket is null.
	 */
	private java.util.HashMap<String, fm.icelink.VirtualUdpSocket> _virtualReservations = new java.util.HashMap<String, fm.icelink.VirtualUdpSocket>();

	/**
	 * Guards both reservation maps.
	 */
	private java.lang.Object _reservationsLock = new Object();

	/**
	 * Next UDP relay port to try. Zero means it has not been set yet; the first allocation sets it
	 * to the relay port minimum.
	 */
	private int _nextUdpPort = 0;

	/**
	 * Next TCP relay port to try, with the same zero sentinel.
	 */
	private int _nextTcpPort = 0;

	/**
	 * TCP relay connections keyed by the decimal string of their connection id.
	 */
	private java.util.HashMap<String, fm.icelink.TURNTcpConnection> _tcpConnections = new java.util.HashMap<String, fm.icelink.TURNTcpConnection>();

	private java.lang.Object _tcpConnectionsLock = new Object();

	/**
	 * Fixed at construction. It decides whether start binds a TCP listener and whether stop closes
	 * one.
	 */
	private boolean __tcpEnabled;

	/**
	 * Handler list raised by raiseAfterEvent once a request has been handled.
	 */
	private fm.SingleAction<ServerEventArgs> _requestProcessed;

	/**
	 * combine chains the new handler onto the existing list, so repeated calls add handlers rather
	 * than replace them.
	 */
	public void addRequestProcessed(fm.SingleAction<ServerEventArgs> value)
	{
		_requestProcessed = fm.Delegate.<ServerEventArgs>combine(_requestProcessed, value);
	}

	/**
	 * Handler list raised by raiseBeforeEvent before a request is handled. A handler can cancel
	 * the request through the event args.
	 */
	private fm.SingleAction<ServerEventArgs> _requestReceived;

	public void addRequestReceived(fm.SingleAction<ServerEventArgs> value)
	{
		_requestReceived = fm.Delegate.<ServerEventArgs>combine(_requestReceived, value);
	}

	/**
	 * Registers a TCP relay connection under its id as a string, so tryGetTcpConnection can find
	 * it later.
	 */
	void addTcpConnection(final fm.icelink.TURNTcpConnection connection)
	{
		synchronized (_tcpConnectionsLock) 
		{
			fm.HashMapExtensions.<fm.icelink.TURNTcpConnection>add(_tcpConnections, fm.LongExtensions.toString(connection.getConnectionId()), connection);
		}
	}

	/**
	 * Calls tryAllocateTcpSocket again and again until it returns true. Each call moves the shared
	 * port counter forward, so every attempt tries a new port.
	 */
	private void allocateTcpSocket(final fm.icelink.TransportAddress remoteAddress, final fm.Holder<fm.TcpSocket> socket, final fm.Holder<fm.icelink.VirtualTcpSocket> virtualSocket) throws java.lang.Exception
	{
		boolean retry;

		do
		{
			retry = tryAllocateTcpSocket(remoteAddress, socket, virtualSocket);
		}
		while (!(retry));
	}

	/**
	 * Same retry loop for UDP. An attempt can also fail after the primary port binds: if the
	 * next-higher reservation cannot be bound, the primary socket is closed and a fresh pair is
	 * tried on the next round.
	 */
	private void allocateUdpSocket(final fm.icelink.STUNEvenPortAttribute evenPort, final fm.icelink.TransportAddress remoteAddress, final fm.Holder<fm.UdpSocket> socket, final fm.Holder<fm.icelink.VirtualUdpSocket> virtualSocket, final fm.Holder<byte[]> reservation) throws java.lang.Exception
	{
		boolean retry;

		do
		{
			retry = tryAllocateUdpSocket(evenPort, remoteAddress, socket, virtualSocket, reservation);
		}
		while (!(retry));
	}

	/**
	 * Turns the result of tryAuthenticate into an exception. Missing credentials and wrong
	 * credentials differ only in log level; both throw STUNUnauthorizedException, which process
	 * catches and turns into an error response.
	 */
	void authenticate(final fm.icelink.STUNMessage request, final fm.icelink.TransportAddress remoteAddress, final fm.icelink.RelayOperation operation, final fm.Holder<byte[]> longTermKeyBytes) throws java.lang.Exception
	{
		boolean missingCredentials = false;
		// tryAuthenticate uses this holder to report whether the credential attributes were
		// absent.
		fm.BooleanHolder missingCredentialsHolder = new fm.BooleanHolder(missingCredentials);
		boolean authenticated = tryAuthenticate(request, operation, missingCredentialsHolder, longTermKeyBytes);
		missingCredentials = missingCredentialsHolder.getValue();

		if (!(authenticated))
		{
			if (missingCredentials)
			{
				if (fm.Log.getIsDebugEnabled())
				{
					fm.Log.debugFormat("Could not process {0} request for {1} - missing credentials.", new java.lang.String[] { getRelayOperationName(operation), remoteAddress.toString() });
				}
			}
			else
			{
				if (fm.Log.getIsWarnEnabled())
				{
					fm.Log.warnFormat("Could not process {0} request for {1} - authentication failed.", new java.lang.String[] { getRelayOperationName(operation), remoteAddress.toString() });
				}
			}

			// Thrown for both cases, so the client gets the same error whether it omitted
			// credentials or sent wrong ones.
			throw new fm.icelink.STUNUnauthorizedException();
		}
	}

	/**
	 * Ties a later request to the identity the allocation was created with: the username and realm
	 * must both equal the allocation's. A request without username, realm or message integrity is
	 * refused. The integrity itself was already checked by authenticate.
	 */
	private boolean authorize(final fm.icelink.TURNAllocation allocation, final fm.icelink.STUNMessage request)
	{
		boolean authorized = false;
		fm.icelink.STUNUsernameAttribute username = request.getUsername();
		fm.icelink.STUNRealmAttribute realm = request.getRealm();
		fm.icelink.STUNMessageIntegrityAttribute messageIntegrity = request.getMessageIntegrity();

		if (username != null && realm != null && messageIntegrity != null)
		{
			java.lang.String allocationUsername = allocation.getUsername();
			java.lang.String allocationRealm = allocation.getRealm();

			// Null-safe equality: a null value on the allocation matches only a null value in the
			// request.
			if (((allocationUsername == null) ? allocationUsername == username.getValue() : allocationUsername.equals(username.getValue())) && ((allocationRealm == null) ? allocationRealm == realm.getValue() : allocationRealm.equals(realm.getValue())))
			{
				authorized = true;
			}
		}

		return authorized;
	}

	/**
	 * When stale-nonce security is off, returns true without looking at the request. When it is
	 * on, the request must carry a nonce equal to the current _nonce, so a client still holding
	 * the nonce from before the last hourly rotation gets a mismatch.
	 */
	boolean checkNonce(final fm.icelink.STUNMessage request, final fm.BooleanHolder missingNonce) throws java.lang.Exception
	{
		boolean valid = true;

		if (!(getStaleNonceSecurity()))
		{
			missingNonce.setValue(false);
		}
		else
		{
			final fm.icelink.STUNNonceAttribute nonce = request.getNonce();

			// A request with no nonce attribute at all is flagged separately, so the caller can
			// throw an unauthorized error instead of a stale-nonce one.
			if (nonce == null)
			{
				missingNonce.setValue(true);
				valid = false;
			}
			else
			{
				missingNonce.setValue(false);
				final String nonceValue = nonce.getValue();

				// A null nonce value matches only while _nonce is also null.
				if (nonceValue == null)
				{
					if (nonceValue == _nonce)
					{
						valid = true;
					}
					else
					{
						valid = false;
					}
				}
				else
				{
					valid = nonceValue.equals(_nonce);
				}

			}

		}

		return valid;
	}

	/**
	 * Throws STUNUnauthorizedException when the nonce is missing and STUNStaleNonceException when
	 * it is wrong. If the resulting error code is 401 or 438, createExceptionResponse attaches the
	 * current nonce and realm so the client can retry.
	 */
	void checkNonce(final fm.icelink.STUNMessage request, final fm.icelink.TransportAddress remoteAddress, final fm.icelink.RelayOperation operation) throws java.lang.Exception
	{
		boolean missingNonce = false;
		fm.BooleanHolder missingNonceHolder = new fm.BooleanHolder(missingNonce);
		boolean valid = checkNonce(request, missingNonceHolder);
		missingNonce = missingNonceHolder.getValue();

		if (!(valid))
		{
			if (missingNonce)
			{
				if (fm.Log.getIsDebugEnabled())
				{
					fm.Log.debugFormat("Could not process {0} request for {1} - missing nonce.", new java.lang.String[] { getRelayOperationName(operation), remoteAddress.toString() });
				}

				// The missing-nonce case throws here, before the stale-nonce path below is
				// reached.
				throw new fm.icelink.STUNUnauthorizedException();
			}

			if (fm.Log.getIsDebugEnabled())
			{
				fm.Log.debugFormat("Could not process {0} request for {1} - stale nonce.", new java.lang.String[] { getRelayOperationName(operation), remoteAddress.toString() });
			}

			throw new fm.icelink.STUNStaleNonceException();
		}
	}

	/**
	 * Builds the success answer for an allocation. The relayed address is the allocation's own
	 * bound IP and port, and the lifetime is its remaining time to expiry. The client's reflexive
	 * address is echoed back in both XOR and plain form.
	 */
	private fm.icelink.STUNAllocateResponse createAllocateResponse(final fm.icelink.STUNAllocateRequest request, final fm.icelink.TURNAllocation allocation, final fm.icelink.TransportAddress remoteAddress) throws java.lang.Exception
	{
		fm.icelink.STUNAllocateResponse response = new fm.icelink.STUNAllocateResponse(request.getTransactionId(), true);
		java.lang.String localIPAddress = allocation.getLocalIPAddress();
		int localPort = allocation.getLocalPort();
		// The transaction id is passed in because XOR address encoding of an IPv6 address mixes it
		// in.
		response.setXorRelayedAddress(new fm.icelink.STUNXorRelayedAddressAttribute(localIPAddress, localPort, request.getTransactionId()));
		response.setLifetime(new fm.icelink.STUNLifetimeAttribute(allocation.getTimeToExpiry()));

		// A token exists only when the allocation reserved the next-higher port. The client can
		// present it in a later allocate request to claim that port.
		if (allocation.getReservation() != null)
		{
			response.setReservationToken(new fm.icelink.STUNReservationTokenAttribute(allocation.getReservation()));
		}

		response.setXorMappedAddress(new fm.icelink.STUNXorMappedAddressAttribute(remoteAddress.getIPAddress(), remoteAddress.getPort(), request.getTransactionId()));
		response.setMappedAddress(new fm.icelink.STUNMappedAddressAttribute(remoteAddress.getIPAddress(), remoteAddress.getPort()));
		return response;
	}

	/**
	 * Used when a before-event handler cancels a request. The handler's error text becomes the
	 * message of a plain Exception, and createExceptionResponse looks up the error code from that
	 * exception's class as for any other failure.
	 */
	fm.icelink.STUNMessage createErrorResponse(final fm.icelink.STUNMessage request, final fm.icelink.TransportAddress remoteAddress, final java.lang.String error) throws java.lang.Exception
	{
		return createExceptionResponse(request, remoteAddress, new Exception(error));
	}

	/**
	 * The error response belongs to the same message family as the request and carries its
	 * transaction id, so the client can match it to what it sent.
	 */
	fm.icelink.STUNMessage createExceptionResponse(STUNMessage request, fm.icelink.TransportAddress remoteAddress, Exception ex) throws java.lang.Exception
	{
		fm.icelink.STUNMessage message = fm.icelink.STUNMessage.createSiblingMessage(request.getClass(), fm.icelink.STUNMessageType.ErrorResponse, request.getTransactionId());
		int code = fm.icelink.STUNException.getCode(ex.getClass());

		// A code of 0 is treated as an unexpected failure: it is logged with the exception and
		// answered as 500 Server Error.
		if (code == 0)
		{
			if (fm.Log.getIsErrorEnabled())
			{
				fm.Log.error(fm.StringExtensions.format("An exception occurred while processing request from {0}.", remoteAddress.toString()), ex);
			}

			code = 500;
		}

		message.setErrorCode(new fm.icelink.STUNErrorCodeAttribute(code, getReason(code)));

		switch (code)
		{
			// These are the codes on which the client must retry with fresh credentials or a fresh
			// nonce, so the current nonce and realm are sent with the error.
			case 401:
			case 438:
			{
				if (_nonce != null)
				{
					message.setNonce(new fm.icelink.STUNNonceAttribute(_nonce));
				}

				if (getRealm() != null)
				{
					message.setRealm(new fm.icelink.STUNRealmAttribute(getRealm()));
				}

				break;
			}

		}

		return message;
	}

	/**
	 * Binds one TCP relay socket on the given port. When the server has its own TCP listener, the
	 * relay socket is real, and a failed bind, whether by exception or address-in-use, leaves the
	 * socket holder null so the caller tries another port. Otherwise it creates a virtual socket
	 * on the adapter's address, and any bind exception propagates to the caller.
	 */
	private void createTcpSocket(final String ipAddress, final int port, final fm.Holder<fm.TcpSocket> socket, final fm.Holder<fm.icelink.VirtualTcpSocket> virtualSocket) throws java.lang.Exception
	{
		if (_tcpSocket != null)
		{
			boolean addressInUse = false;
			fm.icelink.AddressType addressType = fm.icelink.LocalNetwork.getAddressType(ipAddress);
			boolean isIPv6;

			// A null address type falls through to IPv4, because comparing a null addressType with
			// IPv6 is false.
			if (addressType == null)
			{
				if (addressType == fm.icelink.AddressType.IPv6)
				{
					isIPv6 = true;
				}
				else
				{
					isIPv6 = false;
				}

			}
			else
			{
				isIPv6 = addressType.equals(fm.icelink.AddressType.IPv6);
			}

			socket.setValue(new fm.TcpSocket(true, isIPv6, false));
			virtualSocket.setValue(null);

			try
			{
				fm.BooleanHolder addressInUseHolder = new fm.BooleanHolder(addressInUse);
				socket.getValue().bind(ipAddress, port, addressInUseHolder);
				addressInUse = addressInUseHolder.getValue();
			}
			catch (Exception exception)
			{
				fm.Log.warn("Could not bind TCP relay socket.", exception);
				socket.setValue(null);
			}

			// An address already in use counts as failure, just like a bind exception.
			if (addressInUse)
			{
				socket.setValue(null);
			}

		}
		else
		{
			socket.setValue(null);
			virtualSocket.setValue(new fm.icelink.VirtualTcpSocket(getVirtualAdapter()));
			virtualSocket.getValue().bind(getVirtualAdapter().getIPAddress(), port);
		}

	}

	/**
	 * UDP counterpart of createTcpSocket. It chooses between real and virtual sockets by testing
	 * _udpSocket instead of _tcpSocket.
	 */
	private void createUdpSocket(final String ipAddress, final int port, final fm.Holder<fm.UdpSocket> socket, final fm.Holder<fm.icelink.VirtualUdpSocket> virtualSocket) throws java.lang.Exception
	{
		if (_udpSocket != null)
		{
			boolean addressInUse = false;
			fm.icelink.AddressType addressType = fm.icelink.LocalNetwork.getAddressType(ipAddress);
			boolean isIPv6;

			// As in createTcpSocket, a null address type means IPv4.
			if (addressType == null)
			{
				if (addressType == fm.icelink.AddressType.IPv6)
				{
					isIPv6 = true;
				}
				else
				{
					isIPv6 = false;
				}

			}
			else
			{
				isIPv6 = addressType.equals(fm.icelink.AddressType.IPv6);
			}

			socket.setValue(new fm.UdpSocket(isIPv6));
			virtualSocket.setValue(null);

			try
			{
				fm.BooleanHolder addressInUseHolder = new fm.BooleanHolder(addressInUse);
				socket.getValue().bind(ipAddress, port, addressInUseHolder);
				addressInUse = addressInUseHolder.getValue();
			}
			catch (Exception exception)
			{
				fm.Log.warn("Could not bind UDP relay socket.", exception);
				socket.setValue(null);
			}

			if (addressInUse)
			{
				socket.setValue(null);
			}

		}
		else
		{
			socket.setValue(null);
			virtualSocket.setValue(new fm.icelink.VirtualUdpSocket(getVirtualAdapter()));
			virtualSocket.getValue().bind(getVirtualAdapter().getIPAddress(), port);
		}

	}

	/**
	 * Disables IceLink relaying.
	 */
	public void disableRelay()
	{
		// Clearing the callback is the whole of disabling. getRelayEnabled becomes false for the
		// next request, but existing allocations are left in place until they expire or the server
		// stops.
		_relayAuthenticate = null;

		if (fm.Log.getIsInfoEnabled())
		{
			fm.Log.infoFormat("IceLink relaying is disabled.", new java.lang.String[0]);
		}

	}

	/**
	 * Starts one asynchronous accept as long as neither listening TCP socket has been closed.
	 * tcpAcceptComplete calls back here after each accept to keep the listener accepting.
	 */
	private void doTcpAccept()
	{
		if ((_tcpSocket == null || !_tcpSocket.getIsClosed()) && (_virtualTcpSocket == null || !_virtualTcpSocket.getIsClosed()))
		{
			tcpAccept();
		}

	}

	/**
	 * Drives the UDP receive loop. udpReceive returns true only when a receive finished at once
	 * and its handler has already run, so the loop carries on inline. When the receive is still
	 * pending it returns false, and udpReceiveComplete later calls back in here. A run of
	 * datagrams that are already waiting is therefore handled by iteration rather than by nested
	 * calls.
	 */
	private void doUdpReceive() throws java.lang.Exception
	{
		while ((_udpSocket == null || !_udpSocket.getIsClosed()) && (_virtualUdpSocket == null || !_virtualUdpSocket.getIsClosed()))
		{
			if (!(udpReceive()))
			{
				break;
			}

		}

	}

	/**
	 * Enables IceLink relaying.
	 * 
	 * @param relayAuthenticate
	 * 		The authentication callback.
	 */
	public void enableRelay(final fm.SingleFunction<fm.icelink.RelayAuthenticateArgs, fm.icelink.RelayAuthenticateResult> relayAuthenticate)
	{
		// Setting the callback is what turns relaying on. process checks getRelayEnabled for every
		// non-binding request, so the change applies from the next request.
		_relayAuthenticate = relayAuthenticate;

		if (fm.Log.getIsInfoEnabled())
		{
			fm.Log.infoFormat("IceLink relaying is enabled.", new java.lang.String[0]);
		}

	}

	/**
	 * Timer callback that fires 30 seconds after a reservation is made. If an allocate request has
	 * already claimed the token, the lookup misses and nothing happens. Otherwise the reserved
	 * socket is removed under the lock and closed outside it, and close errors are ignored.
	 */
	private void expireReservedUdpSocket(final Object state)
	{
		final String key = ((String)(state));
		fm.UdpSocket socket = null;
		fm.icelink.VirtualUdpSocket virtualSocket = null;

		synchronized (_reservationsLock) 
		{
			if (_udpSocket != null)
			{
				fm.Holder<fm.UdpSocket> socketHolder = new fm.Holder<fm.UdpSocket>(socket);
				boolean found = fm.HashMapExtensions.<fm.UdpSocket>tryGetValue(_reservations, key, socketHolder);
				socket = socketHolder.getValue();

				if (found)
				{
					fm.HashMapExtensions.<fm.UdpSocket>remove(_reservations, key);
				}

			}
			else
			{
				fm.Holder<fm.icelink.VirtualUdpSocket> virtualSocketHolder = new fm.Holder<fm.icelink.VirtualUdpSocket>(virtualSocket);
				boolean found = fm.HashMapExtensions.<fm.icelink.VirtualUdpSocket>tryGetValue(_virtualReservations, key, virtualSocketHolder);
				virtualSocket = virtualSocketHolder.getValue();

				if (found)
				{
					fm.HashMapExtensions.<fm.icelink.VirtualUdpSocket>remove(_virtualReservations, key);
				}

			}

		}

		// Both sockets are null when the token was already claimed, so there is nothing to close
		// or log.
		if (socket != null || virtualSocket != null)
		{
			try
			{
				if (_udpSocket != null)
				{
					socket.close();
				}
				else
				{
					virtualSocket.close();
				}

			}
			catch (Exception e)
			{
			}
			finally
			{
				if (fm.Log.getIsWarnEnabled())
				{
					fm.Log.warnFormat("UDP socket reservation {0} has expired and been removed.", new java.lang.String[] { key });
				}

			}

		}

	}

	private java.lang.String generateNonce()
	{
		// Base64 of a new GUID's bytes, so each rotation gives an unpredictable value.
		return fm.Convert.toBase64String(fm.Guid.newGuid().toByteArray());
	}

	private java.lang.String generateRealm()
	{
		// Takes the first 16 characters of the same kind of Base64 GUID text used for nonces.
		return fm.StringExtensions.substring(fm.Convert.toBase64String(fm.Guid.newGuid().toByteArray()), 0, 16);
	}

	/**
	 * Get the local IP address.
	 */
	public String getLocalIPAddress()
	{
		// Returns the listening socket's address, real if present, otherwise virtual. Relay
		// sockets are bound to this same address.
		return (_udpSocket != null) ? _udpSocket.getLocalIPAddress() : _virtualUdpSocket.getLocalIPAddress();
	}

	/**
	 * Get the local port.
	 */
	public int getLocalPort()
	{
		return (_udpSocket != null) ? _udpSocket.getLocalPort() : _virtualUdpSocket.getLocalPort();
	}

	/**
	 * Get the realm.
	 */
	public java.lang.String getRealm()
	{
		return _realm;
	}

	/**
	 * Maps a STUN error code to the reason phrase sent with it. For example, 438 gives "Stale
	 * Nonce". Any code not in the list gets "Unknown Error".
	 */
	private String getReason(int errorCode)
	{
		int code = errorCode;
		
		return (
			code == 420) ? 
			"Unknown Attribute" : (
			code == 438) ? 
			"Stale Nonce" : (
			code == 500) ? 
			"Server Error" : (
			code == 400) ? 
			"Bad Request" : (
			code == 401) ? 
			"Unauthorized" : (
			code == 404) ? 
			"Not Found" : (
			code == 300) ? 
			"Try Alternate" : 
			"Unknown Error";
	}

	/**
	 * Get the number of relay allocations.
	 */
	public int getRelayAllocationCount()
	{
		// Counts under the lock so the result is consistent with allocations being added or
		// removed at the same time.
		synchronized (_allocationsLock) 
		{
			return fm.HashMapExtensions.<fm.icelink.TURNAllocation>getCount(_allocations);
		}
	}

	/**
	 * Get a flag indicating whether relaying is enabled.
	 */
	public boolean getRelayEnabled()
	{
		// Relaying is on exactly when an authentication callback is set.
		return _relayAuthenticate != null;
	}

	private String getRelayOperationName(fm.icelink.RelayOperation operation)
	{
		// Used only to name the operation in log messages.
		fm.icelink.RelayOperation current = operation;
		
		return (
			current == fm.icelink.RelayOperation.Allocate) ? 
			"Allocate" : (
			current == fm.icelink.RelayOperation.CreatePermission) ? 
			"Create-Permission" : (
			current == fm.icelink.RelayOperation.Refresh) ? 
			"Refresh" : 
			"Unknown";
	}

	/**
	 * Get the maximum relay port.
	 */
	public int getRelayPortMax()
	{
		return __relayPortMax;
	}

	/**
	 * Get the minimum relay port.
	 */
	public int getRelayPortMin()
	{
		return __relayPortMin;
	}

	/**
	 * Get a flag indicating whether stale nonce security is used. If you plan on having
	 * 		multiple STUN servers generate the same nonce, please turn off stale nonce security.
	 * 		If turned off, the nonce provided by the client is not checked for staleness.
	 */
	public boolean getStaleNonceSecurity()
	{
		return _staleNonceSecurity;
	}

	/**
	 * Get a flag indicating whether TCP relaying is enabled.
	 */
	public boolean getTcpEnabled()
	{
		return __tcpEnabled;
	}

	/**
	 * Get the virtual adapter for virtual networking.
	 */
	public fm.icelink.VirtualAdapter getVirtualAdapter()
	{
		return _virtualAdapter;
	}

	private void nonceTimerCallback(Object state) throws java.lang.Exception
	{
		// processNonce both replaces the nonce and schedules the next timer, so this single call
		// keeps the rotation going.
		processNonce();
	}

	/**
	 * Called from an allocation's expiry callback. It looks the allocation up again by client
	 * address under the lock, so an allocation already removed by a refresh or by stop is not
	 * removed a second time.
	 */
	private void onAllocationExpired(final fm.icelink.TransportAddress remoteAddress)
	{
		synchronized (_allocationsLock) 
		{
			fm.icelink.TURNAllocation allocation = null;
			fm.Holder<fm.icelink.TURNAllocation> allocationHolder = new fm.Holder<fm.icelink.TURNAllocation>(allocation);
			boolean found = fm.HashMapExtensions.<fm.icelink.TURNAllocation>tryGetValue(_allocations, remoteAddress.toString(), allocationHolder);
			allocation = allocationHolder.getValue();

			if (found)
			{
				removeAllocation(allocation);

				if (fm.Log.getIsDebugEnabled())
				{
					fm.Log.debugFormat("Socket allocation for {0} has expired and been removed.", new java.lang.String[] { remoteAddress.toString() });
				}

			}

		}

	}

	/**
	 * Called by a UDP allocation when a peer sends data to its relayed port. Data from a peer IP
	 * without a permission is dropped. Otherwise it is wrapped in a data indication that carries
	 * the peer address and sent to the client from the server's main socket, with before-receive
	 * and after-receive events around the send.
	 */
	private void onDataReceived(final fm.icelink.TURNDataReceivedArgs e) throws java.lang.Exception
	{
		if (e.getAllocation().hasPermission(e.getRemoteAddress().getIPAddress()))
		{
			fm.icelink.STUNDataIndication indication = new fm.icelink.STUNDataIndication();
			indication.setXorPeerAddress(new fm.icelink.STUNXorPeerAddressAttribute(e.getRemoteAddress().getIPAddress(), e.getRemoteAddress().getPort(), indication.getTransactionId()));
			indication.setData(new fm.icelink.STUNDataAttribute(e.getData()));
			ServerEventArgs args = new ServerEventArgs(this, e.getRemoteAddress());
			args.setReceiveInfo(new fm.icelink.ReceiveInfo(indication, e.getAllocation()));

			// A before-receive handler can cancel, and then nothing is forwarded.
			if (raiseBeforeEvent(fm.icelink.EventType.BeforeReceive, fm.icelink.ProtocolType.Udp, args))
			{
				if (_udpSocket != null)
				{
					_udpSocket.send(indication.getBytes(), e.getAllocation().getClientAddress().getIPAddress(), e.getAllocation().getClientAddress().getPort());
				}
				else
				{
					_virtualUdpSocket.send(indication.getBytes(), e.getAllocation().getClientAddress().getIPAddress(), e.getAllocation().getClientAddress().getPort());
				}

				raiseAfterEvent(fm.icelink.EventType.AfterReceive, fm.icelink.ProtocolType.Udp, args);
			}

		}

	}

	private void onSocketAccepted(final fm.icelink.TURNSocketAcceptedArgs e)
	{
	}

	/**
	 * Dispatches one parsed message and returns the message to send back, or null when nothing
	 * should be sent. Binding requests are always answered. Allocate, refresh, create-permission
	 * and send-indication are handled only while relaying is on, and any other message yields
	 * null. Each kind raises a before event that can cancel it, which produces an error response,
	 * and an after event once it has been handled.
	 */
	private fm.icelink.STUNMessage process(final fm.icelink.STUNMessage request, final fm.icelink.TransportAddress remoteAddress) throws java.lang.Exception, fm.icelink.STUNUnauthorizedException, fm.icelink.STUNStaleNonceException, fm.icelink.STUNAllocationMismatchException, fm.icelink.STUNBadRequestException, fm.icelink.STUNUnsupportedTransportProtocolException, fm.icelink.STUNWrongCredentialsException
	{
		fm.icelink.STUNMessage response = null;

		try
		{
			// One args object is shared by the before and after events, so handlers see the same
			// object.
			ServerEventArgs e = new ServerEventArgs(this, remoteAddress);

			if (request instanceof fm.icelink.STUNBindingRequest)
			{
				if (fm.Log.getIsDebugEnabled())
				{
					fm.Log.debugFormat("Processing UDP binding request from {0}.", new java.lang.String[] { remoteAddress.toString() });
				}

				if (raiseBeforeEvent(fm.icelink.EventType.BeforeBinding, fm.icelink.ProtocolType.Udp, e))
				{
					response = processBindingRequest(((fm.icelink.STUNBindingRequest)(request)), remoteAddress);
					raiseAfterEvent(fm.icelink.EventType.AfterBinding, fm.icelink.ProtocolType.Udp, e);

					if (fm.Log.getIsDebugEnabled())
					{
						fm.Log.debugFormat("Processed UDP binding request from {0}.", new java.lang.String[] { remoteAddress.toString() });
					}

				}
				else
				{
					response = createErrorResponse(request, remoteAddress, e.getCancelledError());
				}

			}
			else if (getRelayEnabled())
			{
				// Stays null unless an authenticating handler fills it in; whether it is set
				// decides if the response gets signed.
				byte[] longTermKeyBytes = null;

				if (request instanceof fm.icelink.STUNAllocateRequest)
				{
					if (fm.Log.getIsDebugEnabled())
					{
						fm.Log.debugFormat("Processing UDP allocate request from {0}.", new java.lang.String[] { remoteAddress.toString() });
					}

					// Set first with only the request, for before-event handlers, then replaced
					// with request and response for after-event handlers.
					e.setAllocateInfo(new fm.icelink.AllocateInfo(request));

					if (raiseBeforeEvent(fm.icelink.EventType.BeforeAllocate, fm.icelink.ProtocolType.Udp, e))
					{
						fm.Holder<byte[]> longTermKeyHolder = new fm.Holder<byte[]>(longTermKeyBytes);
						// Messages on this path arrived over UDP, so the allocate handler is told
						// the transport is UDP.
						fm.icelink.STUNAllocateResponse allocateResponse = processAllocateRequest(((fm.icelink.STUNAllocateRequest)(request)), fm.icelink.ProtocolType.Udp, remoteAddress, longTermKeyHolder);
						longTermKeyBytes = longTermKeyHolder.getValue();
						response = allocateResponse;
						e.setAllocateInfo(new fm.icelink.AllocateInfo(request, response));
						raiseAfterEvent(fm.icelink.EventType.AfterAllocate, fm.icelink.ProtocolType.Udp, e);

						if (fm.Log.getIsDebugEnabled())
						{
							fm.Log.debugFormat("Processed UDP allocate request from {0}.", new java.lang.String[] { remoteAddress.toString() });
						}

					}
					else
					{
						response = createErrorResponse(request, remoteAddress, e.getCancelledError());
					}

				}
				else if (request instanceof fm.icelink.STUNRefreshRequest)
				{
					if (fm.Log.getIsDebugEnabled())
					{
						fm.Log.debugFormat("Processing UDP refresh request from {0}.", new java.lang.String[] { remoteAddress.toString() });
					}

					e.setRefreshInfo(new fm.icelink.RefreshInfo(request));

					if (raiseBeforeEvent(fm.icelink.EventType.BeforeRefresh, fm.icelink.ProtocolType.Udp, e))
					{
						fm.Holder<byte[]> longTermKeyHolder = new fm.Holder<byte[]>(longTermKeyBytes);
						fm.icelink.STUNRefreshResponse refreshResponse = processRefreshRequest(((fm.icelink.STUNRefreshRequest)(request)), remoteAddress, longTermKeyHolder);
						longTermKeyBytes = longTermKeyHolder.getValue();
						response = refreshResponse;
						e.setRefreshInfo(new fm.icelink.RefreshInfo(request, response));
						raiseAfterEvent(fm.icelink.EventType.AfterRefresh, fm.icelink.ProtocolType.Udp, e);

						if (fm.Log.getIsDebugEnabled())
						{
							fm.Log.debugFormat("Processed UDP refresh request from {0}.", new java.lang.String[] { remoteAddress.toString() });
						}

					}
					else
					{
						response = createErrorResponse(request, remoteAddress, e.getCancelledError());
					}

				}
				else if (request instanceof fm.icelink.STUNCreatePermissionRequest)
				{
					if (fm.Log.getIsDebugEnabled())
					{
						fm.Log.debugFormat("Processing UDP create-permission request from {0}.", new java.lang.String[] { remoteAddress.toString() });
					}

					e.setCreatePermissionInfo(new fm.icelink.CreatePermissionInfo(request));

					if (raiseBeforeEvent(fm.icelink.EventType.BeforeCreatePermission, fm.icelink.ProtocolType.Udp, e))
					{
						fm.Holder<byte[]> longTermKeyHolder = new fm.Holder<byte[]>(longTermKeyBytes);
						fm.icelink.STUNCreatePermissionResponse permissionResponse = processCreatePermissionRequest(((fm.icelink.STUNCreatePermissionRequest)(request)), remoteAddress, longTermKeyHolder);
						longTermKeyBytes = longTermKeyHolder.getValue();
						response = permissionResponse;
						e.setCreatePermissionInfo(new fm.icelink.CreatePermissionInfo(request, response));
						raiseAfterEvent(fm.icelink.EventType.AfterCreatePermission, fm.icelink.ProtocolType.Udp, e);

						if (fm.Log.getIsDebugEnabled())
						{
							fm.Log.debugFormat("Processed UDP create-permission request from {0}.", new java.lang.String[] { remoteAddress.toString() });
						}

					}
					else
					{
						response = createErrorResponse(request, remoteAddress, e.getCancelledError());
					}

				}
				else if (request instanceof fm.icelink.STUNSendIndication)
				{
					// Send indications are not logged per packet, unlike the request kinds above.
					e.setSendInfo(new fm.icelink.SendInfo(request));

					if (raiseBeforeEvent(fm.icelink.EventType.BeforeSend, fm.icelink.ProtocolType.Udp, e))
					{
						// A send indication has no response; response stays null unless the send
						// was cancelled.
						fm.icelink.TURNAllocation allocation = processSendIndication(((fm.icelink.STUNSendIndication)(request)), remoteAddress);
						e.setSendInfo(new fm.icelink.SendInfo(request, allocation));
						raiseAfterEvent(fm.icelink.EventType.AfterSend, fm.icelink.ProtocolType.Udp, e);
					}
					else
					{
						response = createErrorResponse(request, remoteAddress, e.getCancelledError());
					}

				}

				// Integrity is added before the fingerprint because the STUN fingerprint covers
				// every attribute before it. A cancelled request leaves the key null, so its error
				// response is unsigned.
				if (longTermKeyBytes != null)
				{
					response.setMessageIntegrity(new fm.icelink.STUNMessageIntegrityAttribute(longTermKeyBytes));
					response.setFingerprint(new fm.icelink.STUNFingerprintAttribute());
				}

			}

		}
		catch (Exception exception)
		{
			// Failures while handling an indication are dropped because indications never get a
			// reply. Any other message gets an error response built from the exception.
			fm.icelink.STUNMessageType messageType = request.getMessageType();

			if ((messageType == null) ? messageType != fm.icelink.STUNMessageType.Indication : !messageType.equals(fm.icelink.STUNMessageType.Indication))
			{
				response = createExceptionResponse(request, remoteAddress, exception);
			}

		}

		return response;
	}

	/**
	 * Overload that throws away the allocation out-parameter.
	 */
	fm.icelink.STUNAllocateResponse processAllocateRequest(final fm.icelink.STUNAllocateRequest request, final fm.icelink.ProtocolType protocolType, final fm.icelink.TransportAddress remoteAddress, final fm.Holder<byte[]> longTermKeyBytes) throws fm.icelink.STUNUnauthorizedException, fm.icelink.STUNStaleNonceException, fm.icelink.STUNAllocationMismatchException, java.lang.Exception, fm.icelink.STUNBadRequestException, fm.icelink.STUNUnsupportedTransportProtocolException
	{
		fm.icelink.TURNAllocation allocation = null;
		fm.Holder<fm.icelink.TURNAllocation> allocationHolder = new fm.Holder<fm.icelink.TURNAllocation>(allocation);
		fm.icelink.STUNAllocateResponse response = processAllocateRequest(request, protocolType, remoteAddress, longTermKeyBytes, allocationHolder);
		allocation = allocationHolder.getValue();
		return response;
	}

	/**
	 * Handles an allocate request. It checks the nonce, then the credentials. Then, under the
	 * allocation lock, it either answers a resend of the request that created the client's
	 * existing allocation, or validates the attributes and creates a new TCP or UDP allocation.
	 * Holding the lock through creation means two allocate requests from one client cannot both
	 * create an allocation. Example: the same transaction id sent twice gets the existing
	 * allocation back; a new transaction id gets STUNAllocationMismatchException.
	 */
	fm.icelink.STUNAllocateResponse processAllocateRequest(final fm.icelink.STUNAllocateRequest request, fm.icelink.ProtocolType protocolType, final fm.icelink.TransportAddress remoteAddress, final fm.Holder<byte[]> longTermKeyBytes, final fm.Holder<fm.icelink.TURNAllocation> allocation) throws fm.icelink.STUNUnauthorizedException, fm.icelink.STUNStaleNonceException, fm.icelink.STUNAllocationMismatchException, java.lang.Exception, fm.icelink.STUNBadRequestException, fm.icelink.STUNUnsupportedTransportProtocolException
	{
		checkNonce(request, remoteAddress, fm.icelink.RelayOperation.Allocate);
		// authenticate throws when username, realm or integrity is missing, so the
		// username.getValue() and realm.getValue() calls below never see a null attribute.
		authenticate(request, remoteAddress, fm.icelink.RelayOperation.Allocate, longTermKeyBytes);
		fm.icelink.STUNRequestedTransportAttribute requestedTransport = request.getRequestedTransport();
		fm.icelink.STUNReservationTokenAttribute reservationToken = request.getReservationToken();
		fm.icelink.STUNEvenPortAttribute evenPort = request.getEvenPort();
		fm.icelink.STUNDontFragmentAttribute dontFragment = request.getDontFragment();
		fm.icelink.STUNLifetimeAttribute lifetime = request.getLifetime();
		fm.icelink.STUNUsernameAttribute username = request.getUsername();
		fm.icelink.STUNRealmAttribute realm = request.getRealm();

		synchronized (_allocationsLock) 
		{
			fm.icelink.TURNAllocation existingAllocation = null;
			fm.Holder<fm.icelink.TURNAllocation> existingAllocationHolder = new fm.Holder<fm.icelink.TURNAllocation>(existingAllocation);
			boolean found = tryGetAllocation(remoteAddress, existingAllocationHolder);
			existingAllocation = existingAllocationHolder.getValue();
			fm.icelink.STUNAllocateResponse response;

			if (found)
			{
				// A matching transaction id means the client resent its original allocate request,
				// so the existing allocation is reported again instead of failing.
				if (!fm.BitAssistant.sequencesAreEqual(existingAllocation.getTransactionId(), request.getTransactionId()))
				{
					if (fm.Log.getIsErrorEnabled())
					{
						fm.Log.errorFormat("Could not process allocate request for {0} - allocation already exists (mismatch).", new java.lang.String[] { remoteAddress.toString() });
					}

					throw new fm.icelink.STUNAllocationMismatchException();
				}

				int localPort = existingAllocation.getLocalPort();

				if (fm.Log.getIsDebugEnabled())
				{
					fm.Log.debugFormat("Socket already allocated on port {0} for {1}.", new java.lang.String[] { fm.IntegerExtensions.toString(Integer.valueOf(localPort)), remoteAddress.toString() });
				}

				allocation.setValue(existingAllocation);
				response = createAllocateResponse(request, existingAllocation, remoteAddress);
			}
			else
			{
				if (requestedTransport == null)
				{
					if (fm.Log.getIsErrorEnabled())
					{
						fm.Log.errorFormat("Could not process allocate request for {0} - no requested transport.", new java.lang.String[] { remoteAddress.toString() });
					}

					throw new fm.icelink.STUNBadRequestException();
				}

				// protocolType is the transport the request came in on. Over TCP the client may
				// ask for a UDP relay, which switches the rest of this method onto the UDP path. A
				// requested protocol that is neither UDP nor TCP is refused.
				if ((protocolType == null) ? protocolType == fm.icelink.ProtocolType.Tcp : protocolType.equals(fm.icelink.ProtocolType.Tcp))
				{
					if (requestedTransport.getProtocol() == fm.icelink.STUNRequestedTransportAttribute.getUdpProtocol())
					{
						protocolType = fm.icelink.ProtocolType.Udp;
					}
					else if (requestedTransport.getProtocol() != fm.icelink.STUNRequestedTransportAttribute.getTcpProtocol())
					{
						if (fm.Log.getIsErrorEnabled())
						{
							fm.Log.errorFormat("Could not process allocate request for {0} - requested transport protocol is not UDP or TCP.", new java.lang.String[] { remoteAddress.toString() });
						}

						throw new fm.icelink.STUNUnsupportedTransportProtocolException();
					}

				}

				// Over UDP, only a UDP relay is offered.
				if ((protocolType == null) ? protocolType == fm.icelink.ProtocolType.Udp : protocolType.equals(fm.icelink.ProtocolType.Udp))
				{
					if (requestedTransport.getProtocol() != fm.icelink.STUNRequestedTransportAttribute.getUdpProtocol())
					{
						if (fm.Log.getIsErrorEnabled())
						{
							fm.Log.errorFormat("Could not process allocate request for {0} - requested transport protocol is not UDP.", new java.lang.String[] { remoteAddress.toString() });
						}

						throw new fm.icelink.STUNUnsupportedTransportProtocolException();
					}

				}

				if ((protocolType == null) ? protocolType == fm.icelink.ProtocolType.Tcp : protocolType.equals(fm.icelink.ProtocolType.Tcp))
				{
					// TCP allocations accept none of the UDP port options.
					if (dontFragment != null || evenPort != null || reservationToken != null)
					{
						if (fm.Log.getIsErrorEnabled())
						{
							fm.Log.errorFormat("Could not process allocate request for {0} - dont-fragment, even-port, and reservation-token attributes are not allowed.", new java.lang.String[] { remoteAddress.toString() });
						}

						throw new fm.icelink.STUNBadRequestException();
					}

				}

				if ((protocolType == null) ? protocolType == fm.icelink.ProtocolType.Udp : protocolType.equals(fm.icelink.ProtocolType.Udp))
				{
					// A client either asks for an even port, possibly reserving the next one, or
					// claims an earlier reservation, but not both at once.
					if (reservationToken != null && evenPort != null)
					{
						if (fm.Log.getIsErrorEnabled())
						{
							fm.Log.errorFormat("Could not process allocate request for {0} - reservation token cannot be sent with even-port attribute.", new java.lang.String[] { remoteAddress.toString() });
						}

						throw new fm.icelink.STUNBadRequestException();
					}

				}

				// Reached only if protocolType is neither UDP nor TCP, for example when it is
				// null.
				if (!((protocolType == null) ? protocolType == fm.icelink.ProtocolType.Udp : protocolType.equals(fm.icelink.ProtocolType.Udp)) && !((protocolType == null) ? protocolType == fm.icelink.ProtocolType.Tcp : protocolType.equals(fm.icelink.ProtocolType.Tcp)))
				{
					throw new fm.icelink.STUNUnsupportedTransportProtocolException();
				}
				else if (((protocolType == null) ? protocolType == fm.icelink.ProtocolType.Tcp : protocolType.equals(fm.icelink.ProtocolType.Tcp)))
				{
					fm.TcpSocket socket = null;
					fm.icelink.VirtualTcpSocket virtualSocket = null;
					fm.Holder<fm.TcpSocket> socketHolder = new fm.Holder<fm.TcpSocket>(socket);
					fm.Holder<fm.icelink.VirtualTcpSocket> virtualSocketHolder = new fm.Holder<fm.icelink.VirtualTcpSocket>(virtualSocket);
					allocateTcpSocket(remoteAddress, socketHolder, virtualSocketHolder);
					socket = socketHolder.getValue();
					virtualSocket = virtualSocketHolder.getValue();

					// Captured by the callbacks below. They route into this server and swallow
					// their exceptions so they never throw back into the allocation.
					Server server = this;
					// When the request has no lifetime attribute, 0 is passed and the allocation
					// decides what that means.
					fm.icelink.TURNTcpAllocation tcpAllocation = new fm.icelink.TURNTcpAllocation(request.getTransactionId(), socket, virtualSocket, remoteAddress, username.getValue(), realm.getValue(), (lifetime == null) ? 0 : lifetime.getLifetime(), new fm.SingleAction<fm.icelink.TURNSocketAcceptedArgs>()
					{
						public void invoke(fm.icelink.TURNSocketAcceptedArgs e)
						{
							try
							{
								server.onSocketAccepted(e);
							}
							catch (java.lang.Exception e1)
							{
							}

						}
					}, new fm.SingleAction<fm.icelink.TransportAddress>()
					{
						public void invoke(fm.icelink.TransportAddress remoteAddress)
						{
							try
							{
								server.onAllocationExpired(remoteAddress);
							}
							catch (java.lang.Exception e)
							{
							}

						}
					});
					allocation.setValue(tcpAllocation);
					// The allocation is registered before it starts accepting, so any callback it
					// raises can already find it by client address.
					fm.HashMapExtensions.<fm.icelink.TURNAllocation>getItem(_allocations).put(remoteAddress.toString(), allocation.getValue());
					tcpAllocation.startAccepting();
					response = createAllocateResponse(request, allocation.getValue(), remoteAddress);
				}
				else
				{
					fm.UdpSocket socket = null;
					fm.icelink.VirtualUdpSocket virtualSocket = null;

					// A reservation token claims the socket bound earlier for a next-higher port.
					// The map entry is removed so the token works only once. If the token is
					// unknown or has expired, both sockets stay null and a fresh port is allocated
					// instead.
					if (reservationToken != null)
					{
						// Same Base64 key format used when the reservation was stored.
						final java.lang.String key = fm.Convert.toBase64String(reservationToken.getToken());

						synchronized (_reservationsLock) 
						{
							if (_udpSocket != null)
							{
								fm.Holder<fm.UdpSocket> socketHolder = new fm.Holder<fm.UdpSocket>(socket);
								boolean reservationFound = fm.HashMapExtensions.<fm.UdpSocket>tryGetValue(_reservations, key, socketHolder);
								socket = socketHolder.getValue();

								if (reservationFound)
								{
									fm.HashMapExtensions.<fm.UdpSocket>remove(_reservations, key);
								}

							}
							else
							{
								fm.Holder<fm.icelink.VirtualUdpSocket> virtualSocketHolder = new fm.Holder<fm.icelink.VirtualUdpSocket>(virtualSocket);
								boolean virtualReservationFound = fm.HashMapExtensions.<fm.icelink.VirtualUdpSocket>tryGetValue(_virtualReservations, key, virtualSocketHolder);
								virtualSocket = virtualSocketHolder.getValue();

								if (virtualReservationFound)
								{
									fm.HashMapExtensions.<fm.icelink.VirtualUdpSocket>remove(_virtualReservations, key);
								}

							}

						}

					}

					// Stays null when a reservation was claimed, so the response never hands out
					// another token for that socket.
					byte[] reservation = null;

					// A new port is allocated only when no reserved socket was claimed.
					if (socket == null && virtualSocket == null)
					{
						fm.Holder<fm.UdpSocket> socketHolder = new fm.Holder<fm.UdpSocket>(socket);
						fm.Holder<fm.icelink.VirtualUdpSocket> virtualSocketHolder = new fm.Holder<fm.icelink.VirtualUdpSocket>(virtualSocket);
						fm.Holder<byte[]> reservationHolder = new fm.Holder<byte[]>(reservation);
						allocateUdpSocket(evenPort, remoteAddress, socketHolder, virtualSocketHolder, reservationHolder);
						socket = socketHolder.getValue();
						virtualSocket = virtualSocketHolder.getValue();
						reservation = reservationHolder.getValue();
					}

					Server server = this;
					fm.icelink.TURNUdpAllocation udpAllocation = new fm.icelink.TURNUdpAllocation(request.getTransactionId(), reservation, socket, virtualSocket, remoteAddress, username.getValue(), realm.getValue(), (lifetime == null) ? 0 : lifetime.getLifetime(), new fm.SingleAction<fm.icelink.TURNDataReceivedArgs>()
					{
						public void invoke(fm.icelink.TURNDataReceivedArgs e)
						{
							try
							{
								server.onDataReceived(e);
							}
							catch (java.lang.Exception e1)
							{
							}

						}
					}, new fm.SingleAction<fm.icelink.TransportAddress>()
					{
						public void invoke(fm.icelink.TransportAddress remoteAddress)
						{
							try
							{
								server.onAllocationExpired(remoteAddress);
							}
							catch (java.lang.Exception e)
							{
							}

						}
					});
					allocation.setValue(udpAllocation);
					fm.HashMapExtensions.<fm.icelink.TURNAllocation>getItem(_allocations).put(remoteAddress.toString(), allocation.getValue());
					// Registered before receiving starts, as on the TCP path, so onDataReceived
					// and the expiry callback find the map entry.
					udpAllocation.startReceiving();
					response = createAllocateResponse(request, allocation.getValue(), remoteAddress);
				}

			}

			return response;
		}
	}

	private fm.icelink.STUNBindingResponse processBindingRequest(final fm.icelink.STUNBindingRequest request, final fm.icelink.TransportAddress remoteAddress) throws java.lang.Exception
	{
		// The address and port the request came from are the client's address as the server sees
		// it, and that is all a binding response reports.
		fm.icelink.STUNBindingResponse response = new fm.icelink.STUNBindingResponse(request.getTransactionId(), true);
		response.setXorMappedAddress(new fm.icelink.STUNXorMappedAddressAttribute(remoteAddress.getIPAddress(), remoteAddress.getPort(), request.getTransactionId()));
		response.setMappedAddress(new fm.icelink.STUNMappedAddressAttribute(remoteAddress.getIPAddress(), remoteAddress.getPort()));
		return response;
	}

	private void processBuffer(final byte[] buffer, final fm.icelink.TransportAddress remoteAddress) throws java.lang.Exception, fm.icelink.STUNUnauthorizedException, fm.icelink.STUNStaleNonceException, fm.icelink.STUNAllocationMismatchException, fm.icelink.STUNBadRequestException, fm.icelink.STUNUnsupportedTransportProtocolException, fm.icelink.STUNWrongCredentialsException
	{
		// Bytes for which parseBytes returns null are dropped. So are messages for which process
		// returns no response.
		fm.icelink.STUNMessage request = fm.icelink.STUNMessage.parseBytes(buffer);

		if (request != null)
		{
			fm.icelink.STUNMessage response = process(request, remoteAddress);

			if (response != null)
			{
				sendResponse(response, remoteAddress);
			}

		}

	}

	/**
	 * Handles create-permission. It requires, in this order, a valid nonce, valid credentials, a
	 * peer address, an existing allocation for the client, and a matching username and realm. Then
	 * it adds or refreshes a permission for the peer's IP only; the port is ignored.
	 * onDataReceived and processSendIndication check this permission.
	 */
	fm.icelink.STUNCreatePermissionResponse processCreatePermissionRequest(final fm.icelink.STUNCreatePermissionRequest request, final fm.icelink.TransportAddress remoteAddress, final fm.Holder<byte[]> longTermKeyBytes) throws java.lang.Exception
	{
		checkNonce(request, remoteAddress, fm.icelink.RelayOperation.CreatePermission);
		authenticate(request, remoteAddress, fm.icelink.RelayOperation.CreatePermission, longTermKeyBytes);
		fm.icelink.TURNAllocation allocation = null;
		fm.icelink.STUNXorPeerAddressAttribute xorPeerAddress = request.getXorPeerAddress();

		if (xorPeerAddress == null)
		{
			if (fm.Log.getIsErrorEnabled())
			{
				fm.Log.errorFormat("Could not process create-permission request for {0} - no peer address.", new java.lang.String[] { remoteAddress.toString() });
			}

			throw new fm.icelink.STUNBadRequestException();
		}

		synchronized (_allocationsLock) 
		{
			fm.Holder<fm.icelink.TURNAllocation> allocationHolder = new fm.Holder<fm.icelink.TURNAllocation>(allocation);
			boolean found = tryGetAllocation(remoteAddress, allocationHolder);
			allocation = allocationHolder.getValue();

			if (!found)
			{
				if (fm.Log.getIsErrorEnabled())
				{
					fm.Log.errorFormat("Could not process create-permission request for {0} - allocation does not exist (mismatch).", new java.lang.String[] { remoteAddress.toString() });
				}

				throw new fm.icelink.STUNAllocationMismatchException();
			}

			if (!authorize(allocation, request))
			{
				if (fm.Log.getIsErrorEnabled())
				{
					fm.Log.errorFormat("Could not process create-permission request for {0} - authorization failed.", new java.lang.String[] { remoteAddress.toString() });
				}

				throw new fm.icelink.STUNWrongCredentialsException();
			}

			// The result only chooses the log message: true is logged as a new permission, false
			// as an extension of an existing one.
			if (allocation.addPermission(xorPeerAddress.getIPAddress()))
			{
				if (fm.Log.getIsDebugEnabled())
				{
					fm.Log.debugFormat("Adding {0} allocation permission for {1}.", new java.lang.String[] { xorPeerAddress.getIPAddress(), remoteAddress.toString() });
				}

			}
			else
			{
				if (fm.Log.getIsDebugEnabled())
				{
					fm.Log.debugFormat("Extending {0} allocation permission for {1}.", new java.lang.String[] { xorPeerAddress.getIPAddress(), remoteAddress.toString() });
				}

			}

		}

		// The success response carries no attributes beyond the transaction id.
		return new fm.icelink.STUNCreatePermissionResponse(request.getTransactionId(), true);
	}

	/**
	 * Replaces the nonce and starts a one-shot timer for 3,600,000 ms, which is one hour. The
	 * timer's callback calls back here, so rotation repeats until stop halts the newest timer held
	 * in _nonceTimer.
	 */
	private void processNonce() throws java.lang.Exception
	{
		_nonce = generateNonce();

		// The nonce is logged only when stale-nonce checks are on, the only case where clients are
		// held to it.
		if (fm.Log.getIsInfoEnabled() && getStaleNonceSecurity())
		{
			fm.Log.infoFormat("Nonce updated. ({0})", new java.lang.String[] { _nonce });
		}

		Server server = this;
		_nonceTimer = new fm.TimeoutTimer(new fm.SingleAction<Object>()
		{
			public void invoke(Object state)
			{
				try
				{
					server.nonceTimerCallback(state);
				}
				catch (java.lang.Exception e)
				{
				}

			}
		}, null);
		_nonceTimer.start(3600000);
	}

	/**
	 * Handles refresh. A lifetime of 0 deletes the allocation. No lifetime attribute extends it by
	 * the allocation's own default. Any other value is passed to setTimeToExpiry. The response
	 * always reports the allocation's time to expiry afterwards. Example: lifetime 600 sets expiry
	 * to 600 seconds; lifetime 0 closes and removes the allocation.
	 */
	fm.icelink.STUNRefreshResponse processRefreshRequest(final fm.icelink.STUNRefreshRequest request, final fm.icelink.TransportAddress remoteAddress, final fm.Holder<byte[]> longTermKeyBytes) throws fm.icelink.STUNUnauthorizedException, fm.icelink.STUNStaleNonceException, fm.icelink.STUNAllocationMismatchException, fm.icelink.STUNWrongCredentialsException, java.lang.Exception
	{
		checkNonce(request, remoteAddress, fm.icelink.RelayOperation.Refresh);
		authenticate(request, remoteAddress, fm.icelink.RelayOperation.Refresh, longTermKeyBytes);
		fm.icelink.STUNLifetimeAttribute lifetime = request.getLifetime();
		final boolean deallocate;

		if (lifetime != null && lifetime.getLifetime() == 0)
		{
			deallocate = true;
		}
		else
		{
			deallocate = false;
		}

		fm.icelink.TURNAllocation allocation = null;

		synchronized (_allocationsLock) 
		{
			fm.Holder<fm.icelink.TURNAllocation> allocationHolder = new fm.Holder<fm.icelink.TURNAllocation>(allocation);
			boolean found = tryGetAllocation(remoteAddress, allocationHolder);
			allocation = allocationHolder.getValue();

			// A delete request for an allocation that is already gone still fails with a mismatch,
			// only without the warning log.
			if (!found)
			{
				if (!deallocate)
				{
					if (fm.Log.getIsWarnEnabled())
					{
						fm.Log.warnFormat("Could not process refresh request for {0} - allocation does not exist (mismatch).", new java.lang.String[] { remoteAddress.toString() });
					}

				}

				throw new fm.icelink.STUNAllocationMismatchException();
			}

			if (!authorize(allocation, request))
			{
				if (fm.Log.getIsErrorEnabled())
				{
					fm.Log.errorFormat("Could not process refresh request for {0} - authorization failed.", new java.lang.String[] { remoteAddress.toString() });
				}

				throw new fm.icelink.STUNWrongCredentialsException();
			}

			if (deallocate)
			{
				if (fm.Log.getIsDebugEnabled())
				{
					fm.Log.debugFormat("Deallocating socket for {0} by request.", new java.lang.String[] { remoteAddress.toString() });
				}

				removeAllocation(allocation);
			}

		}

		// Extending runs outside the allocation lock, on the allocation object found above.
		if (!deallocate)
		{
			if (lifetime == null)
			{
				if (fm.Log.getIsDebugEnabled())
				{
					fm.Log.debugFormat("Extending allocation expiration for {0}.", new java.lang.String[] { remoteAddress.toString() });
				}

				allocation.extendTimeToExpiry();
			}
			else
			{
				if (fm.Log.getIsDebugEnabled())
				{
					fm.Log.debugFormat("Extending allocation expiration for {0} by {1} seconds.", new java.lang.String[] { remoteAddress.toString(), fm.IntegerExtensions.toString(Integer.valueOf(lifetime.getLifetime())) });
				}

				allocation.setTimeToExpiry(lifetime.getLifetime());
			}

		}

		fm.icelink.STUNRefreshResponse response = new fm.icelink.STUNRefreshResponse(request.getTransactionId(), true);
		response.setLifetime(new fm.icelink.STUNLifetimeAttribute(allocation.getTimeToExpiry()));
		return response;
	}

	/**
	 * Forwards a client's send indication to a peer. Indications without a peer address or data
	 * are ignored. Data goes out only if the client has an allocation and a permission for the
	 * peer IP. No error is sent back to the client; failures are only logged. Returns the
	 * allocation, or null, for the after-event args.
	 */
	private fm.icelink.TURNAllocation processSendIndication(final fm.icelink.STUNSendIndication indication, final fm.icelink.TransportAddress remoteAddress) throws java.lang.Exception
	{
		fm.icelink.TURNAllocation allocation = null;
		fm.icelink.STUNXorPeerAddressAttribute xorPeerAddress = indication.getXorPeerAddress();
		fm.icelink.STUNDataAttribute data = indication.getData();

		if (xorPeerAddress != null && data != null)
		{
			synchronized (_allocationsLock) 
			{
				fm.Holder<fm.icelink.TURNAllocation> allocationHolder = new fm.Holder<fm.icelink.TURNAllocation>(allocation);
				// The lock is released before sending, so a network send does not hold up other
				// allocation work.
				tryGetAllocation(remoteAddress, allocationHolder);
				allocation = allocationHolder.getValue();
			}

			if (allocation != null)
			{
				if (allocation.hasPermission(xorPeerAddress.getIPAddress()))
				{
					Exception exception = null;
					fm.Holder<Exception> exceptionHolder = new fm.Holder<Exception>(exception);
					boolean sent = ((fm.icelink.TURNUdpAllocation)(allocation)).sendData(data.getData(), new fm.icelink.TransportAddress(xorPeerAddress.getIPAddress(), xorPeerAddress.getPort()), exceptionHolder);
					Exception sendException = exceptionHolder.getValue();

					// The exception holder is read only when the send failed, to put its message
					// in the warning.
					if (!sent)
					{
						if (fm.Log.getIsWarnEnabled())
						{
							fm.Log.warnFormat("Could not send {0} data for {1}. {2}", new java.lang.String[] { xorPeerAddress.toString(), remoteAddress.toString(), sendException.getMessage() });
						}

					}

				}
				else
				{
					if (fm.Log.getIsWarnEnabled())
					{
						fm.Log.warnFormat("Could not send {0} data for {1} - no permission.", new java.lang.String[] { xorPeerAddress.toString(), remoteAddress.toString() });
					}

				}

			}
			else
			{
				if (fm.Log.getIsWarnEnabled())
				{
					fm.Log.warnFormat("Could not send {0} data for {1} - no allocation.", new java.lang.String[] { xorPeerAddress.toString(), remoteAddress.toString() });
				}

			}

		}

		return allocation;
	}

	/**
	 * Stamps the event type and transport on the shared args, then calls the processed handlers.
	 * Reading the field into a local first keeps the null check and the call on the same handler
	 * list even if a handler is added or removed meanwhile.
	 */
	void raiseAfterEvent(fm.icelink.EventType eventType, fm.icelink.ProtocolType protocolType, ServerEventArgs e)
	{
		e.setEventType(eventType);
		e.setProtocolType(protocolType);
		fm.SingleAction<ServerEventArgs> requestProcessed = _requestProcessed;

		if (requestProcessed != null)
		{
			requestProcessed.invoke(e);
		}

	}

	/**
	 * Same pattern for the received handlers. Returns false when a handler marked the args as
	 * cancelled, and callers then answer with an error response.
	 */
	boolean raiseBeforeEvent(fm.icelink.EventType eventType, fm.icelink.ProtocolType protocolType, ServerEventArgs e)
	{
		e.setEventType(eventType);
		e.setProtocolType(protocolType);
		fm.SingleAction<ServerEventArgs> requestReceived = _requestReceived;

		if (requestReceived != null)
		{
			requestReceived.invoke(e);
		}

		return !e.getCancelled();
	}

	/**
	 * Removes the allocation by its own client address and closes it. Close errors are ignored so
	 * removal always finishes.
	 */
	private void removeAllocation(final fm.icelink.TURNAllocation allocation)
	{
		synchronized (_allocationsLock) 
		{
			fm.HashMapExtensions.<fm.icelink.TURNAllocation>remove(_allocations, allocation.getClientAddress().toString());

			try
			{
				allocation.close();
			}
			catch (Exception e)
			{
			}

		}

	}

	/**
	 * Copies the keys first because removeAllocation changes the map during the loop, which would
	 * break iterating over the map directly.
	 */
	private void removeAllocations()
	{
		synchronized (_allocationsLock) 
		{
			java.util.ArrayList<String> list = new java.util.ArrayList<String>();

			for (java.lang.String str : fm.HashMapExtensions.<fm.icelink.TURNAllocation>getKeys(_allocations))
			{
				list.add(str);
			}

			for (java.lang.String str : list)
			{
				removeAllocation(fm.HashMapExtensions.<fm.icelink.TURNAllocation>getItem(_allocations).get(str));
			}

		}

	}

	public void removeRequestProcessed(fm.SingleAction<ServerEventArgs> value)
	{
		_requestProcessed = fm.Delegate.<ServerEventArgs>remove(_requestProcessed, value);
	}

	public void removeRequestReceived(fm.SingleAction<ServerEventArgs> value)
	{
		_requestReceived = fm.Delegate.<ServerEventArgs>remove(_requestReceived, value);
	}

	/**
	 * Closes every reserved socket, real and virtual, copying the keys before each loop. A close
	 * failure on one socket does not stop the rest.
	 */
	private void removeReservations()
	{
		synchronized (_reservationsLock) 
		{
			java.util.ArrayList<String> keys = new java.util.ArrayList<String>();

			for (java.lang.String str : fm.HashMapExtensions.<fm.UdpSocket>getKeys(_reservations))
			{
				keys.add(str);
			}

			for (java.lang.String str : keys)
			{
				try
				{
					fm.HashMapExtensions.<fm.UdpSocket>getItem(_reservations).get(str).close();
				}
				catch (Exception e)
				{
				}

			}

			java.util.ArrayList<String> virtualKeys = new java.util.ArrayList<String>();

			for (java.lang.String str : fm.HashMapExtensions.<fm.icelink.VirtualUdpSocket>getKeys(_virtualReservations))
			{
				virtualKeys.add(str);
			}

			for (java.lang.String str : virtualKeys)
			{
				try
				{
					fm.HashMapExtensions.<fm.icelink.VirtualUdpSocket>getItem(_virtualReservations).get(str).close();
				}
				catch (Exception e)
				{
				}

			}

		}

	}

	/**
	 * Counterpart of addTcpConnection, using the same key format.
	 */
	void removeTcpConnection(final long connectionId)
	{
		synchronized (_tcpConnectionsLock) 
		{
			fm.HashMapExtensions.<fm.icelink.TURNTcpConnection>remove(_tcpConnections, fm.LongExtensions.toString(connectionId));
		}

	}

	/**
	 * Responses always leave through the listening socket, so the client sees them come from the
	 * server's STUN port.
	 */
	private void sendResponse(final fm.icelink.STUNMessage response, final fm.icelink.TransportAddress remoteAddress) throws java.lang.Exception
	{
		if (_udpSocket != null)
		{
			_udpSocket.send(response.getBytes(), remoteAddress.getIPAddress(), remoteAddress.getPort());
		}
		else
		{
			_virtualUdpSocket.send(response.getBytes(), remoteAddress.getIPAddress(), remoteAddress.getPort());
		}

	}

	/**
	 * Create a new STUN server.
	 */
	public Server() throws java.lang.Exception, fm.icelink.STUNUnauthorizedException, fm.icelink.STUNStaleNonceException, fm.icelink.STUNAllocationMismatchException, fm.icelink.STUNBadRequestException, fm.icelink.STUNUnsupportedTransportProtocolException, fm.icelink.STUNWrongCredentialsException, fm.icelink.STUNConnectionAlreadyExistsException
	{
		// Defaults to UDP only.
		this(false);
	}

	/**
	 * Create a new STUN server.
	 * 
	 * @param tcpEnabled
	 * 		A value indicating whether or not to enable TCP relaying.
	 */
	public Server(boolean tcpEnabled) throws java.lang.Exception, fm.icelink.STUNUnauthorizedException, fm.icelink.STUNStaleNonceException, fm.icelink.STUNAllocationMismatchException, fm.icelink.STUNBadRequestException, fm.icelink.STUNUnsupportedTransportProtocolException, fm.icelink.STUNWrongCredentialsException, fm.icelink.STUNConnectionAlreadyExistsException
	{
		{
			__tcpEnabled = tcpEnabled;
			// A random realm is assigned so one exists before setRealm is ever called.
			setRealm(generateRealm());
			// Each socket callback below wraps a private handler and swallows its exceptions, so a
			// failure while handling one datagram or connection does not reach the socket layer.
			Server server = this;
			_udpReceiveSuccessEvent = new fm.SingleAction<fm.UdpReceiveSuccessArgs>()
			{
				public void invoke(fm.UdpReceiveSuccessArgs e)
				{
					try
					{
						server.udpReceiveSuccess(e);
					}
					catch (java.lang.Exception e1)
					{
					}

				}
			};
			_udpReceiveFailureEvent = new fm.SingleAction<fm.UdpReceiveFailureArgs>()
			{
				public void invoke(fm.UdpReceiveFailureArgs e)
				{
					try
					{
						server.udpReceiveFailure(e);
					}
					catch (java.lang.Exception e1)
					{
					}

				}
			};
			_udpReceiveCompleteEvent = new fm.SingleAction<fm.UdpReceiveCompleteArgs>()
			{
				public void invoke(fm.UdpReceiveCompleteArgs e)
				{
					try
					{
						server.udpReceiveComplete(e);
					}
					catch (java.lang.Exception e1)
					{
					}

				}
			};
			_tcpAcceptSuccessEvent = new fm.SingleAction<fm.TcpAcceptSuccessArgs>()
			{
				public void invoke(fm.TcpAcceptSuccessArgs e)
				{
					try
					{
						server.tcpAcceptSuccess(e);
					}
					catch (java.lang.Exception e1)
					{
					}

				}
			};
			_tcpAcceptFailureEvent = new fm.SingleAction<fm.TcpAcceptFailureArgs>()
			{
				public void invoke(fm.TcpAcceptFailureArgs e)
				{
					try
					{
						server.tcpAcceptFailure(e);
					}
					catch (java.lang.Exception e1)
					{
					}

				}
			};
			_tcpAcceptCompleteEvent = new fm.SingleAction<fm.TcpAcceptCompleteArgs>()
			{
				public void invoke(fm.TcpAcceptCompleteArgs e)
				{
					try
					{
						server.tcpAcceptComplete(e);
					}
					catch (java.lang.Exception e1)
					{
					}

				}
			};
		}

	}

	/**
	 * Set the realm.
	 * @param value The property value.
	 */
	public void setRealm(java.lang.String value)
	{
		_realm = value;
	}

	/**
	 * Set the maximum relay port.
	 * @param value The property value.
	 */
	public void setRelayPortMax(int value) throws java.lang.Exception
	{
		// Accepts 1 through 65534 only. start separately checks that the minimum is not above the
		// maximum.
		if (value <= 0 || value >= 65535)
		{
			throw new java.lang.Exception("Value must be greater than 0 and less than 65,535.");
		}

		__relayPortMax = value;
	}

	/**
	 * Set the minimum relay port.
	 * @param value The property value.
	 */
	public void setRelayPortMin(int value) throws java.lang.Exception
	{
		// Same range rule as setRelayPortMax.
		if (value <= 0 || value >= 65535)
		{
			throw new java.lang.Exception("Value must be greater than 0 and less than 65,535.");
		}

		__relayPortMin = value;
	}

	/**
	 * Set a flag indicating whether stale nonce security is used. If you plan on having
	 * 		multiple STUN servers generate the same nonce, please turn off stale nonce security.
	 * 		If turned off, the nonce provided by the client is not checked for staleness.
	 * @param value The property value.
	 */
	public void setStaleNonceSecurity(boolean value)
	{
		_staleNonceSecurity = value;
	}

	/**
	 * Set the virtual adapter for virtual networking.
	 * @param value The property value.
	 */
	public void setVirtualAdapter(fm.icelink.VirtualAdapter value)
	{
		_virtualAdapter = value;
	}

	/**
	 * Start IceLink.
	 * 
	 * @param ipAddress
	 * 		The local IP address.
	 */
	public void start(String ipAddress) throws java.lang.Exception
	{
		// 3478 is the standard STUN port.
		start(ipAddress, 3478);
	}

	/**
	 * Start IceLink.
	 */
	public void start() throws java.lang.Exception
	{
		// Uses the first address LocalNetwork reports, and fails when it reports none.
		String[] iPAddresses = fm.icelink.LocalNetwork.getIPAddresses(false);

		if (iPAddresses == null || fm.ArrayExtensions.getLength(iPAddresses) == 0)
		{
			throw new java.lang.Exception("Local IP address could not be determined.");
		}

		start(iPAddresses[0]);
	}

	/**
	 * Start the STUN server.
	 * 
	 * @param ipAddress
	 * 		The local IP address.
	 * @param port
	 * 		The local port.
	 */
	public void start(String ipAddress, int port) throws java.lang.Exception
	{
		// A second call only logs; the server keeps its first address and port.
		if (_running)
		{
			fm.Log.info("IceLink server is already started.");
		}
		else
		{
			// Checked here rather than in the setters, so the two bounds can be set in either
			// order.
			if (getRelayPortMin() > getRelayPortMax())
			{
				throw new java.lang.Exception("RelayPortMin cannot be greater than RelayPortMax.");
			}

			// Set before binding; each bind failure below sets it back to false.
			_running = true;

			if (getVirtualAdapter() == null)
			{
				boolean addressInUse = false;
				fm.icelink.AddressType addressType = fm.icelink.LocalNetwork.getAddressType(ipAddress);
				boolean isIPv6;

				if (addressType == null)
				{
					if (addressType == fm.icelink.AddressType.IPv6)
					{
						isIPv6 = true;
					}
					else
					{
						isIPv6 = false;
					}

				}
				else
				{
					isIPv6 = addressType.equals(fm.icelink.AddressType.IPv6);
				}

				// Real sockets: UDP first, then TCP on the same address and port. Address-in-use
				// on either one closes the UDP socket and throws.
				_udpSocket = new fm.UdpSocket(isIPv6);
				fm.BooleanHolder addressInUseHolder = new fm.BooleanHolder(addressInUse);
				_udpSocket.bind(ipAddress, port, addressInUseHolder);
				addressInUse = addressInUseHolder.getValue();

				if (addressInUse)
				{
					_udpSocket.close();
					_running = false;
					throw new java.lang.Exception("UDP address is in use.");
				}

				if (__tcpEnabled)
				{
					_tcpSocket = new fm.TcpSocket(true, isIPv6, false);
					fm.BooleanHolder tcpAddressInUseHolder = new fm.BooleanHolder(addressInUse);
					_tcpSocket.bind(ipAddress, port, tcpAddressInUseHolder);

					if (tcpAddressInUseHolder.getValue())
					{
						_udpSocket.close();
						_running = false;
						throw new java.lang.Exception("TCP address is in use.");
					}

				}

			}
			else
			{
				// Virtual sockets bind to the adapter's own address, and the ipAddress argument is
				// not used.
				_virtualUdpSocket = new fm.icelink.VirtualUdpSocket(getVirtualAdapter());
				_virtualUdpSocket.bind(getVirtualAdapter().getIPAddress(), port);

				if (__tcpEnabled)
				{
					_virtualTcpSocket = new fm.icelink.VirtualTcpSocket(getVirtualAdapter());
					_virtualTcpSocket.bind(getVirtualAdapter().getIPAddress(), port);
				}

			}

			// The nonce must exist before the first request is handled, so it is generated before
			// receiving starts.
			processNonce();
			// May handle datagrams that are already waiting before it returns, because
			// synchronously completed receives are processed inline.
			doUdpReceive();

			if (__tcpEnabled)
			{
				doTcpAccept();
			}

			if (fm.Log.getIsInfoEnabled())
			{
				// A wildcard bind is logged with the port only.
				if (fm.icelink.TransportAddress.isAny(getLocalIPAddress()))
				{
					fm.Log.infoFormat("IceLink server started on port {0}.", new java.lang.String[] { fm.IntegerExtensions.toString(Integer.valueOf(getLocalPort())) });
				}
				else
				{
					fm.Log.infoFormat("IceLink server started on address {0}:{1}.", new java.lang.String[] { getLocalIPAddress(), fm.IntegerExtensions.toString(Integer.valueOf(getLocalPort())) });
				}

			}

		}

	}

	/**
	 * Stop the STUN server.
	 */
	public void stop()
	{
		if (!(_running))
		{
			fm.Log.info("IceLink server is already stopped.");
		}
		else
		{
			// Cleared first so receive and accept completions stop starting new operations.
			_running = false;

			if (fm.Log.getIsInfoEnabled())
			{
				fm.Log.infoFormat("IceLink server shutting down.", new java.lang.String[0]);
			}

			// Halts the newest nonce timer, which ends the rotation chain.
			_nonceTimer.stop();

			if (_udpSocket != null)
			{
				_udpSocket.close();
			}
			else
			{
				_virtualUdpSocket.close();
			}

			if (__tcpEnabled)
			{
				if (_tcpSocket != null)
				{
					_tcpSocket.close();
				}
				else
				{
					_virtualTcpSocket.close();
				}

			}

			// Reservations are closed before allocations.
			removeReservations();
			removeAllocations();
		}

	}

	/**
	 * Starts one accept with the reused args. On any failure it closes the listening socket, so
	 * later doTcpAccept calls no longer start accepts.
	 */
	private void tcpAccept()
	{
		try
		{
			if (_tcpAcceptArgs == null)
			{
				fm.TcpAcceptArgs args = new fm.TcpAcceptArgs(null);
				args.setOnSuccess(_tcpAcceptSuccessEvent);
				args.setOnFailure(_tcpAcceptFailureEvent);
				args.setOnComplete(_tcpAcceptCompleteEvent);
				_tcpAcceptArgs = args;
			}

			if (_tcpSocket != null)
			{
				_tcpSocket.acceptAsync(_tcpAcceptArgs);
			}
			else
			{
				_virtualTcpSocket.acceptAsync(_tcpAcceptArgs);
			}

		}
		catch (Exception exception)
		{
			if (fm.Log.getIsDebugEnabled())
			{
				fm.Log.debug(fm.StringExtensions.format("Could not accept on server TCP socket. {0}", exception.getMessage()));
			}

			if (_tcpSocket != null)
			{
				_tcpSocket.close();
			}
			else
			{
				_virtualTcpSocket.close();
			}

		}

	}

	private fm.SingleAction<fm.TcpAcceptSuccessArgs> _tcpAcceptSuccessEvent;

	private fm.SingleAction<fm.TcpAcceptFailureArgs> _tcpAcceptFailureEvent;

	private fm.SingleAction<fm.TcpAcceptCompleteArgs> _tcpAcceptCompleteEvent;

	private void tcpAcceptComplete(fm.TcpAcceptCompleteArgs e)
	{
		// Starts the next accept after each finished one, but only while the server is running.
		if (_running)
		{
			doTcpAccept();
		}

	}

	private void tcpAcceptFailure(fm.TcpAcceptFailureArgs e)
	{
	}

	/**
	 * Each accepted socket becomes a TURNTcpConnection that starts listening. A failure for one
	 * connection is swallowed so accepting carries on.
	 */
	private void tcpAcceptSuccess(fm.TcpAcceptSuccessArgs e) throws java.lang.Exception, fm.icelink.STUNBadRequestException, fm.icelink.STUNUnauthorizedException, fm.icelink.STUNStaleNonceException, fm.icelink.STUNAllocationMismatchException, fm.icelink.STUNUnsupportedTransportProtocolException, fm.icelink.STUNWrongCredentialsException, fm.icelink.STUNConnectionAlreadyExistsException
	{
		try
		{
			new fm.icelink.TURNTcpConnection(this, e.getAcceptSocket(), fm.icelink.TcpAcceptSuccessArgsExtensions.getVirtualAcceptSocket(e)).startListening();
		}
		catch (java.lang.Exception e1)
		{
		}

	}

	/**
	 * Picks the next port under the class-wide lock, then binds outside it, so concurrent
	 * allocations get different ports without waiting on each other's bind. Example with the
	 * defaults: the first call uses 49152 and leaves 49153; after 65535 the counter becomes 65536,
	 * which is above the maximum, so the next call goes back to 49152. Returns true when either a
	 * real or a virtual socket was bound.
	 */
	private boolean tryAllocateTcpSocket(final fm.icelink.TransportAddress remoteAddress, final fm.Holder<fm.TcpSocket> socket, final fm.Holder<fm.icelink.VirtualTcpSocket> virtualSocket) throws java.lang.Exception
	{
		boolean allocated = false;
		int port;

		synchronized (_nextTcpPortLock) 
		{
			if (_nextTcpPort == 0)
			{
				_nextTcpPort = getRelayPortMin();
			}

			if (_nextTcpPort > getRelayPortMax())
			{
				_nextTcpPort = getRelayPortMin();
			}

			port = _nextTcpPort;
			_nextTcpPort++;
		}

		// Relay sockets share the listening socket's IP address.
		createTcpSocket(getLocalIPAddress(), port, socket, virtualSocket);

		if (socket.getValue() != null || virtualSocket.getValue() != null)
		{
			if (fm.Log.getIsDebugEnabled())
			{
				fm.Log.debugFormat("TCP socket allocated on port {0} for {1}.", new java.lang.String[] { fm.IntegerExtensions.toString(Integer.valueOf(port)), remoteAddress.toString() });
			}

			allocated = true;
		}

		return allocated;
	}

	/**
	 * Works like tryAllocateTcpSocket, with two additions. An even-port request rounds an odd
	 * counter up, and reserveNextHigher also binds port+1 and issues a reservation token for it.
	 * Example: counter 49153 with even-port gives port 49154 and leaves 49155. With
	 * reserveNextHigher, 49155 is bound as the reservation, so the next allocation's attempt at
	 * 49155 finds the address in use and moves on.
	 */
	private boolean tryAllocateUdpSocket(final fm.icelink.STUNEvenPortAttribute evenPort, final fm.icelink.TransportAddress remoteAddress, final fm.Holder<fm.UdpSocket> socket, final fm.Holder<fm.icelink.VirtualUdpSocket> virtualSocket, final fm.Holder<byte[]> reservation) throws java.lang.Exception
	{
		boolean allocated = false;
		int port;

		synchronized (_nextUdpPortLock) 
		{
			if (_nextUdpPort == 0)
			{
				_nextUdpPort = getRelayPortMin();
			}

			if (evenPort != null)
			{
				if (_nextUdpPort % 2 != 0)
				{
					_nextUdpPort++;
				}

			}

			// The wrap check comes after the even rounding, so rounding 65535 up to 65536 also
			// sends the counter back to the minimum.
			if (_nextUdpPort > getRelayPortMax())
			{
				_nextUdpPort = getRelayPortMin();
			}

			port = _nextUdpPort;
			_nextUdpPort++;
		}

		createUdpSocket(getLocalIPAddress(), port, socket, virtualSocket);

		if (socket.getValue() == null && virtualSocket.getValue() == null)
		{
			// A failed bind clears any token, so the retry starts clean.
			reservation.setValue(null);
		}
		else
		{
			if (fm.Log.getIsDebugEnabled())
			{
				fm.Log.debugFormat("UDP socket allocated on port {0} for {1}.", new java.lang.String[] { fm.IntegerExtensions.toString(Integer.valueOf(port)), remoteAddress.toString() });
			}

			if (evenPort != null && evenPort._reserveNextHigher)
			{
				allocated = tryAllocateUdpSocketReservation(remoteAddress, port + 1, socket.getValue(), virtualSocket.getValue(), reservation);
			}
			else
			{
				reservation.setValue(null);
				allocated = true;
			}

		}

		return allocated;
	}

	/**
	 * Binds the port just above an even-port allocation and stores it under a fresh random token.
	 * If that bind fails, the primary socket is closed too, so the caller's retry loop can start
	 * over with a new pair. On success the token goes into the response, and a 30-second timer
	 * drops the reservation unless an allocate request claims it first.
	 */
	private boolean tryAllocateUdpSocketReservation(final fm.icelink.TransportAddress remoteAddress, final int port, fm.UdpSocket socket, fm.icelink.VirtualUdpSocket virtualSocket, final fm.Holder<byte[]> reservation) throws java.lang.Exception
	{
		fm.UdpSocket reservedSocket = null;
		fm.icelink.VirtualUdpSocket reservedVirtualSocket = null;
		fm.Holder<fm.UdpSocket> reservedSocketHolder = new fm.Holder<fm.UdpSocket>(reservedSocket);
		fm.Holder<fm.icelink.VirtualUdpSocket> reservedVirtualSocketHolder = new fm.Holder<fm.icelink.VirtualUdpSocket>(reservedVirtualSocket);
		createUdpSocket(getLocalIPAddress(), port, reservedSocketHolder, reservedVirtualSocketHolder);
		reservedSocket = reservedSocketHolder.getValue();
		reservedVirtualSocket = reservedVirtualSocketHolder.getValue();
		boolean reserved;

		if (reservedSocket == null && reservedVirtualSocket == null)
		{
			try
			{
				if (_udpSocket != null)
				{
					socket.close();
				}
				else
				{
					virtualSocket.close();
				}

			}
			catch (Exception e1)
			{
			}

			reservation.setValue(null);
			reserved = false;
		}
		else
		{
			// 8 random bytes; their Base64 text serves as both the map key and the timer state.
			reservation.setValue(new byte[8]);
			fm.LockedRandomizer.nextBytes(reservation.getValue());
			final java.lang.String state = fm.Convert.toBase64String(reservation.getValue());

			if (fm.Log.getIsDebugEnabled())
			{
				fm.Log.debugFormat("UDP socket reservation {0} created on port {1} for {2}.", new java.lang.String[] { state, fm.IntegerExtensions.toString(Integer.valueOf(port)), remoteAddress.toString() });
			}

			synchronized (_reservationsLock) 
			{
				if (_udpSocket != null)
				{
					fm.HashMapExtensions.<fm.UdpSocket>getItem(_reservations).put(state, reservedSocket);
				}
				else
				{
					fm.HashMapExtensions.<fm.icelink.VirtualUdpSocket>getItem(_virtualReservations).put(state, reservedVirtualSocket);
				}

			}

			Server server = this;
			new fm.TimeoutTimer(new fm.SingleAction<Object>()
			{
				public void invoke(Object state)
				{
					try
					{
						server.expireReservedUdpSocket(state);
					}
					catch (java.lang.Exception e)
					{
					}

				}
			}, state).start(30000);
			reserved = true;
		}

		return reserved;
	}

	/**
	 * Accepts a request only if it carries username, realm and message integrity, relaying is on,
	 * the callback returns a result, and the integrity verifies against the long-term key. The key
	 * is derived from the returned password through STUN.createLongTermKey, or taken from the
	 * result's key bytes when there is no password. The key is handed back even when verification
	 * fails.
	 */
	boolean tryAuthenticate(final fm.icelink.STUNMessage request, final fm.icelink.RelayOperation operation, final fm.BooleanHolder missingCredentials, final fm.Holder<byte[]> longTermKeyBytes)
	{
		boolean authenticated = false;
		fm.icelink.STUNUsernameAttribute username = request.getUsername();
		fm.icelink.STUNRealmAttribute realm = request.getRealm();
		fm.icelink.STUNMessageIntegrityAttribute messageIntegrity = request.getMessageIntegrity();

		if (username != null && realm != null && messageIntegrity != null)
		{
			missingCredentials.setValue(false);
			fm.SingleFunction<fm.icelink.RelayAuthenticateArgs, fm.icelink.RelayAuthenticateResult> relayAuthenticate = _relayAuthenticate;

			if (relayAuthenticate != null)
			{
				fm.icelink.RelayAuthenticateArgs args = new fm.icelink.RelayAuthenticateArgs(username.getValue(), realm.getValue(), operation);
				fm.icelink.RelayAuthenticateResult result = relayAuthenticate.invoke(args);

				if (result == null)
				{
					longTermKeyBytes.setValue(null);
				}
				else
				{
					if (result.getPassword() != null)
					{
						longTermKeyBytes.setValue(fm.icelink.STUN.createLongTermKey(username.getValue(), realm.getValue(), result.getPassword()));
					}
					else
					{
						longTermKeyBytes.setValue(result.getLongTermKeyBytes());
					}

					authenticated = messageIntegrity.isValid(longTermKeyBytes.getValue());
				}

			}
			else
			{
				longTermKeyBytes.setValue(null);
			}

		}
		else
		{
			missingCredentials.setValue(true);
			longTermKeyBytes.setValue(null);
		}

		return authenticated;
	}

	/**
	 * A lookup that also evicts: an expired allocation found here is removed, closed and reported
	 * as absent, so callers never act on one.
	 */
	private boolean tryGetAllocation(final fm.icelink.TransportAddress remoteAddress, final fm.Holder<fm.icelink.TURNAllocation> allocation)
	{
		allocation.setValue(null);

		synchronized (_allocationsLock) 
		{
			boolean found = fm.HashMapExtensions.<fm.icelink.TURNAllocation>tryGetValue(_allocations, remoteAddress.toString(), allocation);
			boolean result;

			if (found)
			{
				if (allocation.getValue().getIsExpired())
				{
					removeAllocation(allocation.getValue());

					if (fm.Log.getIsWarnEnabled())
					{
						fm.Log.warnFormat("Socket allocation for {0} has expired and been removed.", new java.lang.String[] { remoteAddress.toString() });
					}

					allocation.setValue(null);
					result = false;
				}
				else
				{
					result = true;
				}

			}
			else
			{
				result = false;
			}

			return result;
		}
	}

	boolean tryGetTcpConnection(final long connectionId, final fm.Holder<fm.icelink.TURNTcpConnection> connection)
	{
		synchronized (_tcpConnectionsLock) 
		{
			// Lookup by connection id string, under the connections lock.
			return fm.HashMapExtensions.<fm.icelink.TURNTcpConnection>tryGetValue(_tcpConnections, fm.LongExtensions.toString(connectionId), connection);
		}
	}

	/**
	 * Starts one receive. On a real socket, receiveAsync returns true when the datagram was
	 * already there; its success or failure handler then runs right here and true is returned so
	 * doUdpReceive loops. Otherwise the socket calls the handlers later. The virtual path always
	 * returns false and leaves completion to the callbacks. Any exception closes the listening
	 * socket, which ends the receive loop.
	 */
	private boolean udpReceive() throws java.lang.Exception
	{
		boolean received = false;

		try
		{
			if (_udpReceiveArgs == null)
			{
				fm.UdpReceiveArgs args = new fm.UdpReceiveArgs(null);
				args.setOnSuccess(_udpReceiveSuccessEvent);
				args.setOnFailure(_udpReceiveFailureEvent);
				args.setOnComplete(_udpReceiveCompleteEvent);
				_udpReceiveArgs = args;
			}

			fm.UdpReceiveSuccessArgs receiveSuccessArgs = null;
			fm.UdpReceiveFailureArgs receiveFailureArgs = null;
			fm.UdpReceiveCompleteArgs receiveCompleteArgs = null;

			if (_udpSocket != null)
			{
				fm.Holder<fm.UdpReceiveSuccessArgs> successHolder = new fm.Holder<fm.UdpReceiveSuccessArgs>(receiveSuccessArgs);
				fm.Holder<fm.UdpReceiveFailureArgs> failureHolder = new fm.Holder<fm.UdpReceiveFailureArgs>(receiveFailureArgs);
				fm.Holder<fm.UdpReceiveCompleteArgs> completeHolder = new fm.Holder<fm.UdpReceiveCompleteArgs>(receiveCompleteArgs);
				boolean receiveAsync = _udpSocket.receiveAsync(_udpReceiveArgs, successHolder, failureHolder, completeHolder);
				receiveSuccessArgs = successHolder.getValue();
				receiveFailureArgs = failureHolder.getValue();
				receiveCompleteArgs = completeHolder.getValue();

				if (receiveAsync)
				{
					if (receiveSuccessArgs != null)
					{
						_udpReceiveSuccessEvent.invoke(receiveSuccessArgs);
					}
					else
					{
						_udpReceiveFailureEvent.invoke(receiveFailureArgs);
					}

					received = true;
				}

			}
			else
			{
				_virtualUdpSocket.receiveAsync(_udpReceiveArgs);
			}

		}
		catch (Exception exception)
		{
			if (fm.Log.getIsDebugEnabled())
			{
				fm.Log.debug(fm.StringExtensions.format("Could not receive on server UDP socket. {0}", exception.getMessage()));
			}

			if (_udpSocket != null)
			{
				_udpSocket.close();
			}
			else
			{
				_virtualUdpSocket.close();
			}

		}

		return received;
	}

	private fm.SingleAction<fm.UdpReceiveSuccessArgs> _udpReceiveSuccessEvent;

	private fm.SingleAction<fm.UdpReceiveFailureArgs> _udpReceiveFailureEvent;

	private fm.SingleAction<fm.UdpReceiveCompleteArgs> _udpReceiveCompleteEvent;

	private void udpReceiveComplete(fm.UdpReceiveCompleteArgs e) throws java.lang.Exception
	{
		// Completion callback for asynchronous receives; it restarts the receive loop while the
		// server is running.
		if (_running)
		{
			doUdpReceive();
		}

	}

	private void udpReceiveFailure(fm.UdpReceiveFailureArgs e)
	{
	}

	private void udpReceiveSuccess(fm.UdpReceiveSuccessArgs e) throws java.lang.Exception, fm.icelink.STUNUnauthorizedException, fm.icelink.STUNStaleNonceException, fm.icelink.STUNAllocationMismatchException, fm.icelink.STUNBadRequestException, fm.icelink.STUNUnsupportedTransportProtocolException, fm.icelink.STUNWrongCredentialsException
	{
		try
		{
			// The sender of the datagram becomes the remote address for the request. Exceptions
			// from one datagram are swallowed so the loop keeps going.
			processBuffer(e.getBuffer(), new fm.icelink.TransportAddress(e.getRemoteIPAddress(), e.getRemotePort()));
		}
		catch (java.lang.Exception e1)
		{
		}

	}

}
