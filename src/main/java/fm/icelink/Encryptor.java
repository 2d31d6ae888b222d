package fm.icelink;

import java.security.MessageDigest;
import java.util.HashMap;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SRTP and SRTCP (RFC 3711) for one side of a stream: packets are protected with the local master
 * key and salt and checked with the remote ones. The AES modes encrypt with AES-128 in counter
 * mode, the Null* modes only authenticate, both with HMAC-SHA1; Null passes plain RTP and RTCP.
 * Session keys are derived once (key derivation rate 0). Received packets are checked against a
 * 64-packet replay window per source.
 */
public class Encryptor
{
	private static final int _replayWindowSize = 64;
	private static final int _rtcpTagLength = 10;

	private EncryptionMode _encryptionMode;
	private SessionKeys _localKeys;
	private SessionKeys _remoteKeys;
	private HashMap<Long, SourceState> _sendStates = new HashMap<Long, SourceState>();
	private HashMap<Long, SourceState> _receiveStates = new HashMap<Long, SourceState>();

	public Encryptor(EncryptionMode encryptionMode, byte[] localKey, byte[] localSalt, byte[] remoteKey, byte[] remoteSalt) throws Exception
	{
		_encryptionMode = encryptionMode;
		if (encryptionMode != EncryptionMode.Null)
		{
			_localKeys = new SessionKeys(localKey, localSalt);
			_remoteKeys = new SessionKeys(remoteKey, remoteSalt);
		}
	}

	public EncryptionMode getEncryptionMode()
	{
		return _encryptionMode;
	}

	private boolean getEncrypts()
	{
		return _encryptionMode == EncryptionMode.Aes128Strong || _encryptionMode == EncryptionMode.Aes128Weak;
	}

	private int getRtpTagLength()
	{
		return (_encryptionMode == EncryptionMode.Aes128Weak || _encryptionMode == EncryptionMode.NullWeak) ? 4 : 10;
	}

	public synchronized byte[] encryptRTP(RTPPacket packet) throws Exception
	{
		byte[] bytes = packet.getBytes();
		if (_encryptionMode == EncryptionMode.Null)
		{
			return bytes;
		}

		// The rollover counter advances when the sequence number wraps.
		SourceState state = getState(_sendStates, packet.getSynchronizationSource());
		int sequenceNumber = packet.getSequenceNumber() & 0xFFFF;
		if (state.highestIndex >= 0)
		{
			long roc = state.highestIndex >>> 16;
			if (sequenceNumber < (state.highestIndex & 0xFFFF) - 32768)
			{
				roc = (roc + 1) & 0xFFFFFFFFL;
			}
			state.highestIndex = (roc << 16) | sequenceNumber;
		}
		else
		{
			state.highestIndex = sequenceNumber;
		}
		long roc = state.highestIndex >>> 16;

		if (getEncrypts())
		{
			transform(_localKeys.rtpKey, _localKeys.rtpSalt, packet.getSynchronizationSource(), state.highestIndex, bytes, 12, bytes.length - 12);
		}
		byte[] tag = getTag(_localKeys.rtpAuth, bytes, bytes.length, roc, getRtpTagLength());
		return concat(bytes, bytes.length, tag);
	}

	/**
	 * Null when the data is RTCP or not RTP. Throws when the authentication tag is wrong or the
	 * packet is a replay.
	 */
	public synchronized RTPPacket decryptRTP(byte[] data) throws Exception
	{
		if (RTCPPacket.isRTCP(data, data.length))
		{
			return null;
		}
		if (_encryptionMode == EncryptionMode.Null)
		{
			return RTPPacket.parseBytes(data);
		}

		int length = data.length - getRtpTagLength();
		if (RTPPacket.getHeaderLength(data, length) < 0)
		{
			return null;
		}
		long synchronizationSource = RTCPPacket.readInt(data, 8, 4);
		int sequenceNumber = (int)RTCPPacket.readInt(data, 2, 2);
		SourceState state = getState(_receiveStates, synchronizationSource);

		// Estimate the packet's rollover counter from the highest index seen (RFC 3711 3.3.1).
		long roc = 0;
		if (state.highestIndex >= 0)
		{
			roc = state.highestIndex >>> 16;
			long highestSequenceNumber = state.highestIndex & 0xFFFF;
			if (highestSequenceNumber < 32768)
			{
				if (sequenceNumber - highestSequenceNumber > 32768)
				{
					roc--;
				}
			}
			else if (highestSequenceNumber - 32768 > sequenceNumber)
			{
				roc++;
			}
		}
		if (roc < 0)
		{
			throw new Exception("SRTP packet is older than the replay window.");
		}
		long index = (roc << 16) | sequenceNumber;
		state.checkReplay(index);

		byte[] tag = getTag(_remoteKeys.rtpAuth, data, length, roc, getRtpTagLength());
		if (!MessageDigest.isEqual(tag, RTCPPacket.copy(data, length, tag.length)))
		{
			throw new Exception("SRTP authentication failed.");
		}
		state.accept(index);

		byte[] bytes = RTCPPacket.copy(data, 0, length);
		if (getEncrypts())
		{
			int headerLength = RTPPacket.getHeaderLength(bytes, length);
			transform(_remoteKeys.rtpKey, _remoteKeys.rtpSalt, synchronizationSource, index, bytes, headerLength, length - headerLength);
		}
		return RTPPacket.parseBytes(bytes, length);
	}

