/*
 * Represents the flag a=rtcp-mux, which renders with no value.
 */
package fm.icelink;

public class SDPRtcpMuxAttribute extends SDPAttribute
{
	public SDPRtcpMuxAttribute()
	{
		super("rtcp-mux", null);
	}
}
