package fm.icelink;

import fm.TcpAcceptSuccessArgs;

/**
 * The virtual socket a VirtualTcpSocket accept hands out, carried in the accept args' dynamic
 * values. Null for an accept on a real socket.
 */
public class TcpAcceptSuccessArgsExtensions
{
	static final String _virtualAcceptSocketKey = "fm.icelink.virtualAcceptSocket";

	public static VirtualTcpSocket getVirtualAcceptSocket(TcpAcceptSuccessArgs e)
	{
		return (VirtualTcpSocket)e.getDynamicValue(_virtualAcceptSocketKey);
	}
}
