/*
 * TCP relay: construct, then call startAccepting to begin the accept loop. Each finished accept,
 * successful or not, queues the next until the relayed socket is closed. connect registers a peer
 * socket under the peer's address string. sendToPeer and relayPeerData look it up by the same
 * string, so callers must use equal addresses. The two peer maps share the _peerSockets lock.
 * Accepted sockets have their own lock. close stops the expiry timer and then closes every socket
 * the allocation holds.
 */
package fm.icelink;

import fm.SingleAction;
import fm.TcpAcceptArgs;
import fm.TcpAcceptCompleteArgs;
import fm.TcpAcceptSuccessArgs;
import fm.TcpConnectArgs;
import fm.TcpReceiveArgs;
import fm.TcpReceiveCompleteArgs;
import fm.TcpReceiveSuccessArgs;
import fm.TcpSocket;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A TCP relay (RFC 6062). The relayed socket listens for peers; connect opens a connection from
 * the relay to a peer, and once the client has bound a data connection to it, bytes are relayed
 * both ways between the two. The real sockets are used when the relayed socket is real, else
 * virtual ones on the same adapter.
 */
class TURNTcpAllocation extends TURNAllocation
{
	/**
	 * The real relayed socket. When it is null, the virtual one is used everywhere.
	 */
	private TcpSocket _socket;

	/**
	 * Used only when _socket is null; its adapter also creates the virtual peer sockets.
	 */
	private VirtualTcpSocket _virtualSocket;

	/**
	 * May be null, in which case accepted sockets are only kept for close.
	 */
	private SingleAction<TURNSocketAcceptedArgs> _onSocketAccepted;

	/**
	 * One args object serves every accept, so its callbacks are set once here.
	 */
	private TcpAcceptArgs _acceptArgs;

	/**
	 * Keyed by the peer transport address string.
	 */
	private HashMap<String, TcpSocket> _peerSockets = new HashMap<String, TcpSocket>();

	/**
	 * Same keys as _peerSockets and guarded by the _peerSockets lock, not by itself.
	 */
	private HashMap<String, VirtualTcpSocket> _virtualPeerSockets = new HashMap<String, VirtualTcpSocket>();

	/**
	 * Holds both real and virtual sockets as Object, only so that close can close them.
	 */
	private ArrayList<Object> _acceptedSockets = new ArrayList<Object>();

	public TURNTcpAllocation(byte[] transactionId, TcpSocket socket, VirtualTcpSocket virtualSocket, TransportAddress clientAddress, String username, String realm, int lifetime, SingleAction<TURNSocketAcceptedArgs> onSocketAccepted, SingleAction<TransportAddress> onExpired)
	{
		// The base constructor arms the expiry timer before the sockets are assigned.
		super(transactionId, clientAddress, username, realm, lifetime, onExpired);
		_socket = socket;
		_virtualSocket = virtualSocket;
		_onSocketAccepted = onSocketAccepted;

		// Captured by the callbacks, because this inside them would mean the anonymous object.
		TURNTcpAllocation allocation = this;
		_acceptArgs = new TcpAcceptArgs(null);
		_acceptArgs.setOnSuccess(new SingleAction<TcpAcceptSuccessArgs>()
		{
			public void invoke(TcpAcceptSuccessArgs e)
			{
				allocation.acceptSuccess(e);
			}
		});
		// Runs after each accept, so the loop continues even when an accept failed.
		_acceptArgs.setOnComplete(new SingleAction<TcpAcceptCompleteArgs>()
		{
			public void invoke(TcpAcceptCompleteArgs e)
			{
				allocation.accept();
			}
		});
	}

	@Override
	public String getLocalIPAddress()
	{
		return (_socket != null) ? _socket.getLocalIPAddress() : _virtualSocket.getLocalIPAddress();
	}

	@Override
	public int getLocalPort()
	{
		return (_socket != null) ? _socket.getLocalPort() : _virtualSocket.getLocalPort();
	}

	/**
	 * Nothing is accepted until this is called.
	 */
	public void startAccepting()
	{
		accept();
	}

	private void accept()
	{
		try
		{
			// When the chosen socket is closed neither branch runs and no further accept is
			// queued, which ends the loop.
			if (_socket != null && !_socket.getIsClosed())
			{
				_socket.acceptAsync(_acceptArgs);
			}
			else if (_virtualSocket != null && !_virtualSocket.getIsClosed())
			{
				_virtualSocket.acceptAsync(_acceptArgs);
			}
		}
		catch (Exception ex)
		{
			// The failure is only logged; no retry is scheduled here.
			fm.Log.debug(fm.StringExtensions.format("Could not accept on TCP relay socket. {0}", ex.getMessage()));
		}
	}

	private void acceptSuccess(TcpAcceptSuccessArgs e)
	{
		TcpSocket socket = e.getAcceptSocket();
		VirtualTcpSocket virtualSocket = TcpAcceptSuccessArgsExtensions.getVirtualAcceptSocket(e);
		synchronized (_acceptedSockets)
		{
			// Whichever of the two sockets is non-null is kept.
			_acceptedSockets.add((socket != null) ? socket : virtualSocket);
		}
		if (_onSocketAccepted != null)
		{
			// The handler runs on the accept callback's path; the next accept is queued only after
			// it returns and the complete callback runs.
			_onSocketAccepted.invoke(new TURNSocketAcceptedArgs(this, socket, virtualSocket));
		}
	}

