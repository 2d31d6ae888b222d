/*
 * Builds an a=sendrecv attribute, handing the name to SDPAttribute with a null value.
 */
package fm.icelink;

public class SDPSendReceiveAttribute extends SDPAttribute
{
	public SDPSendReceiveAttribute()
	{
		super("sendrecv", null);
	}
}