	public synchronized byte[] encryptRTCP(RTCPPacket[] packets) throws Exception
	{
		byte[] bytes = RTCPPacket.getBytes(packets);
		if (_encryptionMode == EncryptionMode.Null)
		{
			return bytes;
		}

		long synchronizationSource = RTCPPacket.readInt(bytes, 4, 4);
		SourceState state = getState(_sendStates, synchronizationSource);
		long index = state.rtcpIndex;
		state.rtcpIndex = (index + 1) & 0x7FFFFFFFL;

		if (getEncrypts())
		{
			transform(_localKeys.rtcpKey, _localKeys.rtcpSalt, synchronizationSource, index, bytes, 8, bytes.length - 8);
		}
		// The E flag and the 31-bit SRTCP index follow the packet, then the tag over both.
		byte[] trailer = new byte[4];
		RTCPPacket.writeInt(trailer, 0, (getEncrypts() ? 0x80000000L : 0) | index, 4);
		bytes = concat(bytes, bytes.length, trailer);
		byte[] tag = getTag(_localKeys.rtcpAuth, bytes, bytes.length, -1, _rtcpTagLength);
		return concat(bytes, bytes.length, tag);
	}

	/**
	 * Null when the data is not RTCP; empty when it is but its packets can't be read. Throws when
	 * the authentication tag is wrong or the packet is a replay.
	 */
	public synchronized RTCPPacket[] decryptRTCP(byte[] data) throws Exception
	{
		if (!RTCPPacket.isRTCP(data, data.length))
		{
			return null;
		}
		int length = data.length;
		byte[] bytes = data;
		if (_encryptionMode != EncryptionMode.Null)
		{
			length = data.length - 4 - _rtcpTagLength;
			if (length < 8)
			{
				return null;
			}
			long synchronizationSource = RTCPPacket.readInt(data, 4, 4);
			long trailer = RTCPPacket.readInt(data, length, 4);
			long index = trailer & 0x7FFFFFFFL;
			SourceState state = getState(_receiveStates, synchronizationSource);
			state.checkRtcpReplay(index);

			byte[] tag = getTag(_remoteKeys.rtcpAuth, data, length + 4, -1, _rtcpTagLength);
			if (!MessageDigest.isEqual(tag, RTCPPacket.copy(data, length + 4, _rtcpTagLength)))
			{
				throw new Exception("SRTCP authentication failed.");
			}
			state.acceptRtcp(index);

			bytes = RTCPPacket.copy(data, 0, length);
			if ((trailer & 0x80000000L) != 0)
			{
				transform(_remoteKeys.rtcpKey, _remoteKeys.rtcpSalt, synchronizationSource, index, bytes, 8, length - 8);
			}
		}
		RTCPPacket[] packets = RTCPPacket.parseBytes(bytes, length);
		return (packets == null) ? new RTCPPacket[0] : packets;
	}

	private static SourceState getState(HashMap<Long, SourceState> states, long synchronizationSource)
	{
		SourceState state = states.get(synchronizationSource);
		if (state == null)
		{
			state = new SourceState();
			states.put(synchronizationSource, state);
		}
		return state;
	}

	private static byte[] concat(byte[] bytes, int length, byte[] tail)
	{
		byte[] result = new byte[length + tail.length];
		System.arraycopy(bytes, 0, result, 0, length);
		System.arraycopy(tail, 0, result, length, tail.length);
		return result;
	}

