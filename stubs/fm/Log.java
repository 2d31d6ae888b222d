// Stand-in for the outside fm core library: static logging through the set provider.
package fm;

public class Log
{
	private static LogProvider _provider;

	public static void setProvider(LogProvider provider)
	{
		_provider = provider;
	}

	private static boolean isEnabled(LogLevel level)
	{
		LogProvider provider = _provider;
		return provider != null && level.compareTo(provider.getLevel()) >= 0;
	}

	private static void write(LogLevel level, String message, Exception ex)
	{
		LogProvider provider = _provider;
		if (provider != null && level.compareTo(provider.getLevel()) >= 0)
		{
			provider.write(level, message, ex);
		}
	}

	public static boolean getIsDebugEnabled()
	{
		return isEnabled(LogLevel.Debug);
	}

	public static boolean getIsInfoEnabled()
	{
		return isEnabled(LogLevel.Info);
	}

	public static boolean getIsWarnEnabled()
	{
		return isEnabled(LogLevel.Warn);
	}

	public static boolean getIsErrorEnabled()
	{
		return isEnabled(LogLevel.Error);
	}

	public static void debug(String message)
	{
		write(LogLevel.Debug, message, null);
	}

	public static void debug(String message, Exception ex)
	{
		write(LogLevel.Debug, message, ex);
	}

	public static void debugFormat(String format, String[] args)
	{
		write(LogLevel.Debug, StringExtensions.format(format, (Object[])args), null);
	}

	public static void info(String message)
	{
		write(LogLevel.Info, message, null);
	}

	public static void info(String message, Exception ex)
	{
		write(LogLevel.Info, message, ex);
	}

	public static void infoFormat(String format, String[] args)
	{
		write(LogLevel.Info, StringExtensions.format(format, (Object[])args), null);
	}

	public static void warn(String message)
	{
		write(LogLevel.Warn, message, null);
	}

	public static void warn(String message, Exception ex)
	{
		write(LogLevel.Warn, message, ex);
	}

	public static void warnFormat(String format, String[] args)
	{
		write(LogLevel.Warn, StringExtensions.format(format, (Object[])args), null);
	}

	public static void error(String message)
	{
		write(LogLevel.Error, message, null);
	}

	public static void error(String message, Exception ex)
	{
		write(LogLevel.Error, message, ex);
	}

	public static void errorFormat(String format, String[] args)
	{
		write(LogLevel.Error, StringExtensions.format(format, (Object[])args), null);
	}

	public static void fatal(String message, Exception ex)
	{
		write(LogLevel.Fatal, message, ex);
	}
}
