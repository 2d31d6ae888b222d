package fm.icelink;

/**
 * FINGERPRINT: the CRC-32 of the message up to this attribute, XORed with 0x5354554e, its length
 * field counting up to the end of this attribute.
 */
public class STUNFingerprintAttribute extends STUNAttribute
{
	private long _fingerprint;

	/**
	 * Called by STUNMessage.getBytes with the message bytes that precede this attribute.
	 */
	void sign(byte[] messageBytes)
	{
		_fingerprint = computeFingerprint(messageBytes);
	}

	@Override
	byte[] getValueBytes()
	{
		return java.nio.ByteBuffer.allocate(4).putInt((int)_fingerprint).array();
	}

	/**
	 * Null when the value does not match the message, which is then taken for no STUN message.
	 */
	public static STUNFingerprintAttribute fromValueBytes(byte[] valueBytes, byte[] messageBytes)
	{
		if (valueBytes.length != 4 || fm.BitAssistant.toLongFromIntegerNetwork(valueBytes, 0) != computeFingerprint(messageBytes))
		{
			return null;
		}
		STUNFingerprintAttribute fingerprint = new STUNFingerprintAttribute();
		fingerprint.sign(messageBytes);
		return fingerprint;
	}

	private static long computeFingerprint(byte[] messageBytes)
	{
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(messageBytes, 0, messageBytes.length);
		return crc.getValue() ^ 0x5354554EL;
	}
}
