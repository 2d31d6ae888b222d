package fm.icelink;

/**
 * Crypto suite names of the a=crypto attribute (RFC 4568) and the encryption modes they stand for.
 */
public class SDPCryptoSuite
{
	public static String getAESCM128HMACSHA180()
	{
		return "AES_CM_128_HMAC_SHA1_80";
	}

	public static String getAESCM128HMACSHA132()
	{
		return "AES_CM_128_HMAC_SHA1_32";
	}

	public static String getNULLHMACSHA180()
	{
		return "NULL_HMAC_SHA1_80";
	}

	public static String getNULLHMACSHA132()
	{
		return "NULL_HMAC_SHA1_32";
	}

	/**
	 * Null for Null and for a null mode.
	 */
	public static String getCryptoSuite(EncryptionMode encryptionMode)
	{
		if (encryptionMode == EncryptionMode.Aes128Strong)
		{
			return getAESCM128HMACSHA180();
		}
		if (encryptionMode == EncryptionMode.Aes128Weak)
		{
			return getAESCM128HMACSHA132();
		}
		if (encryptionMode == EncryptionMode.NullStrong)
		{
			return getNULLHMACSHA180();
		}
		if (encryptionMode == EncryptionMode.NullWeak)
		{
			return getNULLHMACSHA132();
		}
		return null;
	}

	/**
	 * Null for a suite that is not one of the four above.
	 */
	public static EncryptionMode getEncryptionMode(String cryptoSuite)
	{
		if (getAESCM128HMACSHA180().equals(cryptoSuite))
		{
			return EncryptionMode.Aes128Strong;
		}
		if (getAESCM128HMACSHA132().equals(cryptoSuite))
		{
			return EncryptionMode.Aes128Weak;
		}
		if (getNULLHMACSHA180().equals(cryptoSuite))
		{
			return EncryptionMode.NullStrong;
		}
		if (getNULLHMACSHA132().equals(cryptoSuite))
		{
			return EncryptionMode.NullWeak;
		}
		return null;
	}
}
