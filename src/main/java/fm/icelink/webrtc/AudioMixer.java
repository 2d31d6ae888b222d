package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.Delegate;
import fm.HashMapExtensions;
import fm.Holder;
import fm.Log;
import fm.ManagedStopwatch;
import fm.ManagedThread;
import fm.MathAssistant;
import fm.SingleAction;
import fm.StringExtensions;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An audio mixer.
 * 
 */
public class AudioMixer
{
	/**
	 * Handlers receive the shared mix array, which is overwritten on the next tick. Copy it to
	 * keep it.
	 */
	private SingleAction<AudioBuffer> _onFrame;
	public void addOnFrame(SingleAction<AudioBuffer> value)
	{
		this._onFrame = Delegate.combine(this._onFrame, value);
	}
	public void removeOnFrame(SingleAction<AudioBuffer> value)
	{
		this._onFrame = Delegate.remove(this._onFrame, value);
	}
	
	private volatile boolean _threadActive;
	private Object _threadActiveLock;
	
	private int __channels;
	public int getChannels() { return this.__channels; }
	
	private int __clockRate;
	public int getClockRate() { return this.__clockRate; }
	
	private HashMap<String, AudioMixerSource> __sources;
	private Object __sourcesLock;
	
	private int __packetTime;
	public int getPacketTime() { return this.__packetTime; }
	
	public AudioMixer(int clockRate, int channels, int packetTime)
	{
		this._threadActive = false;
		this._threadActiveLock = new Object();
		this.__sources = new HashMap<String, AudioMixerSource>();
		this.__sourcesLock = new Object();
		
		this.__clockRate = clockRate;
		this.__channels = channels;
		this.__packetTime = packetTime;
	}
	
	public void addSource(String sourceId, int clockRate, int channels) throws Exception
	{
		// create source
		AudioMixerSource source = new AudioMixerSource(clockRate, channels, this.getClockRate(), this.getChannels());
		
		// add source
		synchronized (this.__sourcesLock)
		{
			HashMapExtensions.add(this.__sources, sourceId, source);
		}
		
		// notify
		Log.info(StringExtensions.concat("Added audio mixer source: ", sourceId));
	}
	
	/**
	 * An unknown source id is added on the fly with the mixer's own clock rate and channels.
	 * Resampling and conversion run outside the sources lock.
	 */
	public boolean addSourceFrame(String sourceId, AudioBuffer frame) throws Exception
	{
		// try get source
		AudioMixerSource source = null;
		synchronized (this.__sourcesLock)
		{
			Holder<AudioMixerSource> sourceHolder = new Holder<AudioMixerSource>(source);
			HashMapExtensions.tryGetValue(this.__sources, sourceId, sourceHolder);
			source = sourceHolder.getValue();
			if (source == null)
			{
				// auto-add with defaults
				source = new AudioMixerSource(this.getClockRate(), this.getChannels(), this.getClockRate(), this.getChannels());
				HashMapExtensions.add(this.__sources, sourceId, source);
				
				// notify
				Log.info(StringExtensions.concat("Added audio mixer source matching output clock rate and channels: ", sourceId));
			}
		}
		
		// check source
		if (source == null)
		{
			return false;
		}
		
		// write frame reference into source
		boolean result = source.write(frame);
		if (!result)
		{
			// notify
			Log.error(StringExtensions.format("Could not resample audio buffer for {0} in audio mixer.", sourceId));
		}
		return result;
	}
	
