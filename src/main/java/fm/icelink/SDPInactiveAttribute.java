/*
 * Represents the flag a=inactive, which renders with no value.
 */
package fm.icelink;

public class SDPInactiveAttribute extends SDPAttribute
{
	public SDPInactiveAttribute()
	{
		super("inactive", null);
	}
}
