/*
 * Builds and parses STUN messages. Subclasses fix the method and class; callers fill typed
 * attributes through the setters, which share one type-keyed map, and getBytes writes the 20-byte
 * header and each attribute, signing MESSAGE-INTEGRITY and then FINGERPRINT over everything before
 * them. parseBytes checks the header, lets create pick the subclass from the method and class
 * bits, then decodes attributes through parseAttribute into the same map. createSiblingMessage
 * reuses create to find a related message type for a given subclass.
 */
package fm.icelink;

import fm.BitAssistant;
import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A STUN message (RFC 5389) of a STUN, TURN (RFC 5766) or TURN-TCP (RFC 6062) method. Each
 * method's requests, responses (success or error) and indications are subclasses.
 */
public abstract class STUNMessage
{
	/**
	 * Method numbers placed in the 12 method bits of the type field; create only knows these, and
	 * createSiblingMessage scans every number from BindingMethod to ConnectionBindMethod.
	 */
	static final int BindingMethod = 0x001;
	static final int AllocateMethod = 0x003;
	static final int RefreshMethod = 0x004;
	static final int SendMethod = 0x006;
	static final int DataMethod = 0x007;
	static final int CreatePermissionMethod = 0x008;
	static final int ConnectMethod = 0x00A;
	static final int ConnectionBindMethod = 0x00B;

	/**
	 * Attribute type codes used as map keys and as the type written before each value; codes of
	 * 0x8000 and up are comprehension-optional in STUN, and parseAttribute returns null for any
	 * code not listed here.
	 */
	private static final int MappedAddressType = 0x0001;
	private static final int UsernameType = 0x0006;
	private static final int MessageIntegrityType = 0x0008;
	private static final int ErrorCodeType = 0x0009;
	private static final int LifetimeType = 0x000D;
	private static final int XorPeerAddressType = 0x0012;
	private static final int DataType = 0x0013;
	private static final int RealmType = 0x0014;
	private static final int NonceType = 0x0015;
	private static final int XorRelayedAddressType = 0x0016;
	private static final int EvenPortType = 0x0018;
	private static final int RequestedTransportType = 0x0019;
	private static final int DontFragmentType = 0x001A;
	private static final int XorMappedAddressType = 0x0020;
	private static final int ReservationTokenType = 0x0022;
	private static final int PriorityType = 0x0024;
	private static final int UseCandidateType = 0x0025;
	private static final int ConnectionIdType = 0x002A;
	private static final int AlternateServerType = 0x8023;
	private static final int FingerprintType = 0x8028;
	private static final int IceControlledType = 0x8029;
	private static final int IceControllingType = 0x802A;

	private int _method;
	private STUNMessageType _messageType;
	private byte[] _transactionId;
	/**
	 * Holds at most one attribute per type; LinkedHashMap keeps first-insertion order, which is
	 * the order getBytes writes them, and replacing a value keeps its slot.
	 */
	private LinkedHashMap<Integer, STUNAttribute> _attributes = new LinkedHashMap<Integer, STUNAttribute>();

	STUNMessage(int method, STUNMessageType messageType, byte[] transactionId)
	{
		_method = method;
		_messageType = messageType;
		_transactionId = transactionId;
	}

	public STUNMessageType getMessageType()
	{
		return _messageType;
	}

	public byte[] getTransactionId()
	{
		return _transactionId;
	}

