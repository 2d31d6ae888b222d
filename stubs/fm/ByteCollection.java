// Stand-in for the outside fm core library: a growable list of bytes.
package fm;

public class ByteCollection
{
	private byte[] _bytes = new byte[0];

	public void add(int value)
	{
		addRange(new byte[] { (byte)value });
	}

	public void addRange(byte[] values)
	{
		byte[] bytes = new byte[_bytes.length + values.length];
		System.arraycopy(_bytes, 0, bytes, 0, _bytes.length);
		System.arraycopy(values, 0, bytes, _bytes.length, values.length);
		_bytes = bytes;
	}

	public void removeRange(int index, int count)
	{
		byte[] bytes = new byte[_bytes.length - count];
		System.arraycopy(_bytes, 0, bytes, 0, index);
		System.arraycopy(_bytes, index + count, bytes, index, bytes.length - index);
		_bytes = bytes;
	}

	public int getCount()
	{
		return _bytes.length;
	}

	public byte[] toArray()
	{
		return _bytes.clone();
	}
}
