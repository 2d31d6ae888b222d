// Stand-in for the outside fm core library: raises an exception from an event handler on a thread
// of its own, so that it surfaces as uncaught without breaking the code that raised the event.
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
