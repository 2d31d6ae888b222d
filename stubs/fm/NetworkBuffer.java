// Stand-in for the outside fm core library: reads from streams.
package fm;

import java.io.EOFException;
import java.io.InputStream;

public class NetworkBuffer
{
	public static byte[] readStream(int count, InputStream stream) throws Exception
	{
		byte[] buffer = new byte[count];
		int read = 0;
		while (read < count)
		{
			int n = stream.read(buffer, read, count - read);
			if (n < 0)
			{
				throw new EOFException("End of stream.");
			}
			read += n;
		}
		return buffer;
	}
}