	/**
	 * Each getter casts the map entry for its type, null when absent; each setter goes through
	 * setAttribute, so passing null removes that attribute.
	 */
	public STUNMappedAddressAttribute getMappedAddress() { return (STUNMappedAddressAttribute)_attributes.get(MappedAddressType); }
	public void setMappedAddress(STUNMappedAddressAttribute value) { setAttribute(MappedAddressType, value); }
	public STUNUsernameAttribute getUsername() { return (STUNUsernameAttribute)_attributes.get(UsernameType); }
	public void setUsername(STUNUsernameAttribute value) { setAttribute(UsernameType, value); }
	public STUNMessageIntegrityAttribute getMessageIntegrity() { return (STUNMessageIntegrityAttribute)_attributes.get(MessageIntegrityType); }
	public void setMessageIntegrity(STUNMessageIntegrityAttribute value) { setAttribute(MessageIntegrityType, value); }
	public STUNErrorCodeAttribute getErrorCode() { return (STUNErrorCodeAttribute)_attributes.get(ErrorCodeType); }
	public void setErrorCode(STUNErrorCodeAttribute value) { setAttribute(ErrorCodeType, value); }
	public STUNLifetimeAttribute getLifetime() { return (STUNLifetimeAttribute)_attributes.get(LifetimeType); }
	public void setLifetime(STUNLifetimeAttribute value) { setAttribute(LifetimeType, value); }
	public STUNXorPeerAddressAttribute getXorPeerAddress() { return (STUNXorPeerAddressAttribute)_attributes.get(XorPeerAddressType); }
	public void setXorPeerAddress(STUNXorPeerAddressAttribute value) { setAttribute(XorPeerAddressType, value); }
	public STUNDataAttribute getData() { return (STUNDataAttribute)_attributes.get(DataType); }
	public void setData(STUNDataAttribute value) { setAttribute(DataType, value); }
	public STUNRealmAttribute getRealm() { return (STUNRealmAttribute)_attributes.get(RealmType); }
	public void setRealm(STUNRealmAttribute value) { setAttribute(RealmType, value); }
	public STUNNonceAttribute getNonce() { return (STUNNonceAttribute)_attributes.get(NonceType); }
	public void setNonce(STUNNonceAttribute value) { setAttribute(NonceType, value); }
	public STUNXorRelayedAddressAttribute getXorRelayedAddress() { return (STUNXorRelayedAddressAttribute)_attributes.get(XorRelayedAddressType); }
	public void setXorRelayedAddress(STUNXorRelayedAddressAttribute value) { setAttribute(XorRelayedAddressType, value); }
	public STUNEvenPortAttribute getEvenPort() { return (STUNEvenPortAttribute)_attributes.get(EvenPortType); }
	public void setEvenPort(STUNEvenPortAttribute value) { setAttribute(EvenPortType, value); }
	public STUNRequestedTransportAttribute getRequestedTransport() { return (STUNRequestedTransportAttribute)_attributes.get(RequestedTransportType); }
	public void setRequestedTransport(STUNRequestedTransportAttribute value) { setAttribute(RequestedTransportType, value); }
	public STUNDontFragmentAttribute getDontFragment() { return (STUNDontFragmentAttribute)_attributes.get(DontFragmentType); }
	public void setDontFragment(STUNDontFragmentAttribute value) { setAttribute(DontFragmentType, value); }
	public STUNXorMappedAddressAttribute getXorMappedAddress() { return (STUNXorMappedAddressAttribute)_attributes.get(XorMappedAddressType); }
	public void setXorMappedAddress(STUNXorMappedAddressAttribute value) { setAttribute(XorMappedAddressType, value); }
	public STUNReservationTokenAttribute getReservationToken() { return (STUNReservationTokenAttribute)_attributes.get(ReservationTokenType); }
	public void setReservationToken(STUNReservationTokenAttribute value) { setAttribute(ReservationTokenType, value); }
	public STUNPriorityAttribute getPriority() { return (STUNPriorityAttribute)_attributes.get(PriorityType); }
	public void setPriority(STUNPriorityAttribute value) { setAttribute(PriorityType, value); }
	public STUNUseCandidateAttribute getUseCandidate() { return (STUNUseCandidateAttribute)_attributes.get(UseCandidateType); }
	public void setUseCandidate(STUNUseCandidateAttribute value) { setAttribute(UseCandidateType, value); }
	public STUNConnectionIdAttribute getConnectionId() { return (STUNConnectionIdAttribute)_attributes.get(ConnectionIdType); }
	public void setConnectionId(STUNConnectionIdAttribute value) { setAttribute(ConnectionIdType, value); }
	public STUNAlternateServerAttribute getAlternateServer() { return (STUNAlternateServerAttribute)_attributes.get(AlternateServerType); }
	public void setAlternateServer(STUNAlternateServerAttribute value) { setAttribute(AlternateServerType, value); }
	public STUNFingerprintAttribute getFingerprint() { return (STUNFingerprintAttribute)_attributes.get(FingerprintType); }
	public void setFingerprint(STUNFingerprintAttribute value) { setAttribute(FingerprintType, value); }
	public STUNIceControlledAttribute getIceControlled() { return (STUNIceControlledAttribute)_attributes.get(IceControlledType); }
	public void setIceControlled(STUNIceControlledAttribute value) { setAttribute(IceControlledType, value); }
	public STUNIceControllingAttribute getIceControlling() { return (STUNIceControllingAttribute)_attributes.get(IceControllingType); }
	public void setIceControlling(STUNIceControllingAttribute value) { setAttribute(IceControllingType, value); }

