package fm.icelink.webrtc;

/**
 * A slice of 16-bit little-endian PCM audio, channels interleaved.
 */
public class AudioBuffer
{
	private byte[] _data;
	public byte[] getData() { return this._data; }
	public void setData(byte[] value) { this._data = value; }

	private int _index;
	public int getIndex() { return this._index; }
	public void setIndex(int value) { this._index = value; }

	private int _length;
	public int getLength() { return this._length; }
	public void setLength(int value) { this._length = value; }

	public AudioBuffer(byte[] data, int index, int length)
	{
		this.setData(data);
		this.setIndex(index);
		this.setLength(length);
	}

	/**
	 * A buffer over other data, sharing nothing with this one.
	 */
	public AudioBuffer clone(byte[] data, int index, int length)
	{
		return new AudioBuffer(data, index, length);
	}
}
