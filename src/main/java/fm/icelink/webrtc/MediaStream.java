package fm.icelink.webrtc;

import fm.Log;

import java.util.ArrayList;

/**
 * Audio and video that flow to render providers: a link's remote stream to this device's
 * speaker and views, the local stream to the preview and to every link's peer. Muting stops
 * the flow.
 */
public class MediaStream
{
	private Object _lock = new Object();
	private ArrayList<AudioRenderProvider> _audioRenderProviders = new ArrayList<AudioRenderProvider>();
	private ArrayList<VideoRenderProvider> _videoRenderProviders = new ArrayList<VideoRenderProvider>();

	private volatile boolean _audioIsMuted;
	public boolean getAudioIsMuted() { return this._audioIsMuted; }

	private volatile boolean _videoIsMuted;
	public boolean getVideoIsMuted() { return this._videoIsMuted; }

	void addAudioRenderProvider(AudioRenderProvider provider)
	{
		synchronized (this._lock)
		{
			this._audioRenderProviders.add(provider);
		}
	}

	void removeAudioRenderProvider(AudioRenderProvider provider)
	{
		synchronized (this._lock)
		{
			this._audioRenderProviders.remove(provider);
		}
	}

	void addVideoRenderProvider(VideoRenderProvider provider)
	{
		synchronized (this._lock)
		{
			this._videoRenderProviders.add(provider);
		}
	}

	void removeVideoRenderProvider(VideoRenderProvider provider)
	{
		synchronized (this._lock)
		{
			this._videoRenderProviders.remove(provider);
		}
	}

	/**
	 * Returns false if the audio was muted already.
	 */
	public boolean muteAudio()
	{
		boolean changed = !this._audioIsMuted;
		this._audioIsMuted = true;
		return changed;
	}

	public boolean unmuteAudio()
	{
		boolean changed = this._audioIsMuted;
		this._audioIsMuted = false;
		return changed;
	}

	public boolean muteVideo()
	{
		boolean changed = !this._videoIsMuted;
		this._videoIsMuted = true;
		return changed;
	}

	public boolean unmuteVideo()
	{
		boolean changed = this._videoIsMuted;
		this._videoIsMuted = false;
		return changed;
	}

	/**
	 * Hands the frame to each audio render provider unless the audio is muted. A provider's
	 * failure is logged and the others still get the frame.
	 */
	public void renderAudio(AudioBuffer audioBuffer)
	{
		if (audioBuffer == null || this._audioIsMuted)
		{
			return;
		}
		AudioRenderProvider[] providers;
		synchronized (this._lock)
		{
			providers = this._audioRenderProviders.toArray(new AudioRenderProvider[0]);
		}
		for (AudioRenderProvider provider : providers)
		{
			try
			{
				provider.renderInternal(audioBuffer);
			}
			catch (Exception exception)
			{
				Log.error("Could not render audio.", exception);
			}
		}
	}

	public void renderVideo(VideoBuffer videoBuffer)
	{
		if (videoBuffer == null || this._videoIsMuted)
		{
			return;
		}
		VideoRenderProvider[] providers;
		synchronized (this._lock)
		{
			providers = this._videoRenderProviders.toArray(new VideoRenderProvider[0]);
		}
		for (VideoRenderProvider provider : providers)
		{
			try
			{
				provider.render(videoBuffer);
			}
			catch (Exception exception)
			{
				Log.error("Could not render video.", exception);
			}
		}
	}
}