	private void setAttribute(int type, STUNAttribute value)
	{
		if (value == null)
		{
			_attributes.remove(type);
		}
		else
		{
			_attributes.put(type, value);
		}
	}

	/**
	 * MESSAGE-INTEGRITY and FINGERPRINT are written last, in that order, each over all before it.
	 */
	public byte[] getBytes()
	{
		// Writes every attribute except the two trailing ones in map order; where those two sit in
		// the map is ignored, whatever order they were set in.
		ByteArrayOutputStream attributes = new ByteArrayOutputStream();
		for (Map.Entry<Integer, STUNAttribute> attribute : _attributes.entrySet())
		{
			if (attribute.getKey() != MessageIntegrityType && attribute.getKey() != FingerprintType)
			{
				writeAttribute(attributes, attribute.getKey(), attribute.getValue());
			}
		}
		if (getMessageIntegrity() != null)
		{
			// 24 covers the 4-byte attribute header and 20-byte value still to come, so the signed
			// header already states a length that includes MESSAGE-INTEGRITY; it is signed over
			// the header and all attributes written so far.
			getMessageIntegrity().sign(getBytes(attributes, 24));
			writeAttribute(attributes, MessageIntegrityType, getMessageIntegrity());
		}
		if (getFingerprint() != null)
		{
			// 8 is FINGERPRINT's header plus its 4-byte CRC; the input includes MESSAGE-INTEGRITY
			// when present, so the order of these two blocks must stay.
			getFingerprint().sign(getBytes(attributes, 8));
			writeAttribute(attributes, FingerprintType, getFingerprint());
		}
		// The final length field counts all attributes with their padding.
		return getBytes(attributes, 0);
	}

	/**
	 * The header and the attributes written so far, the length field counting extraLength more.
	 */
	private byte[] getBytes(ByteArrayOutputStream attributes, int extraLength)
	{
		// The method's 12 bits are split around the two class bits, whose value is the
		// STUNMessageType ordinal.
		int messageClass = getMessageType().ordinal();
		// E.g. method 0x003 with class value 2: (2 & 2) << 7 is 0x100 and (2 & 1) << 4 is 0,
		// giving type 0x0103; parseBytes reverses the same masks.
		int type = ((_method & 0xF80) << 2) | ((_method & 0x070) << 1) | (_method & 0x00F) | ((messageClass & 2) << 7) | ((messageClass & 1) << 4);
		// The 20-byte header is type, length, magic cookie and the 12-byte transaction id, so the
		// buffer fits exactly for a 12-byte id, as createTransactionId and parseBytes supply.
		return java.nio.ByteBuffer.allocate(20 + attributes.size()).putShort((short)type).putShort((short)(attributes.size() + extraLength)).putInt(STUN.MagicCookie).put(getTransactionId()).put(attributes.toByteArray()).array();
	}

	/**
	 * The length field holds the unpadded value length, but zeros pad the value to a multiple of
	 * four; e.g. a 5-byte value writes length 5 and three zero bytes, 12 bytes in all.
	 * ByteArrayOutputStream.write keeps the low 8 bits, which splits type and length into
	 * big-endian bytes.
	 */
	private static void writeAttribute(ByteArrayOutputStream attributes, int type, STUNAttribute attribute)
	{
		byte[] value = attribute.getValueBytes();
		attributes.write(type >> 8);
		attributes.write(type);
		attributes.write(value.length >> 8);
		attributes.write(value.length);
		attributes.write(value, 0, value.length);
		for (int i = value.length; i % 4 != 0; i++)
		{
			attributes.write(0);
		}
	}

	public static STUNMessage parseBytes(byte[] bytes)
	{
		// Same as the two-argument form, with the message length discarded.
		return parseBytes(bytes, new fm.IntegerHolder(0));
	}

