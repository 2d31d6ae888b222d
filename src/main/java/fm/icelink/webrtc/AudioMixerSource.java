/*
 * Holds one incoming audio stream for the mixer as a five-slot ring of single-frame buffers. The
 * write method converts each frame to the target clock rate and channel count, copies its bytes
 * and drops the copy into the slot at the write index. The read method, called once per packet
 * tick by the mixing loop, takes and clears the slot at the read index. The two indices each wrap
 * at five and are never compared with each other.
 */
package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.BitAssistant;

class AudioMixerSource
{
	private int __clockRate;
	public int getClockRate() { return this.__clockRate; }
	
	private int __channels;
	public int getChannels() { return this.__channels; }
	
	private int __targetClockRate;
	public int getTargetClockRate() { return this.__targetClockRate; }
	
	private int __targetChannels;
	public int getTargetChannels() { return this.__targetChannels; }
	
	private Resampler __resampler;
	
	private AudioMixerSourceBuffer[] __ring;
	private int __readIndex;
	private int __writeIndex;
	
	public AudioMixerSource(int clockRate, int channels, int targetClockRate, int targetChannels) throws Exception
	{
		this.__clockRate = clockRate;
		this.__channels = channels;
		
		this.__targetClockRate = targetClockRate;
		this.__targetChannels = targetChannels;
		
		// The resampler is created only when the rates differ; otherwise the field stays null and
		// is passed to resampleAndConvert as null.
		if (clockRate != targetClockRate)
		{
			this.__resampler = new Resampler(clockRate, targetClockRate);
		}
		
		// With independent indices, a writer five frames ahead replaces an unread frame, and a
		// reader that runs ahead gets null from an emptied slot, which the mixer treats as
		// silence.
		this.__ring = new AudioMixerSourceBuffer[5];
		for (int i = 0; i < ArrayExtensions.getLength(this.__ring); ++i)
		{
			this.__ring[i] = new AudioMixerSourceBuffer();
		}
	}
	
	public byte[] read()
	{
		// Because get clears the slot, a frame is mixed at most once, even if the writer stalls.
		byte[] result = this.__ring[this.__readIndex].get();
		this.__readIndex++;
		if (this.__readIndex == ArrayExtensions.getLength(this.__ring))
		{
			this.__readIndex = 0;
		}
		return result;
	}
	
	/**
	 * When conversion fails, this returns false and leaves the ring and the write index unchanged.
	 */
	public boolean write(AudioBuffer buffer) throws Exception
	{
		// resample and convert frame
		if (Resampler.resampleAndConvert(buffer, this.__resampler, this.__channels, this.__targetChannels))
		{
			// clone frame data for thread-safe access later
			byte[] frameClone = BitAssistant.subArray(buffer.getData(), buffer.getIndex(), buffer.getLength());
			
			// add to ring buffer
			this.__ring[this.__writeIndex].put(frameClone);
			this.__writeIndex++;
			if (this.__writeIndex == ArrayExtensions.getLength(this.__ring))
			{
				this.__writeIndex = 0;
			}
			return true;
		}
		else
		{
			// could not process frame
			return false;
		}
	}
}
