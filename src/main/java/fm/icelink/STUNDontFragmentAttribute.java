package fm.icelink;

/**
 * DONT-FRAGMENT, which has no value.
 */
public class STUNDontFragmentAttribute extends STUNAttribute
{
	@Override
	byte[] getValueBytes()
	{
		return new byte[0];
	}
}
