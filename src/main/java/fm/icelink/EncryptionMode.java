package fm.icelink;

/**
 * The SRTP protection of a stream. Null sends plain RTP; the Null* modes authenticate without
 * encrypting; the Aes128* modes use AES-128 counter mode. Strong modes carry an 80-bit HMAC-SHA1
 * tag on RTP, weak modes a 32-bit one (SRTCP always carries 80 bits).
 */
public enum EncryptionMode
{
	Null,
	Aes128Strong,
	Aes128Weak,
	NullStrong,
	NullWeak;

	/**
	 * The same mode as Aes128Strong (AES_CM_128_HMAC_SHA1_80), under the name the library uses.
	 */
	public static final EncryptionMode Default = Aes128Strong;
}
