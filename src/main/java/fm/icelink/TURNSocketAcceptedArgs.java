/*
 * Passed to an allocation's accept callback. It carries the real and the virtual accepted socket
 * as the accept result gave them, so a handler checks which one is non-null.
 */
package fm.icelink;

import fm.TcpSocket;

/**
 * A peer connection accepted on a TCP allocation's relayed socket.
 */
class TURNSocketAcceptedArgs
{
	/**
	 * The allocation whose relayed socket accepted the connection.
	 */
	private TURNTcpAllocation _allocation;

	private TcpSocket _socket;

	private VirtualTcpSocket _virtualSocket;

	public TURNTcpAllocation getAllocation()
	{
		return _allocation;
	}

	public TcpSocket getSocket()
	{
		return _socket;
	}

	public VirtualTcpSocket getVirtualSocket()
	{
		return _virtualSocket;
	}

	TURNSocketAcceptedArgs(TURNTcpAllocation allocation, TcpSocket socket, VirtualTcpSocket virtualSocket)
	{
		_allocation = allocation;
		_socket = socket;
		_virtualSocket = virtualSocket;
	}
}
