/*
 * Joins two in-memory sockets as a byte stream. connectAsync finds a listener through
 * VirtualAdapter by address and port. It then builds an accepted end on the listener's adapter,
 * binds the connecting end to a free port, and queues the accepted end or hands it to a waiting
 * acceptAsync. send appends bytes straight into the peer's buffer, and a receive takes everything
 * buffered. Each socket's state changes under its own monitor, and callbacks run outside it:
 * accept, connect and receive callbacks on VirtualAdapter's threads, send callbacks on the
 * caller's thread.
 */
package fm.icelink;

import fm.TcpAcceptArgs;
import fm.TcpAcceptCompleteArgs;
import fm.TcpAcceptSuccessArgs;
import fm.TcpConnectArgs;
import fm.TcpConnectFailureArgs;
import fm.TcpConnectSuccessArgs;
import fm.TcpReceiveArgs;
import fm.TcpReceiveCompleteArgs;
import fm.TcpReceiveFailureArgs;
import fm.TcpReceiveSuccessArgs;
import fm.TcpSendArgs;
import fm.TcpSendFailureArgs;
import fm.TcpSendSuccessArgs;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;

/**
 * An in-memory TCP socket on a virtual adapter: bound, it listens and accepts; connected, it is
 * one end of a byte stream whose other end was accepted by a listening virtual socket.
 */
public class VirtualTcpSocket
{
	private VirtualAdapter _adapter;

	/**
	 * Stays -1 until bind or a connect sets it.
	 */
	private int _localPort = -1;

	private boolean _listening;

	private boolean _closed;

	/**
	 * Set for an accepted end when it is made, and for a connecting end once its connect succeeds.
	 */
	private VirtualTcpSocket _peer;

	/**
	 * Once set, send throws, and a receive drains what is left and then fails.
	 */
	private boolean _peerClosed;

	private ArrayDeque<VirtualTcpSocket> _incoming = new ArrayDeque<VirtualTcpSocket>();

	private TcpAcceptArgs _pendingAccept;

	private ByteArrayOutputStream _received = new ByteArrayOutputStream();

	private TcpReceiveArgs _pendingReceive;

	public VirtualTcpSocket(VirtualAdapter adapter)
	{
		_adapter = adapter;
	}

	public VirtualAdapter getAdapter()
	{
		return _adapter;
	}

	/**
	 * Binds a listening socket to the adapter's address, whatever the address given. Throws when
	 * the port is taken.
	 */
	public void bind(String ipAddress, int port) throws Exception
	{
		// _listening is set only after bindTcp returns, so a bind that throws leaves the socket
		// not listening.
		_localPort = _adapter.bindTcp(this, port);
		_listening = true;
	}

	public String getLocalIPAddress()
	{
		return _adapter.getIPAddress();
	}

	public int getLocalPort()
	{
		return _localPort;
	}

	public String getRemoteIPAddress()
	{
		return (_peer == null) ? null : _peer.getLocalIPAddress();
	}

	public int getRemotePort()
	{
		return (_peer == null) ? -1 : _peer.getLocalPort();
	}

	public synchronized boolean getIsClosed()
	{
		return _closed;
	}

	public void acceptAsync(TcpAcceptArgs args) throws Exception
	{
		VirtualTcpSocket socket;
		synchronized (this)
		{
			// These failures throw at once rather than going through the args' callbacks.
			if (!_listening || _closed)
			{
				throw new Exception("Socket is not listening.");
			}
			// A connection already queued is taken first; otherwise the args wait until
			// enqueueIncoming brings one.
			socket = _incoming.poll();
			if (socket == null)
			{
				_pendingAccept = args;
				return;
			}
		}
		completeAccept(args, socket);
	}

	private void completeAccept(TcpAcceptArgs args, VirtualTcpSocket socket)
	{
		VirtualAdapter._threads.execute(new Runnable()
		{
			public void run()
			{
				TcpAcceptSuccessArgs e = new TcpAcceptSuccessArgs(null, args.getState());
				// The success args carry no socket, so the accepted end travels as a dynamic value
				// that TcpAcceptSuccessArgsExtensions.getVirtualAcceptSocket reads back.
				e.setDynamicValue(TcpAcceptSuccessArgsExtensions._virtualAcceptSocketKey, socket);
				if (args.getOnSuccess() != null)
				{
					args.getOnSuccess().invoke(e);
				}
				if (args.getOnComplete() != null)
				{
					args.getOnComplete().invoke(new TcpAcceptCompleteArgs(args.getState()));
				}
			}
		});
	}

	private boolean enqueueIncoming(VirtualTcpSocket socket)
	{
		TcpAcceptArgs args;
		synchronized (this)
		{
			// False makes the connecting side report the connection as refused.
			if (!_listening || _closed)
			{
				return false;
			}
			// The waiting accept is taken and cleared under the lock, so it completes only once.
			args = _pendingAccept;
			_pendingAccept = null;
			if (args == null)
			{
				_incoming.add(socket);
				return true;
			}
		}
		completeAccept(args, socket);
		return true;
	}

