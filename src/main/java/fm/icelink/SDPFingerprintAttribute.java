/*
 * Holds a=fingerprint as a hash function name and a digest, which SDPAttribute.parse builds only
 * from exactly two tokens; getValue joins them with one space.
 */
package fm.icelink;

/**
 * a=fingerprint (RFC 4572): the hash function name and the colon-separated hex digest.
 */
public class SDPFingerprintAttribute extends SDPAttribute
{
	private String _hashFunction;
	private String _fingerprint;

	public SDPFingerprintAttribute(String hashFunction, String fingerprint)
	{
		super("fingerprint", null);
		_hashFunction = hashFunction;
		_fingerprint = fingerprint;
	}

	public String getHashFunction()
	{
		return _hashFunction;
	}

	public String getFingerprint()
	{
		return _fingerprint;
	}

	@Override
	public String getValue()
	{
		return _hashFunction + " " + _fingerprint;
	}
}
