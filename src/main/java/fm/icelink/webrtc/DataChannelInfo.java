package fm.icelink.webrtc;

/**
 * A data channel, known by its synchronization source.
 */
public class DataChannelInfo
{
	private long _synchronizationSource;
	public long getSynchronizationSource() { return this._synchronizationSource; }
}
