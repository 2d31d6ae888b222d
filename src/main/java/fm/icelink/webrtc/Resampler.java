/*
 * Resamples interleaved 16-bit little-endian PCM by linear interpolation between neighbouring
 * frames, and converts mono to stereo or stereo to mono. Each step writes a new array and points
 * the buffer at it with index 0.
 */
package fm.icelink.webrtc;

/**
 * Resamples 16-bit little-endian PCM by linear interpolation, and converts between mono and
 * stereo.
 */
public class Resampler
{
	private int _inputClockRate;
	private int _outputClockRate;

	public Resampler(int inputClockRate, int outputClockRate) throws Exception
	{
		if (inputClockRate <= 0 || outputClockRate <= 0)
		{
			throw new Exception("Invalid clock rate.");
		}
		this._inputClockRate = inputClockRate;
		this._outputClockRate = outputClockRate;
	}

	/**
	 * Resamples (when a resampler is given) and then converts the channel count, replacing the
	 * buffer's data with new arrays and leaving the old ones untouched. Returns false for a
	 * channel conversion other than mono to stereo or stereo to mono.
	 */
	public static boolean resampleAndConvert(AudioBuffer buffer, Resampler resampler, int channels, int targetChannels)
	{
		// Equal channel counts always pass. Otherwise only 1 to 2 and 2 to 1 are allowed, so 2 to
		// 6 returns false before anything changes.
		if (channels != targetChannels && !((channels == 1 && targetChannels == 2) || (channels == 2 && targetChannels == 1)))
		{
			return false;
		}
		// Resampling runs before conversion, on the source channel count.
		if (resampler != null)
		{
			resampler.resample(buffer, channels);
		}
		if (channels != targetChannels)
		{
			convert(buffer, channels, targetChannels);
		}
		return true;
	}

	void resample(AudioBuffer buffer, int channels)
	{
		byte[] data = buffer.getData();
		int index = buffer.getIndex();
		// A trailing partial frame is dropped, as in convert.
		int inFrames = buffer.getLength() / (2 * channels);
		// The long product keeps a large input from overflowing. For example, 160 frames from 8000
		// to 16000 Hz gives 320.
		int outFrames = (int)((long)inFrames * this._outputClockRate / this._inputClockRate);
		byte[] output = new byte[outFrames * 2 * channels];
		for (int i = 0; i < outFrames; i++)
		{
			// Maps an output frame back onto the input: at 8000 to 16000 Hz, i=1 lands at 0.5,
			// halfway between input frames 0 and 1.
			double position = (double)i * this._inputClockRate / this._outputClockRate;
			int frame = (int)position;
			double fraction = position - frame;
			// At the last input frame, next clamps to it, so no read goes past the input.
			int next = (frame + 1 < inFrames) ? frame + 1 : frame;
			for (int c = 0; c < channels; c++)
			{
				int a = sample(data, index + (frame * channels + c) * 2);
				int b = sample(data, index + (next * channels + c) * 2);
				put(output, (i * channels + c) * 2, (int)Math.round(a + (b - a) * fraction));
			}
		}
		buffer.setData(output);
		buffer.setIndex(0);
		buffer.setLength(output.length);
	}

	private static void convert(AudioBuffer buffer, int channels, int targetChannels)
	{
		byte[] data = buffer.getData();
		int index = buffer.getIndex();
		int frames = buffer.getLength() / (2 * channels);
		byte[] output = new byte[frames * 2 * targetChannels];
		for (int i = 0; i < frames; i++)
		{
			if (channels == 1)
			{
				int s = sample(data, index + i * 2);
				put(output, i * 4, s);
				put(output, i * 4 + 2, s);
			}
			else
			{
				// Stereo to mono averages left and right. The sum of two 16-bit samples fits an
				// int, so it cannot overflow.
				put(output, i * 2, (sample(data, index + i * 4) + sample(data, index + i * 4 + 2)) / 2);
			}
		}
		buffer.setData(output);
		buffer.setIndex(0);
		buffer.setLength(output.length);
	}

	private static int sample(byte[] data, int offset)
	{
		// The low byte is masked, the high byte is shifted up, and the short cast restores the
		// sign.
		return (short)((data[offset] & 0xff) | (data[offset + 1] << 8));
	}

	private static void put(byte[] data, int offset, int value)
	{
		// Writes the low byte and then the high byte; bits above 16 are dropped.
		data[offset] = (byte)value;
		data[offset + 1] = (byte)(value >> 8);
	}
}
