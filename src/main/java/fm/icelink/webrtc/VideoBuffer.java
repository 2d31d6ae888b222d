package fm.icelink.webrtc;

/**
 * A video frame in I420: the full Y plane, then the U and V planes at half width and height.
 */
public class VideoBuffer
{
	private int _width;
	public int getWidth() { return this._width; }

	private int _height;
	public int getHeight() { return this._height; }

	private byte[] _data;
	public byte[] getData() { return this._data; }

	public VideoBuffer(int width, int height, byte[] data)
	{
		this._width = width;
		this._height = height;
		this._data = data;
	}

	/**
	 * Camera previews come as NV21: the Y plane, then V and U interleaved.
	 */
	public static VideoBuffer fromNV21(byte[] nv21, int width, int height)
	{
		int ySize = width * height;
		int cSize = (width / 2) * (height / 2);
		byte[] data = new byte[ySize + 2 * cSize];
		System.arraycopy(nv21, 0, data, 0, ySize);
		for (int i = 0; i < cSize; i++)
		{
			data[ySize + cSize + i] = nv21[ySize + 2 * i];
			data[ySize + i] = nv21[ySize + 2 * i + 1];
		}
		return new VideoBuffer(width, height, data);
	}

	/**
	 * The frame as ARGB pixels (BT.601), as a Bitmap takes them.
	 */
	public int[] toArgb()
	{
		int w = this._width, h = this._height, cw = w / 2;
		int uBase = w * h, vBase = uBase + cw * (h / 2);
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				int c = (y / 2) * cw + x / 2;
				int yy = (this._data[y * w + x] & 0xff) - 16;
				int u = (this._data[uBase + c] & 0xff) - 128;
				int v = (this._data[vBase + c] & 0xff) - 128;
				int r = clamp((298 * yy + 409 * v + 128) >> 8);
				int g = clamp((298 * yy - 100 * u - 208 * v + 128) >> 8);
				int b = clamp((298 * yy + 516 * u + 128) >> 8);
				pixels[y * w + x] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		return pixels;
	}

	private static int clamp(int value)
	{
		return (value < 0) ? 0 : ((value > 255) ? 255 : value);
	}
}
