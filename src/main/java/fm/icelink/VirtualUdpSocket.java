package fm.icelink;

import fm.UdpReceiveArgs;
import fm.UdpReceiveCompleteArgs;
import fm.UdpReceiveSuccessArgs;
import fm.UdpSendArgs;
import fm.UdpSendFailureArgs;
import fm.UdpSendSuccessArgs;

import java.util.ArrayDeque;

/**
 * An in-memory UDP socket on a virtual adapter. A datagram sent to an address with no bound
 * virtual socket is lost, as on a network.
 */
public class VirtualUdpSocket
{
	private VirtualAdapter _adapter;

	private int _localPort = -1;

	private boolean _closed;

	private ArrayDeque<UdpReceiveSuccessArgs> _queue = new ArrayDeque<UdpReceiveSuccessArgs>();

	private UdpReceiveArgs _pendingReceive;

	public VirtualUdpSocket(VirtualAdapter adapter)
	{
		_adapter = adapter;
	}

	/**
	 * Binds to the adapter's address, whatever the address given. Throws when the port is taken.
	 */
	public void bind(String ipAddress, int port) throws Exception
	{
		_localPort = _adapter.bindUdp(this, port);
	}

	public String getLocalIPAddress()
	{
		return _adapter.getIPAddress();
	}

	public int getLocalPort()
	{
		return _localPort;
	}

	public synchronized boolean getIsClosed()
	{
		return _closed;
	}

	public int send(byte[] buffer, String ipAddress, int port) throws Exception
	{
		if (getIsClosed())
		{
			throw new Exception("Socket is closed.");
		}
		VirtualAdapter adapter = VirtualAdapter.getAdapter(ipAddress);
		VirtualUdpSocket socket = (adapter == null) ? null : adapter.getUdpSocket(port);
		if (socket != null)
		{
			socket.deliver(new UdpReceiveSuccessArgs(buffer.clone(), getLocalIPAddress(), getLocalPort(), null));
		}
		return buffer.length;
	}

	public void sendAsync(UdpSendArgs args)
	{
		try
		{
			send(args.getBuffer(), args.getRemoteIPAddress(), args.getRemotePort());
		}
		catch (Exception ex)
		{
			if (args.getOnFailure() != null)
			{
				args.getOnFailure().invoke(new UdpSendFailureArgs(ex, args.getState()));
			}
			return;
		}
		if (args.getOnSuccess() != null)
		{
			args.getOnSuccess().invoke(new UdpSendSuccessArgs(args.getState()));
		}
	}

	private void deliver(UdpReceiveSuccessArgs datagram)
	{
		UdpReceiveArgs args;
		synchronized (this)
		{
			if (_closed)
			{
				return;
			}
			args = _pendingReceive;
			_pendingReceive = null;
			if (args == null)
			{
				_queue.add(datagram);
				return;
			}
		}
		complete(args, datagram);
	}

	/**
	 * Finishes through the handlers of args, on a thread of the adapter, once a datagram is there.
	 */
	public void receiveAsync(UdpReceiveArgs args) throws Exception
	{
		UdpReceiveSuccessArgs datagram;
		synchronized (this)
		{
			if (_closed)
			{
				throw new Exception("Socket is closed.");
			}
			datagram = _queue.poll();
			if (datagram == null)
			{
				_pendingReceive = args;
				return;
			}
		}
		complete(args, datagram);
	}

	private void complete(UdpReceiveArgs args, UdpReceiveSuccessArgs datagram)
	{
		VirtualAdapter._threads.execute(new Runnable()
		{
			public void run()
			{
				if (args.getOnSuccess() != null)
				{
					args.getOnSuccess().invoke(new UdpReceiveSuccessArgs(datagram.getBuffer(), datagram.getRemoteIPAddress(), datagram.getRemotePort(), args.getState()));
				}
				if (args.getOnComplete() != null)
				{
					args.getOnComplete().invoke(new UdpReceiveCompleteArgs(args.getState()));
				}
			}
		});
	}

	/**
	 * A pending receive is dropped without a callback.
	 */
	public void close()
	{
		synchronized (this)
		{
			_closed = true;
			_pendingReceive = null;
			_queue.clear();
		}
		_adapter.unbindUdp(_localPort, this);
	}
}