	/**
	 * HMAC-SHA1 over the bytes, followed by the rollover counter for RTP (roc >= 0), truncated.
	 */
	private static byte[] getTag(byte[] authKey, byte[] bytes, int length, long roc, int tagLength) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(authKey, "HmacSHA1"));
		mac.update(bytes, 0, length);
		if (roc >= 0)
		{
			byte[] rocBytes = new byte[4];
			RTCPPacket.writeInt(rocBytes, 0, roc, 4);
			mac.update(rocBytes);
		}
		return RTCPPacket.copy(mac.doFinal(), 0, tagLength);
	}

	/**
	 * AES counter mode (RFC 3711 4.1.1) in place: the counter block starts at the session salt
	 * shifted left 16 bits, XOR the source at bit 64 and the packet index at bit 16.
	 */
	static void transform(byte[] key, byte[] salt, long synchronizationSource, long index, byte[] bytes, int offset, int length) throws Exception
	{
		byte[] iv = new byte[16];
		System.arraycopy(salt, 0, iv, 0, 14);
		for (int i = 0; i < 4; i++)
		{
			iv[4 + i] ^= (byte)(synchronizationSource >>> (24 - 8 * i));
		}
		for (int i = 0; i < 6; i++)
		{
			iv[8 + i] ^= (byte)(index >>> (40 - 8 * i));
		}
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		cipher.doFinal(bytes, offset, length, bytes, offset);
	}

	/**
	 * A session key, salt or authentication key from the master key and salt (RFC 3711 4.3.1),
	 * the label XORed into the salt at bit 48.
	 */
	static byte[] deriveKey(byte[] masterKey, byte[] masterSalt, int label, int length) throws Exception
	{
		byte[] x = RTCPPacket.copy(masterSalt, 0, 14);
		x[7] ^= (byte)label;
		byte[] key = new byte[length];
		transform(masterKey, x, 0, 0, key, 0, length);
		return key;
	}

	private static class SessionKeys
	{
		byte[] rtpKey, rtpAuth, rtpSalt, rtcpKey, rtcpAuth, rtcpSalt;

		SessionKeys(byte[] masterKey, byte[] masterSalt) throws Exception
		{
			rtpKey = deriveKey(masterKey, masterSalt, 0, 16);
			rtpAuth = deriveKey(masterKey, masterSalt, 1, 20);
			rtpSalt = deriveKey(masterKey, masterSalt, 2, 14);
			rtcpKey = deriveKey(masterKey, masterSalt, 3, 16);
			rtcpAuth = deriveKey(masterKey, masterSalt, 4, 20);
			rtcpSalt = deriveKey(masterKey, masterSalt, 5, 14);
		}
	}

	/**
	 * Per source: the highest SRTP index and its replay window, the next SRTCP index to send and
	 * the highest SRTCP index received with its window. Bit n of a window marks highest - n.
	 */
	private static class SourceState
	{
		long highestIndex = -1;
		long window;
		long rtcpIndex;
		long rtcpHighestIndex = -1;
		long rtcpWindow;

		void checkReplay(long index) throws Exception
		{
			check(index, highestIndex, window, "SRTP");
		}

		void accept(long index)
		{
			window = shift(index, highestIndex, window);
			highestIndex = Math.max(index, highestIndex);
		}

		void checkRtcpReplay(long index) throws Exception
		{
			check(index, rtcpHighestIndex, rtcpWindow, "SRTCP");
		}

		void acceptRtcp(long index)
		{
			rtcpWindow = shift(index, rtcpHighestIndex, rtcpWindow);
			rtcpHighestIndex = Math.max(index, rtcpHighestIndex);
		}

		private static void check(long index, long highest, long window, String protocol) throws Exception
		{
			if (highest >= 0 && index <= highest)
			{
				long delta = highest - index;
				if (delta >= _replayWindowSize)
				{
					throw new Exception(protocol + " packet is older than the replay window.");
				}
				if ((window & (1L << delta)) != 0)
				{
					throw new Exception(protocol + " packet is a replay.");
				}
			}
		}

		private static long shift(long index, long highest, long window)
		{
			if (highest < 0)
			{
				return 1;
			}
			if (index > highest)
			{
				long delta = index - highest;
				return ((delta >= _replayWindowSize) ? 0 : (window << delta)) | 1;
			}
			return window | (1L << (highest - index));
		}
	}
}
