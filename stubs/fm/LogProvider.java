// Stand-in for the outside fm core library: where Log writes, at or above a level.
package fm;

public abstract class LogProvider
{
	private LogLevel _level;

	public LogProvider(LogLevel level)
	{
		_level = level;
	}

	public LogLevel getLevel()
	{
		return _level;
	}

	public abstract void write(LogLevel level, String message, Exception ex);
}
