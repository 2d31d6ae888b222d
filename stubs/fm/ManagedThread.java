// Stand-in for the outside fm core library: runs a body on a thread of its own.
package fm;

public class ManagedThread
{
	private Thread _thread;

	public ManagedThread(final SingleAction<ManagedThread> loop)
	{
		final ManagedThread managedThread = this;
		_thread = new Thread(new Runnable()
		{
			public void run()
			{
				loop.invoke(managedThread);
			}
		});
	}

	public boolean getIsBackground()
	{
		return _thread.isDaemon();
	}

	public void setIsBackground(boolean value)
	{
		_thread.setDaemon(value);
	}

	public void start()
	{
		_thread.start();
	}

	// The body marks where its loop begins and ends; a plain thread needs no set-up around it.
	public void loopBegin()
	{
	}

	public void loopEnd()
	{
	}

	public static void sleep(int millisecondsTimeout)
	{
		try
		{
			Thread.sleep(millisecondsTimeout);
		}
		catch (InterruptedException ex)
		{
			Thread.currentThread().interrupt();
		}
	}
}
