package fm.icelink.webrtc;

import fm.icelink.Conference;
import fm.icelink.Link;

/**
 * A WebRTC codec: one instance encodes or decodes for one link.
 */
public abstract class Codec
{
	boolean __encoding;
	boolean __decoding;
	boolean __destroying;
	private boolean _initialized;

	private String _encodingName;
	public String getEncodingName() { return this._encodingName; }

	private int _clockRate;
	public int getClockRate() { return this._clockRate; }

	/**
	 * Returns false if the codec was initialized before.
	 */
	protected boolean initializeBase(CodecUsage usage, Conference conference, Link link, String peerId, Object peerState, String encodingName, int clockRate) throws Exception
	{
		if (this._initialized)
		{
			return false;
		}
		if (clockRate <= 0)
		{
			throw new Exception("Invalid clock rate.");
		}
		this._initialized = true;
		this._encodingName = encodingName;
		this._clockRate = clockRate;
		return true;
	}

	/**
	 * Called once when the link goes down; encode and decode return null after it.
	 */
	public void destroy()
	{
	}

	void destroyInternal()
	{
		this.__destroying = true;
		this.destroy();
	}
}
