/*
 * Runs one Server per local IP address, all on the same port, and stops them together. start
 * creates and starts a Server for each address in turn and stores the array only once every server
 * has started, so getServers stays null until then. stop stops each stored server and clears the
 * array. The tcpEnabled flag given at construction is passed to every Server.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.Dynamic;

import java.util.ArrayList;

public class ServerArray extends Dynamic
{
	private Server[] __servers;
		public Server[] getServers()
		{
			return __servers;
		}

	private boolean __tcpEnabled;
		public boolean getTcpEnabled()
		{
			return __tcpEnabled;
		}

	public ServerArray(boolean tcpEnabled)
	{
		__tcpEnabled = tcpEnabled;
	}

	public ServerArray()
	{
		this(false);
	}

	public void start(String[] ipAddresses, int port)
		throws Exception,
		STUNUnauthorizedException,
		STUNStaleNonceException,
		STUNAllocationMismatchException,
		STUNBadRequestException,
		STUNUnsupportedTransportProtocolException,
		STUNWrongCredentialsException,
		STUNConnectionAlreadyExistsException
	{
		ArrayList<Server> servers = new ArrayList<Server>();
		try
		{
			for (String ipAddress : ipAddresses)
			{
				Server server = new Server(getTcpEnabled());
				server.start(ipAddress, port);
				servers.add(server);
			}
		}
		catch (Exception ex)
		{
			// Those already started are stopped, as nothing else holds them.
			for (Server server : servers)
			{
				server.stop();
			}
			// The same exception is rethrown after cleanup, and __servers keeps the value it had
			// before this call.
			throw ex;
		}
		__servers = servers.toArray(new Server[]{});
	}

	public void start(String[] ipAddresses)
		throws Exception,
		STUNUnauthorizedException,
		STUNStaleNonceException,
		STUNAllocationMismatchException,
		STUNBadRequestException,
		STUNUnsupportedTransportProtocolException,
		STUNWrongCredentialsException,
		STUNConnectionAlreadyExistsException
	{
		// default STUN/TURN port
		start(ipAddresses, 3478);
	}

	public void start()
		throws Exception,
		STUNUnauthorizedException,
		STUNStaleNonceException,
		STUNAllocationMismatchException,
		STUNBadRequestException,
		STUNUnsupportedTransportProtocolException,
		STUNWrongCredentialsException,
		STUNConnectionAlreadyExistsException
	{
		// An empty or null result is an error rather than a start with no servers.
		String[] ipAddresses = LocalNetwork.getIPAddresses(false);

		if (ipAddresses == null
			|| ArrayExtensions.getLength(ipAddresses) == 0)
		{
			throw new Exception("Local IP address could not be determined.");
		}

		start(ipAddresses);
	}

	public void stop()
	{
		// Before start, or after stop, there is nothing to stop.
		if (getServers() == null)
		{
			return;
		}
		for (Server server : getServers())
		{
			server.stop();
		}
		// Clearing the array makes a second stop return at once.
		__servers = null;
	}
}
