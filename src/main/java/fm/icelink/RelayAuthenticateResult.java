package fm.icelink;

/**
 * The relay-authenticate callback's answer for an accepted user: the password, or the long-term
 * key (MD5 of "username:realm:password") already computed. Refusal is a null result.
 */
public class RelayAuthenticateResult
{
	private String _password;

	private byte[] _longTermKeyBytes;

	public String getPassword()
	{
		return _password;
	}

	public byte[] getLongTermKeyBytes()
	{
		return _longTermKeyBytes;
	}

	public RelayAuthenticateResult(String password)
	{
		_password = password;
	}

	public RelayAuthenticateResult(byte[] longTermKeyBytes)
	{
		_longTermKeyBytes = longTermKeyBytes;
	}
}
