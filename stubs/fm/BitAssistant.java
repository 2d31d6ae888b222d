// Stand-in for the outside fm core library: byte array helpers, integers in network (big-endian) order.
package fm;

import java.util.Arrays;

public class BitAssistant
{
	public static void copy(byte[] source, int sourceIndex, byte[] destination, int destinationIndex, int length)
	{
		System.arraycopy(source, sourceIndex, destination, destinationIndex, length);
	}

	public static void set(byte[] array, int index, int length, byte value)
	{
		Arrays.fill(array, index, index + length, value);
	}

	public static byte[] subArray(byte[] array, int index, int length)
	{
		return Arrays.copyOfRange(array, index, index + length);
	}

	public static boolean sequencesAreEqual(byte[] array1, byte[] array2)
	{
		return Arrays.equals(array1, array2);
	}

	public static byte[] getShortBytesFromIntegerNetwork(int value)
	{
		return new byte[] { (byte)(value >> 8), (byte)value };
	}

	public static int toIntegerFromShortNetwork(byte[] bytes, int index)
	{
		return ((bytes[index] & 0xFF) << 8) | (bytes[index + 1] & 0xFF);
	}

	public static long toLongFromIntegerNetwork(byte[] bytes, int index)
	{
		long value = 0;
		for (int i = 0; i < 4; i++)
		{
			value = (value << 8) | (bytes[index + i] & 0xFF);
		}
		return value;
	}

	public static long toLongNetwork(byte[] bytes, int index)
	{
		long value = 0;
		for (int i = 0; i < 8; i++)
		{
			value = (value << 8) | (bytes[index + i] & 0xFF);
		}
		return value;
	}
}
