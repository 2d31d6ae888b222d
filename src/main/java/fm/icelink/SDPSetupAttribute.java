/*
 * Holds an a=setup value, such as SDPSetup's active, passive or actpass, and returns it unchanged
 * as the attribute value.
 */
package fm.icelink;

public class SDPSetupAttribute extends SDPAttribute
{
	private String _setup;

	public SDPSetupAttribute(String setup)
	{
		super("setup", null);
		_setup = setup;
	}

	public String getSetup()
	{
		return _setup;
	}

	@Override
	public String getValue()
	{
		return _setup;
	}
}
