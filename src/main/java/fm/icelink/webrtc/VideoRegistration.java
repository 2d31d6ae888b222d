/*
 * Describes one registered video codec by its encoding name and clock rate. createCodec builds a
 * new codec through the stored callback on every call and initializes it with this registration's
 * name and clock rate. The key joins the upper-cased name and the clock rate, and it is what marks
 * two registrations as the same.
 */
package fm.icelink.webrtc;

import fm.EmptyFunction;
import fm.StringExtensions;
import fm.IntegerExtensions;
import fm.icelink.Conference;
import fm.icelink.Link;

/**
 * A WebRTC video codec registration.
 */
class VideoRegistration extends Registration
{
	private EmptyFunction<VideoCodec> _createCodecCallback;
	public EmptyFunction<VideoCodec> getCreateCodecCallback() { return this._createCodecCallback; }
	public void setCreateCodecCallback(EmptyFunction<VideoCodec> value) { this._createCodecCallback = value; }

	public VideoCodec createCodec(CodecUsage usage, Conference conference, Link link, String peerId, Object peerState) throws Exception
	{
		VideoCodec codec = this.getCreateCodecCallback().invoke();
		codec.initialize(usage, conference, link, peerId, peerState, super.getEncodingName(), super.getClockRate());
		return codec;
	}

	public String getEncodingParameters()
	{
		return null;
	}

	public String getKey()
	{
		// Example: encoding name "vp8" at 90000 gives "VP8:90000", the same key as "VP8", so names
		// that differ only in case count as one registration.
		return StringExtensions.format("{0}:{1}", StringExtensions.toUpper(super.getEncodingName()), IntegerExtensions.toString(super.getClockRate()));
	}

	public String toString()
	{
		return this.getKey();
	}
}
