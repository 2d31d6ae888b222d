/*
 * Holds what UserMedia.getMedia should open and its callbacks. Audio and video are fixed when the
 * object is built. Video defaults to 320x240 at 15 frames per second, which the camera treats as a
 * target and not an exact size. The preview scale sets how the local camera view fits, and the
 * other scale is handed on to the local stream for remote video. Either callback may be left null,
 * and getMedia then skips it.
 */
package fm.icelink.webrtc;

import fm.SingleAction;

/**
 * What UserMedia.getMedia opens, and its callbacks.
 */
public class GetMediaArgs
{
	private boolean _audio;
	public boolean getAudio() { return this._audio; }

	private boolean _video;
	public boolean getVideo() { return this._video; }

	private int _videoWidth = 320;
	public int getVideoWidth() { return this._videoWidth; }
	public void setVideoWidth(int value) { this._videoWidth = value; }

	private int _videoHeight = 240;
	public int getVideoHeight() { return this._videoHeight; }
	public void setVideoHeight(int value) { this._videoHeight = value; }

	private int _videoFrameRate = 15;
	public int getVideoFrameRate() { return this._videoFrameRate; }
	public void setVideoFrameRate(int value) { this._videoFrameRate = value; }

	private LayoutScale _defaultVideoPreviewScale = LayoutScale.Contain;
	public LayoutScale getDefaultVideoPreviewScale() { return this._defaultVideoPreviewScale; }
	public void setDefaultVideoPreviewScale(LayoutScale value) { this._defaultVideoPreviewScale = value; }

	private LayoutScale _defaultVideoScale = LayoutScale.Contain;
	public LayoutScale getDefaultVideoScale() { return this._defaultVideoScale; }
	public void setDefaultVideoScale(LayoutScale value) { this._defaultVideoScale = value; }

	private SingleAction<GetMediaSuccessArgs> _onSuccess;
	public SingleAction<GetMediaSuccessArgs> getOnSuccess() { return this._onSuccess; }
	public void setOnSuccess(SingleAction<GetMediaSuccessArgs> value) { this._onSuccess = value; }

	private SingleAction<GetMediaFailureArgs> _onFailure;
	public SingleAction<GetMediaFailureArgs> getOnFailure() { return this._onFailure; }
	public void setOnFailure(SingleAction<GetMediaFailureArgs> value) { this._onFailure = value; }

	public GetMediaArgs(boolean audio, boolean video)
	{
		this._audio = audio;
		this._video = video;
	}
}