	/**
	 * Parses the message at the start of bytes and sets length to its length. Null when they hold
	 * no whole STUN message, a message of a method not handled here, or one whose FINGERPRINT does
	 * not match. Unknown attributes are skipped, as is all but FINGERPRINT after
	 * MESSAGE-INTEGRITY.
	 */
	public static STUNMessage parseBytes(byte[] bytes, fm.IntegerHolder length)
	{
		try
		{
			// Rejects anything shorter than a header, with either of the top two bits set, or
			// without the magic cookie; a STUN message always starts with two zero bits.
			if (bytes == null || bytes.length < 20 || (bytes[0] & 0xC0) != 0 || (int)BitAssistant.toLongFromIntegerNetwork(bytes, 4) != STUN.MagicCookie)
			{
				return null;
			}
			int type = BitAssistant.toIntegerFromShortNetwork(bytes, 0);
			// The length field excludes the 20-byte header and must be a multiple of four; bytes
			// past messageLength are left unread, and the caller learns where the message ends
			// through length.
			int messageLength = 20 + BitAssistant.toIntegerFromShortNetwork(bytes, 2);
			if (messageLength % 4 != 0 || bytes.length < messageLength)
			{
				return null;
			}
			byte[] transactionId = BitAssistant.subArray(bytes, 8, 12);
			// Reverses the packing in getBytes: type 0x0103 gives method 3 and class 2. An unknown
			// method or a class the method lacks makes create return null.
			STUNMessage message = create(((type & 0x3E00) >> 2) | ((type & 0x00E0) >> 1) | (type & 0x000F), STUNMessageType.values()[((type & 0x0100) >> 7) | ((type & 0x0010) >> 4)], transactionId);
			if (message == null)
			{
				return null;
			}
			for (int offset = 20; offset < messageLength; )
			{
				int attributeType = BitAssistant.toIntegerFromShortNetwork(bytes, offset);
				int valueLength = BitAssistant.toIntegerFromShortNetwork(bytes, offset + 2);
				// An attribute whose value would run past the message length rejects the whole
				// message.
				if (offset + 4 + valueLength > messageLength)
				{
					return null;
				}
				// Once MESSAGE-INTEGRITY is stored, every later attribute except FINGERPRINT is
				// skipped, though offset still advances over it.
				if (message.getMessageIntegrity() == null || attributeType == FingerprintType)
				{
					STUNAttribute attribute = parseAttribute(attributeType, BitAssistant.subArray(bytes, offset + 4, valueLength), transactionId, bytes, offset);
					// A FINGERPRINT that does not match discards the message; any other attribute
					// that decodes to null goes to setAttribute as null, which removes an earlier
					// attribute of the same type. A duplicate that decodes replaces the earlier
					// one.
					if (attribute == null && attributeType == FingerprintType)
					{
						return null;
					}
					message.setAttribute(attributeType, attribute);
				}
				// Steps over the header and the value rounded up to four; e.g. valueLength 5
				// advances 12 bytes.
				offset += 4 + ((valueLength + 3) & ~3);
			}
			// length is set only on success.
			length.setValue(messageLength);
			return message;
		}
		catch (Exception ex)
		{
			// Any exception while decoding, such as from an address parser, yields null rather
			// than propagating.
			return null;
		}
	}

	/**
	 * Decodes one attribute value. DATA and RESERVATION-TOKEN keep the raw slice, DONT-FRAGMENT
	 * and USE-CANDIDATE ignore it, the XOR address types also take the transaction id, and unknown
	 * types give null.
	 */
	private static STUNAttribute parseAttribute(int type, byte[] value, byte[] transactionId, byte[] bytes, int offset) throws Exception
	{
		switch (type)
		{
			case MappedAddressType:
				return STUNMappedAddressAttribute.fromValueBytes(value);
			case UsernameType:
				return STUNUsernameAttribute.fromValueBytes(value);
			case MessageIntegrityType:
				// Passes the bytes before this attribute with the length field set as if the
				// message ended after it, matching what getBytes signed.
				return STUNMessageIntegrityAttribute.fromValueBytes(value, getPrecedingBytes(bytes, offset, 24));
			case ErrorCodeType:
				return STUNErrorCodeAttribute.fromValueBytes(value);
			case LifetimeType:
				return STUNLifetimeAttribute.fromValueBytes(value);
			case XorPeerAddressType:
				return STUNXorPeerAddressAttribute.fromValueBytes(value, transactionId);
			case DataType:
				return new STUNDataAttribute(value);
			case RealmType:
				return STUNRealmAttribute.fromValueBytes(value);
			case NonceType:
				return STUNNonceAttribute.fromValueBytes(value);
			case XorRelayedAddressType:
				return STUNXorRelayedAddressAttribute.fromValueBytes(value, transactionId);
			case EvenPortType:
				return STUNEvenPortAttribute.fromValueBytes(value);
			case RequestedTransportType:
				return STUNRequestedTransportAttribute.fromValueBytes(value);
			case DontFragmentType:
				return new STUNDontFragmentAttribute();
			case XorMappedAddressType:
				return STUNXorMappedAddressAttribute.fromValueBytes(value, transactionId);
			case ReservationTokenType:
				return new STUNReservationTokenAttribute(value);
			case PriorityType:
				return STUNPriorityAttribute.fromValueBytes(value);
			case UseCandidateType:
				return new STUNUseCandidateAttribute();
			case ConnectionIdType:
				return STUNConnectionIdAttribute.fromValueBytes(value);
			case AlternateServerType:
				return STUNAlternateServerAttribute.fromValueBytes(value);
			case FingerprintType:
				return STUNFingerprintAttribute.fromValueBytes(value, getPrecedingBytes(bytes, offset, 8));
			case IceControlledType:
				return STUNIceControlledAttribute.fromValueBytes(value);
			case IceControllingType:
				return STUNIceControllingAttribute.fromValueBytes(value);
			default:
				return null;
		}
	}

