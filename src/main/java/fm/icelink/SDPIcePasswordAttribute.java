package fm.icelink;

public class SDPIcePasswordAttribute extends SDPAttribute
{
	private String _password;

	public SDPIcePasswordAttribute(String password)
	{
		super("ice-pwd", null);
		_password = password;
	}

	public String getPassword()
	{
		return _password;
	}

	@Override
	public String getValue()
	{
		return _password;
	}

	/**
	 * 24 random ice-chars (RFC 5245 asks for at least 22), never equal to the ufrag.
	 */
	public static String generatePassword(String ufrag)
	{
		String password;
		do
		{
			password = SDPIceUfragAttribute.generate(24);
		}
		while (password.equals(ufrag));
		return password;
	}
}
