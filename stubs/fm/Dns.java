// Stand-in for the outside fm core library: asynchronous name resolution through InetAddress.
package fm;

import java.net.InetAddress;

public class Dns
{
	// Calls back with the addresses of the host, or an empty array when it cannot be resolved.
	public static void resolve(final String name, final DoubleAction<String[], Object> callback, final Object state)
	{
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				String[] addresses;
				try
				{
					InetAddress[] resolved = InetAddress.getAllByName(name);
					addresses = new String[resolved.length];
					for (int i = 0; i < resolved.length; i++)
					{
						addresses[i] = resolved[i].getHostAddress();
					}
				}
				catch (Exception ex)
				{
					Log.warn(StringExtensions.format("Could not resolve {0}.", name), ex);
					addresses = new String[0];
				}
				callback.invoke(addresses, state);
			}
		});
		thread.setDaemon(true);
		thread.start();
	}
}