	/**
	 * Opens a connection from the relay to the peer the args name; the args' callbacks get the
	 * outcome.
	 */
	public void connect(TcpConnectArgs args) throws Exception
	{
		// This string is the key that sendToPeer and relayPeerData use to find the socket.
		String key = new TransportAddress(args.getIPAddress(), args.getPort()).toString();
		if (_socket != null)
		{
			// The address family follows the peer's address, so an IPv6 peer gets an IPv6 socket.
			TcpSocket socket = new TcpSocket(false, LocalNetwork.getAddressType(args.getIPAddress()) == AddressType.IPv6, false);
			synchronized (_peerSockets)
			{
				// A second connect to the same peer replaces the earlier socket and closes it; a
				// null previous value is ignored.
				closeQuietly(_peerSockets.put(key, socket));
			}
			// The socket is registered before connecting, so close can find it even if the connect
			// is still pending.
			socket.connectAsync(args);
		}
		else
		{
			// The virtual peer socket is created on the relayed socket's adapter.
			VirtualTcpSocket socket = new VirtualTcpSocket(_virtualSocket.getAdapter());
			// The virtual map uses the _peerSockets lock as well, matching sendToPeer and close.
			synchronized (_peerSockets)
			{
				closeQuietly(_virtualPeerSockets.put(key, socket));
			}
			socket.connectAsync(args);
		}
	}

	/**
	 * Sends bytes the client wrote on its data connection to the connected peer.
	 */
	public void sendToPeer(TransportAddress peerAddress, byte[] buffer) throws Exception
	{
		synchronized (_peerSockets)
		{
			TcpSocket socket = _peerSockets.get(peerAddress.toString());
			VirtualTcpSocket virtualSocket = _virtualPeerSockets.get(peerAddress.toString());
			// If both exist the real socket wins; with no socket for the peer, the bytes are
			// dropped without error.
			if (socket != null)
			{
				// Sending under the lock serializes sends to peers and keeps close from clearing
				// the maps mid-send.
				socket.send(buffer);
			}
			else if (virtualSocket != null)
			{
				virtualSocket.send(buffer);
			}
		}
	}

	/**
	 * Starts relaying what the peer sends to the client's data connection. When the peer closes,
	 * the data connection is closed too.
	 */
	public void relayPeerData(TransportAddress peerAddress, TURNTcpConnection clientDataConnection) throws Exception
	{
		// The sockets are looked up under the lock, then used outside it; either or both may be
		// null.
		TcpSocket socket;
		VirtualTcpSocket virtualSocket;
		synchronized (_peerSockets)
		{
			socket = _peerSockets.get(peerAddress.toString());
			virtualSocket = _virtualPeerSockets.get(peerAddress.toString());
		}
		TcpReceiveArgs args = new TcpReceiveArgs(null);
		args.setOnSuccess(new SingleAction<TcpReceiveSuccessArgs>()
		{
			public void invoke(TcpReceiveSuccessArgs e)
			{
				try
				{
					// The data to the client goes through whichever socket the data connection
					// has.
					if (clientDataConnection.getSocket() != null)
					{
						clientDataConnection.getSocket().send(e.getBuffer());
					}
					else
					{
						clientDataConnection.getVirtualSocket().send(e.getBuffer());
					}
				}
				catch (Exception ex)
				{
					// A failed send is only logged; the complete callback still queues the next
					// receive.
					fm.Log.debug(fm.StringExtensions.format("Could not relay peer data to {0}. {1}", clientDataConnection.getClientAddress().toString(), ex.getMessage()));
				}
			}
		});
		args.setOnComplete(new SingleAction<TcpReceiveCompleteArgs>()
		{
			public void invoke(TcpReceiveCompleteArgs e)
			{
				try
				{
					// Receiving continues while the peer socket is open. Once it is closed, the
					// client's data connection is closed, so the client sees the end.
					if (socket != null && !socket.getIsClosed())
					{
						socket.receiveAsync(args);
					}
					else if (virtualSocket != null && !virtualSocket.getIsClosed())
					{
						virtualSocket.receiveAsync(args);
					}
					else if (clientDataConnection.getSocket() != null)
					{
						clientDataConnection.getSocket().close();
					}
					else
					{
						clientDataConnection.getVirtualSocket().close();
					}
				}
				catch (Exception ex)
				{
				}
			}
		});
		// If no peer socket is registered for the address, nothing starts and the data connection
		// is left untouched.
		if (socket != null)
		{
			socket.receiveAsync(args);
		}
		else if (virtualSocket != null)
		{
			virtualSocket.receiveAsync(args);
		}
	}

	/**
	 * Takes null or either socket type; anything else is ignored. Errors are swallowed, so one
	 * failing close does not stop the others.
	 */
	private static void closeQuietly(Object socket)
	{
		try
		{
			if (socket instanceof TcpSocket)
			{
				((TcpSocket)socket).close();
			}
			else if (socket instanceof VirtualTcpSocket)
			{
				((VirtualTcpSocket)socket).close();
			}
		}
		catch (Exception ex)
		{
		}
	}

	@Override
	public void close() throws Exception
	{
		// The base runs first; it marks the allocation closed and stops the expiry timer, so later
		// lifetime refreshes do nothing.
		super.close();
		// Closing the relayed socket also ends the accept loop.
		closeQuietly((_socket != null) ? _socket : _virtualSocket);
		// Sockets are collected under the locks and closed after the locks are released, so no
		// lock is held while sockets close.
		ArrayList<Object> sockets = new ArrayList<Object>();
		synchronized (_peerSockets)
		{
			sockets.addAll(_peerSockets.values());
			sockets.addAll(_virtualPeerSockets.values());
			// After clearing, sendToPeer drops data and relayPeerData finds no socket for any
			// peer.
			_peerSockets.clear();
			_virtualPeerSockets.clear();
		}
		synchronized (_acceptedSockets)
		{
			sockets.addAll(_acceptedSockets);
			_acceptedSockets.clear();
		}
		for (Object socket : sockets)
		{
			closeQuietly(socket);
		}
	}
}
