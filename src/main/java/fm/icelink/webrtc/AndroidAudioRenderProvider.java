/*
 * Keeps one mixer and one AudioTrack in static state shared by every provider, with a count of
 * initialized providers under one lock. initialize creates both for the first provider and adds
 * this provider's source. render feeds frames to the mixer. destroy removes the source and tears
 * both down when the count reaches zero.
 */
package fm.icelink.webrtc;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import fm.Guid;
import fm.SingleAction;

/**
 * Plays a link's audio: every provider is a source of one AudioMixer, whose mix goes to one
 * AudioTrack (48 kHz stereo) while any provider lives.
 */
class AndroidAudioRenderProvider extends AudioRenderProvider
{
	private static Object _lock = new Object();
	private static AudioMixer _mixer;
	private static AudioTrack _audioTrack;
	private static int _count;

	/**
	 * A unique key for this provider's source in the shared mixer.
	 */
	private String _sourceId = Guid.newGuid().toString();
	private boolean _added;

	public void initialize(AudioRenderInitializeArgs renderArgs) throws Exception
	{
		synchronized (_lock)
		{
			if (_mixer == null)
			{
				int clockRate = AudioCodec.getCaptureClockRate();
				// Buffers at least 100 ms of 16-bit stereo: 48000 * 2 * 2 / 10 = 19200 bytes.
				int bufferSize = Math.max(AudioTrack.getMinBufferSize(clockRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT), clockRate * 2 * 2 / 10);
				final AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, clockRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
				audioTrack.play();
				final AudioMixer mixer = new AudioMixer(clockRate, 2, 20);
				mixer.addOnFrame(new SingleAction<AudioBuffer>()
				{
					public void invoke(AudioBuffer frame)
					{
						synchronized (_lock)
						{
							// Writes only while this mixer is still current, so a frame that
							// arrives after teardown never reaches the released track.
							if (_mixer == mixer)
							{
								audioTrack.write(frame.getData(), frame.getIndex(), frame.getLength());
							}
						}
					}
				});
				mixer.start();
				_mixer = mixer;
				_audioTrack = audioTrack;
			}
			// Each source keeps its own clock rate and channel count.
			_mixer.addSource(this._sourceId, renderArgs.getClockRate(), renderArgs.getChannels());
			this._added = true;
			_count++;
		}
	}

	public void render(AudioBuffer frame) throws Exception
	{
		// Read without the lock into a local, so a teardown between the check and the call can't
		// null it.
		AudioMixer mixer = _mixer;
		if (this._added && mixer != null)
		{
			mixer.addSourceFrame(this._sourceId, frame);
		}
	}

	public void destroy()
	{
		synchronized (_lock)
		{
			// Repeated or premature destroy calls return here, keeping the count right.
			if (!this._added)
			{
				return;
			}
			this._added = false;
			_mixer.removeSource(this._sourceId);
			// The last provider to leave stops the mixer and releases the track.
			if (--_count == 0)
			{
				_mixer.stop();
				_audioTrack.stop();
				_audioTrack.release();
				_mixer = null;
				_audioTrack = null;
			}
		}
	}
}