	/**
	 * Connects to a listening virtual socket; with none at the address the connect is refused.
	 */
	public void connectAsync(TcpConnectArgs args)
	{
		VirtualAdapter._threads.execute(new Runnable()
		{
			public void run()
			{
				VirtualAdapter adapter = VirtualAdapter.getAdapter(args.getIPAddress());
				VirtualTcpSocket listener = (adapter == null) ? null : adapter.getTcpSocket(args.getPort());
				// The accepted end is made on the listener's adapter, so its local address is the
				// address that was dialled.
				VirtualTcpSocket accepted = (adapter == null) ? null : new VirtualTcpSocket(adapter);
				try
				{
					if (listener == null)
					{
						throw new Exception("Connection refused.");
					}
					// The accepted end takes the listener's port number but is never put in the
					// adapter's map, so it does not clash with the listener.
					accepted._localPort = args.getPort();
					accepted._peer = VirtualTcpSocket.this;
					// A bindTcp failure jumps to the catch and is reported through onFailure.
					_localPort = _adapter.bindTcp(VirtualTcpSocket.this, 0);
					_peer = accepted;
					// The listener may have closed since the lookup; the bind and the peer link
					// are then undone.
					if (!listener.enqueueIncoming(accepted))
					{
						_adapter.unbindTcp(_localPort, VirtualTcpSocket.this);
						_peer = null;
						throw new Exception("Connection refused.");
					}
				}
				catch (Exception ex)
				{
					if (args.getOnFailure() != null)
					{
						args.getOnFailure().invoke(new TcpConnectFailureArgs(ex, false, args.getState()));
					}
					return;
				}
				if (args.getOnSuccess() != null)
				{
					args.getOnSuccess().invoke(new TcpConnectSuccessArgs(args.getState()));
				}
			}
		});
	}

	public void send(byte[] buffer) throws Exception
	{
		VirtualTcpSocket peer;
		synchronized (this)
		{
			if (_closed || _peerClosed || _peer == null)
			{
				throw new Exception("Socket is not connected.");
			}
			peer = _peer;
		}
		// deliver runs after this socket's lock is released, so a thread never holds both ends'
		// monitors at once.
		peer.deliver(buffer);
	}

	public void sendAsync(TcpSendArgs args)
	{
		try
		{
			// send is synchronous, so the bytes are in the peer's buffer before onSuccess runs.
			send(args.getBuffer());
		}
		catch (Exception ex)
		{
			if (args.getOnFailure() != null)
			{
				args.getOnFailure().invoke(new TcpSendFailureArgs(ex, args.getState()));
			}
			return;
		}
		if (args.getOnSuccess() != null)
		{
			args.getOnSuccess().invoke(new TcpSendSuccessArgs(args.getState()));
		}
	}

	private void deliver(byte[] buffer)
	{
		TcpReceiveArgs args;
		synchronized (this)
		{
			// Bytes sent to a closed end are dropped, while the sender still succeeds.
			if (_closed)
			{
				return;
			}
			// Sends that arrive before a receive merge: sends of 3 and 5 bytes give one 8-byte
			// receive.
			_received.write(buffer, 0, buffer.length);
			args = _pendingReceive;
			_pendingReceive = null;
		}
		if (args != null)
		{
			completeReceive(args);
		}
	}

	private void peerClosed()
	{
		TcpReceiveArgs args;
		synchronized (this)
		{
			// A waiting receive completes now; with nothing buffered it fails as a close.
			_peerClosed = true;
			args = _pendingReceive;
			_pendingReceive = null;
		}
		if (args != null)
		{
			completeReceive(args);
		}
	}

	/**
	 * Hands over every byte that has arrived; once the other end has closed and all is read, the
	 * socket closes and the receive fails.
	 */
	public void receiveAsync(TcpReceiveArgs args) throws Exception
	{
		synchronized (this)
		{
			if (_closed || _peer == null)
			{
				throw new Exception("Socket is not connected.");
			}
			// The receive waits only while nothing is buffered and the peer is still open.
			if (_received.size() == 0 && !_peerClosed)
			{
				_pendingReceive = args;
				return;
			}
		}
		completeReceive(args);
	}

	private void completeReceive(TcpReceiveArgs args)
	{
		byte[] buffer;
		synchronized (this)
		{
			// Draining under the lock sends any bytes that arrive concurrently to the next
			// receive.
			buffer = _received.toByteArray();
			_received.reset();
		}
		// An empty drain counts as end of stream: the socket closes here, before the failure
		// callback runs.
		if (buffer.length == 0)
		{
			close();
		}
		VirtualAdapter._threads.execute(new Runnable()
		{
			public void run()
			{
				if (buffer.length == 0)
				{
					if (args.getOnFailure() != null)
					{
						args.getOnFailure().invoke(new TcpReceiveFailureArgs(new Exception("Connection closed by the remote host."), args.getState()));
					}
				}
				else if (args.getOnSuccess() != null)
				{
					args.getOnSuccess().invoke(new TcpReceiveSuccessArgs(buffer, args.getState()));
				}
				if (args.getOnComplete() != null)
				{
					args.getOnComplete().invoke(new TcpReceiveCompleteArgs(args.getState()));
				}
			}
		});
	}

	/**
	 * Pending accepts and receives are dropped without a callback; the other end sees the close.
	 */
	public void close()
	{
		VirtualTcpSocket peer;
		synchronized (this)
		{
			// A second close returns here, so the peer is told only once.
			if (_closed)
			{
				return;
			}
			_closed = true;
			_pendingAccept = null;
			_pendingReceive = null;
			peer = _peer;
		}
		// unbindTcp removes the entry only when the port maps to this socket, so an accepted end
		// that shares the listener's port leaves the listener bound.
		_adapter.unbindTcp(_localPort, this);
		if (peer != null)
		{
			peer.peerClosed();
		}
	}
}
