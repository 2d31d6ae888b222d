package fm.icelink;

/**
 * USE-CANDIDATE (RFC 5245), which has no value: the controlling agent nominates the pair checked.
 */
public class STUNUseCandidateAttribute extends STUNAttribute
{
	@Override
	byte[] getValueBytes()
	{
		return new byte[0];
	}
}
