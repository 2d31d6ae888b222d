// Stand-in for the outside fm core library: rethrows an event handler's exception on a thread of its own.
package fm;

public class AsyncException
{
	public static void asyncThrow(final Exception exception, final String source)
	{
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				throw new RuntimeException(StringExtensions.format("Unhandled exception in {0}. {1}", source, exception.getMessage()), exception);
			}
		});
		thread.setDaemon(true);
		thread.start();
	}
}
