package fm.icelink.webrtc;

import fm.Log;
import fm.SingleAction;

/**
 * The stream of this device's microphone and camera. What it renders goes to the local preview
 * and to every link's peer.
 */
public class LocalMediaStream extends MediaStream
{
	private AndroidAudioCaptureProvider _audioCapture;
	private AndroidVideoCaptureProvider _videoCapture;
	private VideoRenderProvider _previewRenderProvider;

	private LayoutScale _defaultVideoScale;
	/**
	 * How remote video fits its view.
	 */
	public LayoutScale getDefaultVideoScale() { return this._defaultVideoScale; }

	LocalMediaStream(LayoutScale defaultVideoScale)
	{
		this._defaultVideoScale = defaultVideoScale;
	}

	void startAudio(AndroidAudioCaptureProvider audioCapture) throws Exception
	{
		final LocalMediaStream stream = this;
		audioCapture.start(new SingleAction<AudioBuffer>()
		{
			public void invoke(AudioBuffer frame)
			{
				stream.renderAudio(frame);
			}
		});
		this._audioCapture = audioCapture;
	}

	void startVideo(AndroidVideoCaptureProvider videoCapture, VideoRenderProvider previewRenderProvider) throws Exception
	{
		final LocalMediaStream stream = this;
		this._previewRenderProvider = previewRenderProvider;
		this.addVideoRenderProvider(previewRenderProvider);
		videoCapture.start(new SingleAction<VideoBuffer>()
		{
			public void invoke(VideoBuffer frame)
			{
				stream.renderVideo(frame);
			}
		});
		this._videoCapture = videoCapture;
	}

	/**
	 * Closes the camera until resumeVideo.
	 */
	public void pauseVideo()
	{
		if (this._videoCapture != null)
		{
			this._videoCapture.pause();
		}
	}

	public void resumeVideo()
	{
		try
		{
			if (this._videoCapture != null)
			{
				this._videoCapture.resume();
			}
		}
		catch (Exception exception)
		{
			Log.error("Could not resume video capture.", exception);
		}
	}

	/**
	 * Switches to the next camera, after the last back to the first.
	 */
	public void useNextVideoDevice()
	{
		try
		{
			if (this._videoCapture != null)
			{
				this._videoCapture.useNextDevice();
			}
		}
		catch (Exception exception)
		{
			Log.error("Could not switch camera.", exception);
		}
	}

	/**
	 * Stops the microphone and the camera.
	 */
	public void stop()
	{
		if (this._audioCapture != null)
		{
			this._audioCapture.stop();
			this._audioCapture = null;
		}
		if (this._videoCapture != null)
		{
			this._videoCapture.stop();
			this._videoCapture = null;
		}
		if (this._previewRenderProvider != null)
		{
			this.removeVideoRenderProvider(this._previewRenderProvider);
			try
			{
				this._previewRenderProvider.destroy();
			}
			catch (Exception exception)
			{
				Log.error("Could not destroy the preview.", exception);
			}
			this._previewRenderProvider = null;
		}
	}
}
