package fm.icelink;

import fm.SingleFunction;

/**
 * Runs the STUN/TURN server that the app's runs and tests use in place of the one the app names:
 * UDP and TCP on port 3478 of the loopback address, relaying for the app's relay user only.
 */
public class ServerExample
{
	/**
	 * Starts the server as main does and returns it.
	 */
	public static Server startServer() throws Exception
	{
		Server server = new Server(true);
		server.enableRelay(new SingleFunction<RelayAuthenticateArgs, RelayAuthenticateResult>()
		{
			public RelayAuthenticateResult invoke(RelayAuthenticateArgs e)
			{
				// The relay user and password VideoActivity gives; a null result refuses.
				return "test".equals(e.getUsername()) ? new RelayAuthenticateResult("RELAY_PASSWORD") : null;
			}
		});
		server.start("127.0.0.1", 3478);
		return server;
	}

	public static void main(String[] args) throws Exception
	{
		startServer();
		// The sockets work on threads of their own; this one waits until the process is killed.
		new java.util.concurrent.CountDownLatch(1).await();
	}
}
