/*
 * Describes an audio codec by encoding name, clock rate and channel count, and builds codecs from
 * that description. createCodec calls the factory callback, then initializes the new codec with
 * this registration's name, rate and channels.
 */
package fm.icelink.webrtc;

import fm.EmptyFunction;
import fm.IntegerExtensions;
import fm.icelink.Conference;
import fm.icelink.Link;

/**
 * A WebRTC audio codec registration.
 *
 */
class AudioRegistration extends Registration
{
	private int _channels;
	public int getChannels() { return this._channels; }
	public void setChannels(int value) { this._channels = value; }
	
	private EmptyFunction<AudioCodec> _createCodecCallback;
	public EmptyFunction<AudioCodec> getCreateCodecCallback() { return this._createCodecCallback; }
	public void setCreateCodecCallback(EmptyFunction<AudioCodec> value) { this._createCodecCallback = value; }
	
	public AudioCodec createCodec(CodecUsage usage, Conference conference, Link link, String peerId, Object peerState) throws Exception
	{
		// create codec
		// The create callback must be set and must return an AudioCodec.
		AudioCodec codec = this.getCreateCodecCallback().invoke();
		
		// initialize codec
		codec.initialize(usage, conference, link, peerId, peerState, super.getEncodingName(), super.getClockRate(), this.getChannels());
		
		// The boolean from initialize is not checked, so the codec is returned whether or not the
		// base initialization accepted it.
		return codec;
	}
	
	public String getEncodingParameters()
	{
		// Mono gives null, so no encoding parameter is emitted; two channels give "2".
		return (this.getChannels() > 1) ? IntegerExtensions.toString(this.getChannels()) : null;
	}
	
	public String getKey()
	{
		// Uses the same key format as AudioCodec.getKey, so for example "opus", 48000 and 2 give
		// "OPUS:48000:2", and a registration can be matched to its codecs.
		return AudioCodec.createKey(super.getEncodingName(), super.getClockRate(), this.getChannels());
	}
	
	public String toString()
	{
		return this.getKey();
	}
}