	private void loop(ManagedThread thread)
	{
		// Holds one packet time of 2-byte samples, e.g. 48000 × 2 × 2 × 0.02 s = 3840 bytes for 20
		// ms. Dividing by 1000.0 keeps packet times under a second from rounding to zero.
		byte[] mixBuffer = new byte[(int)(this.__clockRate * this.__channels * 2 * (this.__packetTime / 1000.0))];
		
		ManagedStopwatch stopwatch = new ManagedStopwatch();
		stopwatch.start();
		// Counts milliseconds of audio already emitted. After a late wake-up, the inner loop emits
		// several frames back to back until it catches up with the stopwatch.
		long packetTick = 0;
		double ticksToMilliseconds = 1000.0 / ManagedStopwatch.getFrequency();
		
		while (this._threadActive)
		{
			// compute elapsed milliseconds on stopwatch
			double elapsedMilliseconds = stopwatch.getElapsedTicks() * ticksToMilliseconds;
			
			// check packet tick
			while (packetTick < elapsedMilliseconds)
			{
				// copy to sources
				ArrayList<AudioMixerSource> copiedSources = new ArrayList<AudioMixerSource>();
				// Sources are copied under the lock, so they can be added or removed while mixing
				// runs without it.
				synchronized (this.__sourcesLock)
				{
					for (AudioMixerSource source: HashMapExtensions.getValues(this.__sources))
					{
						copiedSources.add(source);
					}
				}
				
				// initialize mix buffer to 0
				BitAssistant.set(mixBuffer, 0, ArrayExtensions.getLength(mixBuffer), (byte)0);
				
				// apply source buffers
				for (AudioMixerSource source: copiedSources)
				{
					// get buffer
					byte[] buffer = source.read();
					
					// apply buffer
					if (buffer != null)
					{
						// 16-bit little-endian samples are summed and held to their range. A shorter
						// source buffer adds only over its own length, a longer one is cut off, and
						// a source with no frame adds nothing.
						for (int i = 0; i + 1 < ArrayExtensions.getLength(mixBuffer); i += 2)
						{
							if (i + 1 < ArrayExtensions.getLength(buffer))
							{
								int sample = (short)((mixBuffer[i] & 0xff) | (mixBuffer[i + 1] << 8)) + (short)((buffer[i] & 0xff) | (buffer[i + 1] << 8));
								sample = MathAssistant.max(Short.MIN_VALUE, MathAssistant.min(Short.MAX_VALUE, sample));
								mixBuffer[i] = (byte)sample;
								mixBuffer[i + 1] = (byte)(sample >> 8);
							}
						}
					}
				}
				
				// send to frame consumers
				SingleAction<AudioBuffer> onFrame = this._onFrame;
				if (onFrame != null)
				{
					onFrame.invoke(new AudioBuffer(mixBuffer, 0, ArrayExtensions.getLength(mixBuffer)));
				}
				
				// add to tick
				packetTick += this.__packetTime;
			}
			
			// sleep
			ManagedThread.sleep(this.__packetTime);
		}
		stopwatch.stop();
	}
	
	public void removeSource(String sourceId)
	{
		// remove source
		synchronized (this.__sourcesLock)
		{
			HashMapExtensions.remove(this.__sources, sourceId);
		}
		
		// notify
		Log.info(StringExtensions.concat("Removed audio mixer source: ", sourceId));
	}
	
	/**
	 * Returns false if already running. The loop runs on a background thread, and any exception
	 * from it ends the thread and clears the flag, so the mixer can be started again.
	 */
	public boolean start()
	{
		// check if already active
		synchronized (this._threadActiveLock)
		{
			if (this._threadActive)
			{
				return false;
			}
			else
			{
				this._threadActive = true;
			}
		}
		final AudioMixer mixer = this;
		// begin audio mixer loop
		ManagedThread thread = new ManagedThread(new SingleAction<ManagedThread>()
		{
			public void invoke(ManagedThread thread)
			{
				try
				{
					mixer.loop(thread);
				}
				catch (Exception ex)
				{
					synchronized (mixer._threadActiveLock)
					{
						mixer._threadActive = false;
					}
				}
			}
		});
		thread.setIsBackground(true);
		thread.start();
		
		// notify
		Log.info("Started audio mixer.");
		
		return true;
	}
	
	/**
	 * Only clears the flag. The loop notices it after its current sleep, so this returns before
	 * the thread has ended.
	 */
	public boolean stop()
	{
		// check if already inactive
		synchronized (this._threadActiveLock)
		{
			if (!this._threadActive)
			{
				return false;
			}
			else
			{
				this._threadActive = false;
			}
		}
		
		// notify
		Log.info("Stopped audio mixer.");
		
		return true;
	}
}
