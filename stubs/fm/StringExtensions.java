// Stand-in for the outside fm core library: string helpers.
package fm;

import java.util.Locale;

public class StringExtensions
{
	public static final String empty = "";

	// Fills {0}, {1}, ... with the arguments; {{ and }} stand for literal braces.
	public static String format(String format, Object... args)
	{
		StringBuilder sb = new StringBuilder();
		int i = 0;
		int length = format.length();
		while (i < length)
		{
			char c = format.charAt(i);
			if (c == '{' && i + 1 < length && format.charAt(i + 1) == '{')
			{
				sb.append('{');
				i += 2;
			}
			else if (c == '}' && i + 1 < length && format.charAt(i + 1) == '}')
			{
				sb.append('}');
				i += 2;
			}
			else if (c == '{')
			{
				int end = format.indexOf('}', i);
				if (end < 0)
				{
					throw new IllegalArgumentException("Input string was not in a correct format.");
				}
				int index = Integer.parseInt(format.substring(i + 1, end).trim());
				if (args == null || index >= args.length)
				{
					throw new IllegalArgumentException("Index must be less than the size of the argument list.");
				}
				Object arg = args[index];
				sb.append(arg == null ? "" : arg.toString());
				i = end + 1;
			}
			else
			{
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	public static String concat(Object... values)
	{
		StringBuilder sb = new StringBuilder();
		for (Object value : values)
		{
			if (value != null)
			{
				sb.append(value.toString());
			}
		}
		return sb.toString();
	}

	public static boolean isNullOrEmpty(String value)
	{
		return value == null || value.length() == 0;
	}

	public static int getLength(String value)
	{
		return value.length();
	}

	public static String substring(String value, int startIndex, int length)
	{
		return value.substring(startIndex, startIndex + length);
	}

	public static String join(String separator, String[] values)
	{
		return String.join(separator, values);
	}

	public static String toLower(String value)
	{
		return value.toLowerCase(Locale.ROOT);
	}

	public static String toUpper(String value)
	{
		return value.toUpperCase(Locale.ROOT);
	}
}
