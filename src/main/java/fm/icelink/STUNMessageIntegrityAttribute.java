package fm.icelink;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * MESSAGE-INTEGRITY: the HMAC-SHA1, under a short-term or long-term key (see STUN), of the
 * message up to this attribute, its length field counting up to the end of this attribute.
 */
public class STUNMessageIntegrityAttribute extends STUNAttribute
{
	private byte[] _key;
	private byte[] _hmac = new byte[20];
	private byte[] _messageBytes;

	public STUNMessageIntegrityAttribute(byte[] key)
	{
		_key = key;
	}

	/**
	 * True when the HMAC this attribute carries was made with key over the message it came in
	 * (or was written to).
	 */
	public boolean isValid(byte[] key)
	{
		return _messageBytes != null && key != null && java.security.MessageDigest.isEqual(computeHmac(key, _messageBytes), _hmac);
	}

	/**
	 * Called by STUNMessage.getBytes with the message bytes that precede this attribute.
	 */
	void sign(byte[] messageBytes)
	{
		_messageBytes = messageBytes;
		_hmac = computeHmac(_key, messageBytes);
	}

	@Override
	byte[] getValueBytes()
	{
		return _hmac;
	}

	public static STUNMessageIntegrityAttribute fromValueBytes(byte[] valueBytes, byte[] messageBytes)
	{
		if (valueBytes.length != 20)
		{
			return null;
		}
		STUNMessageIntegrityAttribute messageIntegrity = new STUNMessageIntegrityAttribute(null);
		messageIntegrity._hmac = valueBytes;
		messageIntegrity._messageBytes = messageBytes;
		return messageIntegrity;
	}

	private static byte[] computeHmac(byte[] key, byte[] messageBytes)
	{
		HMac hmac = new HMac(new SHA1Digest());
		hmac.init(new KeyParameter(key));
		hmac.update(messageBytes, 0, messageBytes.length);
		byte[] result = new byte[hmac.getMacSize()];
		hmac.doFinal(result, 0);
		return result;
	}
}
