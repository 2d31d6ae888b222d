/*
 * Builds an a=sendonly attribute, handing the name to SDPAttribute with a null value.
 */
package fm.icelink;

public class SDPSendOnlyAttribute extends SDPAttribute
{
	public SDPSendOnlyAttribute()
	{
		super("sendonly", null);
	}
}
