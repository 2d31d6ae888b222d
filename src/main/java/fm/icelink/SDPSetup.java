package fm.icelink;

/**
 * Values of the a=setup attribute (RFC 4145).
 */
public class SDPSetup
{
	public static String getActive()
	{
		return "active";
	}

	public static String getPassive()
	{
		return "passive";
	}

	public static String getActPass()
	{
		return "actpass";
	}
}
