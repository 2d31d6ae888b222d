package fm.icelink.webrtc;

/**
 * What a codec instance is created for.
 */
public enum CodecUsage
{
	Encoder,
	Decoder
}