	/**
	 * The message bytes before offset, the length field counting to the end of an attribute of
	 * attributeLength bytes there: the input of MESSAGE-INTEGRITY and FINGERPRINT.
	 */
	private static byte[] getPrecedingBytes(byte[] bytes, int offset, int attributeLength)
	{
		// E.g. offset 52 (32 bytes of attributes) and attributeLength 24 put 56 in the length
		// field: 52 - 20 + 24.
		byte[] precedingBytes = BitAssistant.subArray(bytes, 0, offset);
		BitAssistant.copy(BitAssistant.getShortBytesFromIntegerNetwork(offset - 20 + attributeLength), 0, precedingBytes, 2, 2);
		return precedingBytes;
	}

	/**
	 * Maps method and class to a subclass. Send and Data exist only as indications; every other
	 * known method has a request and success and error responses but no indication; any other
	 * method gives null.
	 */
	private static STUNMessage create(int method, STUNMessageType messageType, byte[] transactionId)
	{
		boolean request = (messageType == STUNMessageType.Request);
		boolean indication = (messageType == STUNMessageType.Indication);
		boolean success = (messageType == STUNMessageType.SuccessResponse);
		switch (method)
		{
			case BindingMethod:
				return request ? new STUNBindingRequest(transactionId) : indication ? null : new STUNBindingResponse(transactionId, success);
			case AllocateMethod:
				return request ? new STUNAllocateRequest(transactionId) : indication ? null : new STUNAllocateResponse(transactionId, success);
			case RefreshMethod:
				return request ? new STUNRefreshRequest(transactionId) : indication ? null : new STUNRefreshResponse(transactionId, success);
			case SendMethod:
				return indication ? new STUNSendIndication(transactionId) : null;
			case DataMethod:
				return indication ? new STUNDataIndication(transactionId) : null;
			case CreatePermissionMethod:
				return request ? new STUNCreatePermissionRequest(transactionId) : indication ? null : new STUNCreatePermissionResponse(transactionId, success);
			case ConnectMethod:
				return request ? new STUNConnectRequest(transactionId) : indication ? null : new STUNConnectResponse(transactionId, success);
			case ConnectionBindMethod:
				return request ? new STUNConnectionBindRequest(transactionId) : indication ? null : new STUNConnectionBindResponse(transactionId, success);
			default:
				return null;
		}
	}

	/**
	 * A message of the given type for the method of messageClass, such as the error response to a
	 * request; null when the method has no message of that type.
	 */
	public static STUNMessage createSiblingMessage(Class<?> messageClass, STUNMessageType messageType, byte[] transactionId)
	{
		// Finds the method by probing create with every method number and message type until a
		// probe's class equals messageClass, then builds messageType for that method; e.g.
		// STUNAllocateRequest.class with the error response type gives an error
		// STUNAllocateResponse. Numbers with no method give null probes and are passed over.
		for (int method = BindingMethod; method <= ConnectionBindMethod; method++)
		{
			for (STUNMessageType type : STUNMessageType.values())
			{
				STUNMessage message = create(method, type, transactionId);
				if (message != null && message.getClass() == messageClass)
				{
					return create(method, messageType, transactionId);
				}
			}
		}
		return null;
	}
}
