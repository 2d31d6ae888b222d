// Stand-in for the outside fm core library: a TCP socket over java.nio with asynchronous accept, connect, receive and send.
package fm;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class TcpSocket
{
	// Blocking accepts, connects and receives wait on these threads.
	private static final ExecutorService _threads = Executors.newCachedThreadPool(new ThreadFactory()
	{
		public Thread newThread(Runnable runnable)
		{
			Thread thread = new Thread(runnable, "TcpSocket");
			thread.setDaemon(true);
			return thread;
		}
	});

	private boolean _reuseAddress;
	private boolean _noDelay;
	private ServerSocketChannel _listener;
	private SocketChannel _channel;
	private volatile boolean _closed;
	private final Object _sendLock = new Object();
	// Threads blocked in accept or read; close waits for them, so the port is free once it returns.
	private int _blocked;
	private final Object _blockedLock = new Object();

	// The address family follows the address that is bound or connected to.
	public TcpSocket(boolean reuseAddress, boolean ipv6, boolean noDelay)
	{
		_reuseAddress = reuseAddress;
		_noDelay = noDelay;
	}

	private TcpSocket(SocketChannel channel, boolean noDelay) throws Exception
	{
		_noDelay = noDelay;
		_channel = channel;
		_channel.setOption(StandardSocketOptions.TCP_NODELAY, noDelay);
	}

	// Binds a listening socket; may be called again on the same socket after the address was
	// found in use.
	public void bind(String ipAddress, int port, BooleanHolder addressInUse) throws Exception
	{
		ServerSocketChannel listener = ServerSocketChannel.open();
		try
		{
			listener.setOption(StandardSocketOptions.SO_REUSEADDR, _reuseAddress);
			listener.bind(new InetSocketAddress(ipAddress, port));
		}
		catch (BindException ex)
		{
			listener.close();
			addressInUse.setValue(true);
			return;
		}
		catch (Exception ex)
		{
			listener.close();
			throw ex;
		}
		addressInUse.setValue(false);
		_listener = listener;
	}

	public void acceptAsync(final TcpAcceptArgs args) throws Exception
	{
		if (_listener == null)
		{
			throw new Exception("Socket is not bound.");
		}
		_threads.execute(new Runnable()
		{
			public void run()
			{
				try
				{
					SocketChannel channel;
					enterBlocking();
					try
					{
						channel = _listener.accept();
					}
					finally
					{
						leaveBlocking();
					}
					TcpSocket acceptSocket = new TcpSocket(channel, _noDelay);
					if (args.getOnSuccess() != null)
					{
						args.getOnSuccess().invoke(new TcpAcceptSuccessArgs(acceptSocket, args.getState()));
					}
				}
				catch (Exception ex)
				{
					if (args.getOnFailure() != null)
					{
						args.getOnFailure().invoke(new TcpAcceptFailureArgs(ex, args.getState()));
					}
				}
				if (args.getOnComplete() != null)
				{
					args.getOnComplete().invoke(new TcpAcceptCompleteArgs(args.getState()));
				}
			}
		});
	}

	// Connects this socket to a remote address; a timeout of 0 or less waits as long as the
	// system does.
	public void connectAsync(final TcpConnectArgs args)
	{
		_threads.execute(new Runnable()
		{
			public void run()
			{
				SocketChannel channel = null;
				try
				{
					channel = SocketChannel.open();
					channel.setOption(StandardSocketOptions.TCP_NODELAY, _noDelay);
					channel.socket().connect(new InetSocketAddress(args.getIPAddress(), args.getPort()), Math.max(args.getTimeout(), 0));
					_channel = channel;
				}
				catch (Exception ex)
				{
					try
					{
						if (channel != null)
						{
							channel.close();
						}
					}
					catch (Exception closeEx)
					{
					}
					if (args.getOnFailure() != null)
					{
						args.getOnFailure().invoke(new TcpConnectFailureArgs(ex, ex instanceof SocketTimeoutException, args.getState()));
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

	public void receiveAsync(final TcpReceiveArgs args) throws Exception
	{
		if (_channel == null)
		{
			throw new Exception("Socket is not connected.");
		}
		_threads.execute(new Runnable()
		{
			public void run()
			{
				try
				{
					ByteBuffer buffer = ByteBuffer.allocate(65536);
					int read;
					enterBlocking();
					try
					{
						read = _channel.read(buffer);
					}
					finally
					{
						leaveBlocking();
					}
					if (read < 0)
					{
						close();
						throw new Exception("Connection closed by the remote host.");
					}
					buffer.flip();
					byte[] bytes = new byte[buffer.remaining()];
					buffer.get(bytes);
					if (args.getOnSuccess() != null)
					{
						args.getOnSuccess().invoke(new TcpReceiveSuccessArgs(bytes, args.getState()));
					}
				}
				catch (Exception ex)
				{
					close();
					if (args.getOnFailure() != null)
					{
						args.getOnFailure().invoke(new TcpReceiveFailureArgs(ex, args.getState()));
					}
				}
				if (args.getOnComplete() != null)
				{
					args.getOnComplete().invoke(new TcpReceiveCompleteArgs(args.getState()));
				}
			}
		});
	}

	public void send(byte[] buffer) throws Exception
	{
		if (_channel == null)
		{
			throw new Exception("Socket is not connected.");
		}
		synchronized (_sendLock)
		{
			ByteBuffer data = ByteBuffer.wrap(buffer);
			while (data.hasRemaining())
			{
				_channel.write(data);
			}
		}
	}

	public void sendAsync(TcpSendArgs args)
	{
		try
		{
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

	public void close()
	{
		_closed = true;
		try
		{
			if (_listener != null)
			{
				_listener.close();
			}
			if (_channel != null)
			{
				_channel.close();
			}
		}
		catch (Exception ex)
		{
			Log.debug("Could not close TCP socket.", ex);
		}
		synchronized (_blockedLock)
		{
			long deadline = System.currentTimeMillis() + 1000;
			while (_blocked > 0 && System.currentTimeMillis() < deadline)
			{
				try
				{
					_blockedLock.wait(Math.max(1, deadline - System.currentTimeMillis()));
				}
				catch (InterruptedException ex)
				{
					return;
				}
			}
		}
	}

	private void enterBlocking()
	{
		synchronized (_blockedLock)
		{
			_blocked++;
		}
	}

	private void leaveBlocking()
	{
		synchronized (_blockedLock)
		{
			_blocked--;
			_blockedLock.notifyAll();
		}
	}

	public boolean getIsClosed()
	{
		return _closed;
	}

	private InetSocketAddress getLocalAddress()
	{
		try
		{
			return (InetSocketAddress)((_listener != null) ? _listener.getLocalAddress() : _channel.getLocalAddress());
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	private InetSocketAddress getRemoteAddress()
	{
		try
		{
			return (InetSocketAddress)_channel.getRemoteAddress();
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

	public String getRemoteIPAddress()
	{
		InetSocketAddress address = getRemoteAddress();
		return (address == null) ? null : address.getAddress().getHostAddress();
	}

	public int getRemotePort()
	{
		InetSocketAddress address = getRemoteAddress();
		return (address == null) ? -1 : address.getPort();
	}
}
