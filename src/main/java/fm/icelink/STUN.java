package fm.icelink;

import java.nio.charset.StandardCharsets;
import org.bouncycastle.crypto.digests.MD5Digest;

/**
 * STUN keys (RFC 5389 section 15.4) and transaction ids.
 */
public class STUN
{
	static final int MagicCookie = 0x2112A442;

	private static final java.security.SecureRandom _random = new java.security.SecureRandom();

	/**
	 * MD5(username ":" realm ":" password), the key of long-term credentials.
	 */
	public static byte[] createLongTermKey(String username, String realm, String password)
	{
		byte[] input = (username + ":" + realm + ":" + password).getBytes(StandardCharsets.UTF_8);
		MD5Digest digest = new MD5Digest();
		digest.update(input, 0, input.length);
		byte[] key = new byte[digest.getDigestSize()];
		digest.doFinal(key, 0);
		return key;
	}

	/**
	 * The password itself, the key of short-term credentials.
	 */
	public static byte[] createShortTermKey(String password)
	{
		return password.getBytes(StandardCharsets.UTF_8);
	}

	static byte[] createTransactionId()
	{
		byte[] transactionId = new byte[12];
		_random.nextBytes(transactionId);
		return transactionId;
	}
}
