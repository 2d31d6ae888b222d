package fm.icelink.webrtc;

/**
 * The format of the audio an audio render provider will receive.
 */
public class AudioRenderInitializeArgs
{
	private int _clockRate;
	public int getClockRate() { return this._clockRate; }
	public void setClockRate(int value) { this._clockRate = value; }

	private int _channels;
	public int getChannels() { return this._channels; }
	public void setChannels(int value) { this._channels = value; }
}
