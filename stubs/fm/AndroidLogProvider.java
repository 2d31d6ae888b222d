// Stand-in for the outside fm core library: a log provider writing through android.util.Log.
package fm;

public class AndroidLogProvider extends LogProvider
{
	private static final String _tag = "fm";

	public AndroidLogProvider(LogLevel level)
	{
		super(level);
	}

	public void write(LogLevel level, String message, Exception ex)
	{
		switch (level)
		{
			case Debug:
				android.util.Log.d(_tag, message, ex);
				break;
			case Info:
				android.util.Log.i(_tag, message, ex);
				break;
			case Warn:
				android.util.Log.w(_tag, message, ex);
				break;
			case Error:
				android.util.Log.e(_tag, message, ex);
				break;
			default:
				android.util.Log.wtf(_tag, message, ex);
				break;
		}
	}
}
