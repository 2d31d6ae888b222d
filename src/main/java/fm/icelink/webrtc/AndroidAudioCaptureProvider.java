/*
 * Opens an AudioRecord with the codec's capture rate and channels and starts it. It then runs a
 * daemon thread that reads one 20 ms frame at a time into onFrame until stop clears the running
 * flag. stop waits for that thread, then stops and releases the recorder.
 */
package fm.icelink.webrtc;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import fm.Log;
import fm.ManagedThread;
import fm.SingleAction;

/**
 * Captures the microphone with AudioRecord at the capture format (48 kHz stereo, 16-bit), in
 * 20 ms frames, on a thread of its own.
 */
public class AndroidAudioCaptureProvider
{
	private static int _defaultAudioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
	/**
	 * The AudioRecord source opened for capture.
	 */
	public static int getDefaultAudioSource() { return _defaultAudioSource; }

	private AudioRecord _audioRecord;
	private volatile boolean _running;
	private Thread _thread;

	/**
	 * Throws when the microphone can't be opened.
	 */
	void start(final SingleAction<AudioBuffer> onFrame) throws Exception
	{
		int clockRate = AudioCodec.getCaptureClockRate();
		int channelConfig = (AudioCodec.getCaptureChannels() == 2) ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
		// Bytes per 20 ms of 16-bit audio: at 48000 Hz stereo, 48000 * 2 * 2 * 20 / 1000 = 3840.
		final int frameSize = clockRate * AudioCodec.getCaptureChannels() * 2 * 20 / 1000;
		// The recorder buffer holds at least four frames, or the platform minimum if that is
		// larger.
		int bufferSize = Math.max(AudioRecord.getMinBufferSize(clockRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT), frameSize * 4);
		final AudioRecord audioRecord = new AudioRecord(getDefaultAudioSource(), clockRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		// An uninitialized recorder is released and an exception thrown before any field or thread
		// is set.
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
		{
			audioRecord.release();
			throw new Exception("Could not open the microphone.");
		}
		audioRecord.startRecording();
		this._audioRecord = audioRecord;
		this._running = true;
		this._thread = new Thread(new Runnable()
		{
			public void run()
			{
				while (_running)
				{
					// Each read gets a fresh array, so a frame passed to onFrame is never
					// overwritten by the next read.
					byte[] frame = new byte[frameSize];
					int read = audioRecord.read(frame, 0, frameSize);
					// Only the bytes actually read are passed on; zero or a negative error code
					// sleeps 10 ms and retries.
					if (read > 0)
					{
						onFrame.invoke(new AudioBuffer(frame, 0, read));
					}
					else
					{
						ManagedThread.sleep(10);
					}
				}
			}
		});
		this._thread.setDaemon(true);
		this._thread.start();
		Log.info("Started audio capture.");
	}

	void stop()
	{
		if (!this._running)
		{
			return;
		}
		this._running = false;
		try
		{
			// Waits up to one second for the loop to see the cleared flag before the recorder
			// stops.
			this._thread.join(1000);
			this._audioRecord.stop();
		}
		catch (Exception exception)
		{
			Log.error("Could not stop audio capture.", exception);
		}
		// Release runs even if join or stop threw.
		this._audioRecord.release();
		Log.info("Stopped audio capture.");
	}
}
