package fm.icelink.webrtc;

public class GetMediaSuccessArgs
{
	private LocalMediaStream _localStream;
	public LocalMediaStream getLocalStream() { return this._localStream; }
	void setLocalStream(LocalMediaStream value) { this._localStream = value; }

	private Object _localVideoControl;
	/**
	 * The View showing the camera preview, or null without video.
	 */
	public Object getLocalVideoControl() { return this._localVideoControl; }
	void setLocalVideoControl(Object value) { this._localVideoControl = value; }
}
