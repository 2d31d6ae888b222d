package fm.icelink;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * An in-memory network adapter with an IP address of its own. Virtual sockets bound to it reach
 * the virtual sockets of every adapter in this process by address; nothing leaves the process.
 */
public class VirtualAdapter
{
	private static HashMap<String, VirtualAdapter> _adapters = new HashMap<String, VirtualAdapter>();

	// Deliveries run here, so a sender never runs its receiver's handlers.
	static final ExecutorService _threads = Executors.newCachedThreadPool(new ThreadFactory()
	{
		public Thread newThread(Runnable runnable)
		{
			Thread thread = new Thread(runnable, "VirtualAdapter");
			thread.setDaemon(true);
			return thread;
		}
	});

	private String _ipAddress;

	private HashMap<Integer, VirtualUdpSocket> _udpSockets = new HashMap<Integer, VirtualUdpSocket>();

	private HashMap<Integer, VirtualTcpSocket> _tcpSockets = new HashMap<Integer, VirtualTcpSocket>();

	private int _nextPort = 49152;

	public VirtualAdapter(String ipAddress)
	{
		_ipAddress = ipAddress;
		synchronized (_adapters)
		{
			_adapters.put(ipAddress, this);
		}
	}

	public String getIPAddress()
	{
		return _ipAddress;
	}

	static VirtualAdapter getAdapter(String ipAddress)
	{
		synchronized (_adapters)
		{
			return _adapters.get(ipAddress);
		}
	}

	/**
	 * Port 0 takes a free port. Returns the port bound.
	 */
	synchronized int bindUdp(VirtualUdpSocket socket, int port) throws Exception
	{
		return bind(_udpSockets, socket, port);
	}

	synchronized int bindTcp(VirtualTcpSocket socket, int port) throws Exception
	{
		return bind(_tcpSockets, socket, port);
	}

	private <T> int bind(HashMap<Integer, T> sockets, T socket, int port) throws Exception
	{
		if (port == 0)
		{
			while (sockets.containsKey(_nextPort))
			{
				_nextPort = (_nextPort == 65535) ? 49152 : _nextPort + 1;
			}
			port = _nextPort;
		}
		if (sockets.containsKey(port))
		{
			throw new Exception(fm.StringExtensions.format("Virtual address {0}:{1} is in use.", _ipAddress, fm.IntegerExtensions.toString(Integer.valueOf(port))));
		}
		sockets.put(port, socket);
		return port;
	}

	synchronized void unbindUdp(int port, VirtualUdpSocket socket)
	{
		_udpSockets.remove(port, socket);
	}

	synchronized void unbindTcp(int port, VirtualTcpSocket socket)
	{
		_tcpSockets.remove(port, socket);
	}

	synchronized VirtualUdpSocket getUdpSocket(int port)
	{
		return _udpSockets.get(port);
	}

	synchronized VirtualTcpSocket getTcpSocket(int port)
	{
		return _tcpSockets.get(port);
	}
}
