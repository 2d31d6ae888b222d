// Stand-in for the outside fm core library: general helpers.
package fm;

public class Global
{
	public static <T> T tryCast(Object value, Class<T> type)
	{
		return type.isInstance(value) ? type.cast(value) : null;
	}
}
