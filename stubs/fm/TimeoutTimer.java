// Stand-in for the outside fm core library: calls back once after a timeout unless stopped first.
package fm;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class TimeoutTimer
{
	private static final ThreadFactory _daemonThreads = new ThreadFactory()
	{
		public Thread newThread(Runnable runnable)
		{
			Thread thread = new Thread(runnable, "TimeoutTimer");
			thread.setDaemon(true);
			return thread;
		}
	};
	private static final ScheduledExecutorService _scheduler = Executors.newSingleThreadScheduledExecutor(_daemonThreads);
	// Callbacks run apart from the scheduler, so a slow one does not hold back other timers.
	private static final ExecutorService _callbacks = Executors.newCachedThreadPool(_daemonThreads);

	private SingleAction<Object> _callback;
	private Object _state;
	private ScheduledFuture<?> _future;
	private boolean _pending;
	private final Object _lock = new Object();

	public TimeoutTimer(SingleAction<Object> callback, Object state)
	{
		_callback = callback;
		_state = state;
	}

	public void start(int timeout)
	{
		synchronized (_lock)
		{
			if (_pending)
			{
				throw new IllegalStateException("Timer is already started.");
			}
			_pending = true;
			_future = _scheduler.schedule(new Runnable()
			{
				public void run()
				{
					fire();
				}
			}, timeout, TimeUnit.MILLISECONDS);
		}
	}

	private void fire()
	{
		synchronized (_lock)
		{
			if (!_pending)
			{
				return;
			}
			_pending = false;
		}
		_callbacks.execute(new Runnable()
		{
			public void run()
			{
				_callback.invoke(_state);
			}
		});
	}

	// True only when this stopped a started timer before it fired.
	public boolean stop()
	{
		synchronized (_lock)
		{
			if (!_pending)
			{
				return false;
			}
			_pending = false;
			_future.cancel(false);
			return true;
		}
	}
}
