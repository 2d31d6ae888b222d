/*
 * Describes a codec by encoding name, clock rate and subclass-supplied encoding parameters.
 * toStreamFormat turns it into the StreamFormat that a stream offers and matches against
 * negotiation, and getKey tells registrations apart.
 */
package fm.icelink.webrtc;

import fm.icelink.StreamFormat;

/**
 * A WebRTC codec registration.
 */
abstract class Registration
{
	private String _encodingName;
	public String getEncodingName() { return this._encodingName; }
	public void setEncodingName(String value) { this._encodingName = value; }

	private int _clockRate;
	public int getClockRate() { return this._clockRate; }
	public void setClockRate(int value) { this._clockRate = value; }

	public abstract String getEncodingParameters();

	public abstract String getKey();

	public StreamFormat toStreamFormat()
	{
		return new StreamFormat(this.getEncodingName(), this.getClockRate(), this.getEncodingParameters());
	}
}
