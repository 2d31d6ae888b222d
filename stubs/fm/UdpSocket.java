// Stand-in for the outside fm core library: a UDP socket over java.nio with asynchronous receive.
package fm;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayDeque;

public class UdpSocket
{
	private boolean _ipv6;
	private DatagramChannel _channel;
	private boolean _closed;
	// A negative maximum leaves the queue unbounded.
	private int _maxQueuedPackets = -1;
	// Datagrams that arrived while no receive was pending, oldest first.
	private ArrayDeque<UdpReceiveSuccessArgs> _queue = new ArrayDeque<UdpReceiveSuccessArgs>();
	private int _discardedPacketCount;
	private UdpReceiveArgs _pendingReceive;
	private final Object _lock = new Object();
	private Thread _thread;

	public UdpSocket(boolean ipv6)
	{
		_ipv6 = ipv6;
	}

	public void setMaxQueuedPackets(int value)
	{
		_maxQueuedPackets = value;
	}

	// May be called again on the same socket after the address was found in use.
	public void bind(String ipAddress, int port, BooleanHolder addressInUse) throws Exception
	{
		DatagramChannel channel = DatagramChannel.open(_ipv6 ? StandardProtocolFamily.INET6 : StandardProtocolFamily.INET);
		try
		{
			channel.bind(new InetSocketAddress(ipAddress, port));
		}
		catch (BindException ex)
		{
			channel.close();
			addressInUse.setValue(true);
			return;
		}
		catch (Exception ex)
		{
			channel.close();
			throw ex;
		}
		addressInUse.setValue(false);
		_channel = channel;

		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				receiveLoop();
			}
		}, "UdpSocket");
		thread.setDaemon(true);
		_thread = thread;
		thread.start();
	}

	private void receiveLoop()
	{
		ByteBuffer buffer = ByteBuffer.allocate(65536);
		while (true)
		{
			InetSocketAddress remote;
			try
			{
				buffer.clear();
				remote = (InetSocketAddress)_channel.receive(buffer);
			}
			catch (Exception ex)
			{
				close();
				UdpReceiveArgs args;
				synchronized (_lock)
				{
					args = _pendingReceive;
					_pendingReceive = null;
				}
				if (args != null)
				{
					raiseFailure(args, ex);
				}
				return;
			}

			buffer.flip();
			byte[] bytes = new byte[buffer.remaining()];
			buffer.get(bytes);
			UdpReceiveArgs args;
			synchronized (_lock)
			{
				args = _pendingReceive;
				_pendingReceive = null;
				if (args == null)
				{
					// A full queue drops its oldest datagram, so what is handed out stays recent.
					if (_maxQueuedPackets >= 0 && _queue.size() >= _maxQueuedPackets)
					{
						_discardedPacketCount++;
						if (_queue.poll() == null)
						{
							continue;
						}
					}
					_queue.add(new UdpReceiveSuccessArgs(bytes, remote.getAddress().getHostAddress(), remote.getPort(), null));
					continue;
				}
			}
			UdpReceiveSuccessArgs success = createSuccess(bytes, remote.getAddress().getHostAddress(), remote.getPort(), args);
			if (args.getOnSuccess() != null)
			{
				args.getOnSuccess().invoke(success);
			}
			raiseComplete(args);
		}
	}

	private UdpReceiveSuccessArgs createSuccess(byte[] buffer, String remoteIPAddress, int remotePort, UdpReceiveArgs args)
	{
		UdpReceiveSuccessArgs success = new UdpReceiveSuccessArgs(buffer, remoteIPAddress, remotePort, args.getState());
		synchronized (_lock)
		{
			success.setDiscardedPacketCount(_discardedPacketCount);
			_discardedPacketCount = 0;
		}
		return success;
	}

	private void raiseFailure(UdpReceiveArgs args, Exception ex)
	{
		if (args.getOnFailure() != null)
		{
			args.getOnFailure().invoke(new UdpReceiveFailureArgs(ex, args.getState()));
		}
		raiseComplete(args);
	}

	private void raiseComplete(UdpReceiveArgs args)
	{
		if (args.getOnComplete() != null)
		{
			args.getOnComplete().invoke(new UdpReceiveCompleteArgs(args.getState()));
		}
	}

	// Returns true when the receive finished at once, its outcome then in the holders and no
	// handler called; otherwise the handlers of args are called when a datagram arrives.
	public boolean receiveAsync(UdpReceiveArgs args, Holder<UdpReceiveSuccessArgs> success, Holder<UdpReceiveFailureArgs> failure, Holder<UdpReceiveCompleteArgs> complete) throws Exception
	{
		synchronized (_lock)
		{
			if (_channel == null)
			{
				throw new Exception("Socket is not bound.");
			}
			if (_pendingReceive != null)
			{
				throw new Exception("A receive is already pending.");
			}
			UdpReceiveSuccessArgs queued = _queue.poll();
			if (queued != null)
			{
				success.setValue(createSuccess(queued.getBuffer(), queued.getRemoteIPAddress(), queued.getRemotePort(), args));
			}
			else if (_closed)
			{
				failure.setValue(new UdpReceiveFailureArgs(new Exception("Socket is closed."), args.getState()));
			}
			else
			{
				_pendingReceive = args;
				return false;
			}
			complete.setValue(new UdpReceiveCompleteArgs(args.getState()));
			return true;
		}
	}

	// Always finishes through the handlers of args.
	public void receiveAsync(UdpReceiveArgs args) throws Exception
	{
		Holder<UdpReceiveSuccessArgs> success = new Holder<UdpReceiveSuccessArgs>(null);
		Holder<UdpReceiveFailureArgs> failure = new Holder<UdpReceiveFailureArgs>(null);
		Holder<UdpReceiveCompleteArgs> complete = new Holder<UdpReceiveCompleteArgs>(null);
		if (receiveAsync(args, success, failure, complete))
		{
			if (success.getValue() != null)
			{
				if (args.getOnSuccess() != null)
				{
					args.getOnSuccess().invoke(success.getValue());
				}
				raiseComplete(args);
			}
			else
			{
				raiseFailure(args, failure.getValue().getException());
			}
		}
	}

	public int send(byte[] buffer, String ipAddress, int port) throws Exception
	{
		return _channel.send(ByteBuffer.wrap(buffer), new InetSocketAddress(ipAddress, port));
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

	public void close()
	{
		synchronized (_lock)
		{
			_closed = true;
		}
		try
		{
			if (_channel != null)
			{
				_channel.close();
			}
		}
		catch (Exception ex)
		{
			Log.debug("Could not close UDP socket.", ex);
		}
		// The port is let go only once the receiving thread has left the channel.
		if (_thread != null && _thread != Thread.currentThread())
		{
			try
			{
				_thread.join(1000);
			}
			catch (InterruptedException ex)
			{
			}
		}
	}

	public boolean getIsClosed()
	{
		synchronized (_lock)
		{
			return _closed;
		}
	}

	private InetSocketAddress getLocalAddress()
	{
		try
		{
			return (InetSocketAddress)_channel.getLocalAddress();
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	public String getLocalIPAddress()
	{
		InetSocketAddress address = getLocalAddress();
		return (address == null) ? null : address.getAddress().getHostAddress();
	}

	public int getLocalPort()
	{
		InetSocketAddress address = getLocalAddress();
		return (address == null) ? -1 : address.getPort();
	}
}
