// Stand-in for the outside fm core library: measures elapsed time in ticks of 100 nanoseconds.
package fm;

public class ManagedStopwatch
{
	private long _startNanos;
	private long _elapsedNanos;
	private boolean _running;

	public static long getFrequency()
	{
		return 10000000L;
	}

	public void start()
	{
		if (!_running)
		{
			_startNanos = System.nanoTime();
			_running = true;
		}
	}

	public void stop()
	{
		if (_running)
		{
			_elapsedNanos += System.nanoTime() - _startNanos;
			_running = false;
		}
	}

	public long getElapsedTicks()
	{
		long nanos = _elapsedNanos;
		if (_running)
		{
			nanos += System.nanoTime() - _startNanos;
		}
		return nanos / 100;
	}
}
