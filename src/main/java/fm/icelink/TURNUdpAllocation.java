/*
 * Runs a receive loop for the relayed socket. startReceiving makes the first receive, and the
 * completion handler of each receive starts the next, so receives follow one another until the
 * socket is closed. Each datagram is wrapped with this allocation and the sender's address and
 * passed to onDataReceived. close expires the base allocation before closing whichever socket is
 * in use.
 */
package fm.icelink;

import fm.Holder;
import fm.SingleAction;
import fm.UdpReceiveArgs;
import fm.UdpReceiveCompleteArgs;
import fm.UdpReceiveSuccessArgs;
import fm.UdpSocket;

/**
 * A UDP relay: datagrams from peers that reach the relayed socket are handed to the server, which
 * forwards those from permitted peers to the client; sendData sends the client's data to a peer.
 * The real socket is used when it is set, else the virtual one.
 */
class TURNUdpAllocation extends TURNAllocation
{
	private UdpSocket _socket;

	private VirtualUdpSocket _virtualSocket;

	private byte[] _reservation;

	private SingleAction<TURNDataReceivedArgs> _onDataReceived;

	private UdpReceiveArgs _receiveArgs;

	public TURNUdpAllocation(byte[] transactionId, byte[] reservation, UdpSocket socket, VirtualUdpSocket virtualSocket, TransportAddress clientAddress, String username, String realm, int lifetime, SingleAction<TURNDataReceivedArgs> onDataReceived, SingleAction<TransportAddress> onExpired)
	{
		super(transactionId, clientAddress, username, realm, lifetime, onExpired);
		_reservation = reservation;
		_socket = socket;
		_virtualSocket = virtualSocket;
		_onDataReceived = onDataReceived;

		TURNUdpAllocation allocation = this;
		// One receive args object is reused by every receive, and its complete handler calls
		// receive again, so each finished receive starts the next.
		_receiveArgs = new UdpReceiveArgs(null);
		_receiveArgs.setOnSuccess(new SingleAction<UdpReceiveSuccessArgs>()
		{
			public void invoke(UdpReceiveSuccessArgs e)
			{
				allocation.receiveSuccess(e);
			}
		});
		_receiveArgs.setOnComplete(new SingleAction<UdpReceiveCompleteArgs>()
		{
			public void invoke(UdpReceiveCompleteArgs e)
			{
				allocation.receive();
			}
		});
	}

	@Override
	public byte[] getReservation()
	{
		return _reservation;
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

	private boolean getIsClosed()
	{
		return (_socket != null) ? _socket.getIsClosed() : _virtualSocket.getIsClosed();
	}

	public void startReceiving()
	{
		receive();
	}

	private void receive()
	{
		// Ends the loop once the socket is closed; otherwise the complete handler would keep
		// issuing receives on it.
		if (getIsClosed())
		{
			return;
		}
		try
		{
			if (_socket != null)
			{
				_socket.receiveAsync(_receiveArgs);
			}
			else
			{
				_virtualSocket.receiveAsync(_receiveArgs);
			}
		}
		catch (Exception ex)
		{
			// A receive call that throws is only logged, and nothing here starts another receive.
			fm.Log.debug(fm.StringExtensions.format("Could not receive on relay socket {0}. {1}", new TransportAddress(getLocalIPAddress(), getLocalPort()).toString(), ex.getMessage()));
		}
	}

	private void receiveSuccess(UdpReceiveSuccessArgs e)
	{
		if (_onDataReceived != null)
		{
			// No permission check is made here; every datagram goes to the handler.
			_onDataReceived.invoke(new TURNDataReceivedArgs(this, new TransportAddress(e.getRemoteIPAddress(), e.getRemotePort()), e.getBuffer()));
		}
	}

	/**
	 * Sends from the relayed socket. Returns false and gives the exception when the send fails.
	 */
	public boolean sendData(byte[] data, TransportAddress peerAddress, Holder<Exception> exception)
	{
		try
		{
			if (_socket != null)
			{
				_socket.send(data, peerAddress.getIPAddress(), peerAddress.getPort());
			}
			else
			{
				_virtualSocket.send(data, peerAddress.getIPAddress(), peerAddress.getPort());
			}
			// Clears the holder so a value left by an earlier call is not read as this send's
			// failure.
			exception.setValue(null);
			return true;
		}
		catch (Exception ex)
		{
			exception.setValue(ex);
			return false;
		}
	}

	@Override
	public void close() throws Exception
	{
		// The base close runs first, marking the allocation closed and stopping its expiry timer
		// so no later setTimeToExpiry can rearm it.
		super.close();
		if (_socket != null)
		{
			_socket.close();
		}
		else
		{
			_virtualSocket.close();
		}
	}
}
