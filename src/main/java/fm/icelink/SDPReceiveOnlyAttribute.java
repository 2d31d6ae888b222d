/*
 * Represents the flag a=recvonly, which renders with no value.
 */
package fm.icelink;

public class SDPReceiveOnlyAttribute extends SDPAttribute
{
	public SDPReceiveOnlyAttribute()
	{
		super("recvonly", null);
	}
}
