package fm.icelink;

/**
 * Base for the args a media stream raises about itself.
 */
class BaseMediaStreamOutputArgs extends fm.Dynamic
{
	private ICEMediaStream _mediaStream;
	public ICEMediaStream getMediaStream()
	{
		return _mediaStream;
	}
	void setMediaStream(ICEMediaStream value)
	{
		_mediaStream = value;
	}
}
