package fm.icelink;

/**
 * The RTP profile of a stream: plain AVP, or AVPF with feedback.
 */
public enum RtpMode
{
	Avp,
	Avpf
}
