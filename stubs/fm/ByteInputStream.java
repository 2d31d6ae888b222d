// Stand-in for the outside fm core library: an input stream over a byte array.
package fm;

import java.io.ByteArrayInputStream;

public class ByteInputStream extends ByteArrayInputStream
{
	public ByteInputStream(byte[] buffer)
	{
		super(buffer);
	}
}
