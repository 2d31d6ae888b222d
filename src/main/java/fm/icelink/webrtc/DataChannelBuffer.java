package fm.icelink.webrtc;

/**
 * Text to send on a data channel.
 */
public class DataChannelBuffer
{
	private String _data;
	private long _synchronizationSource;

	public DataChannelBuffer(String data, long synchronizationSource)
	{
		this._data = data;
		this._synchronizationSource = synchronizationSource;
	}
}
