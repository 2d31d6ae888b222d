/*
 * Models a UDP candidate on either a local socket or a remote address. The local form owns the
 * socket or virtual socket, a message broker built over them and an optional relayed candidate.
 * Incoming data, DTLS and STUN requests pass to the component, tagged with the relayed candidate
 * when they came through it and one exists, else with this candidate.
 */
package fm.icelink;

import fm.UdpSocket;

/**
 * A candidate on a local UDP socket. Its message broker carries everything the socket sends and
 * receives, for the reflexive and relayed candidates built on it too.
 */
class ICEUdpHostCandidate extends ICECandidate
{
	private static byte _typePreference = 126;

	private long _adapterSpeed;
	public long getAdapterSpeed()
	{
		return _adapterSpeed;
	}

	private int _localPreference;
	public int getLocalPreference()
	{
		return _localPreference;
	}
	/**
	 * Stores the value and recomputes the priority from the 126 type preference at once, so the
	 * two never drift apart; ICEUdpRelayedCandidate and ICEUdpPeerReflexiveCandidate read this
	 * value for their own priorities.
	 */
	public void setLocalPreference(int value) throws Exception
	{
		_localPreference = value;
		super.setPriority(_typePreference, value);
	}

	private ICEMediaStream _mediaStream;
	public ICEMediaStream getMediaStream()
	{
		return _mediaStream;
	}

	private ICEUdpMessageBroker _messageBroker;
	public ICEUdpMessageBroker getMessageBroker()
	{
		return _messageBroker;
	}

	private ICEUdpRelayedCandidate _relayedCandidate;
	/**
	 * The relayed candidate allocated through this socket, which receives what arrives in TURN
	 * data indications.
	 */
	public ICEUdpRelayedCandidate getRelayedCandidate()
	{
		return _relayedCandidate;
	}
	/**
	 * ICEUdpRelayedCandidate's long constructor calls this; until then relayed traffic is
	 * attributed to the host candidate.
	 */
	public void setRelayedCandidate(ICEUdpRelayedCandidate value)
	{
		_relayedCandidate = value;
	}

	private UdpSocket _socket;
	public UdpSocket getSocket()
	{
		return _socket;
	}

	private VirtualUdpSocket _virtualSocket;
	public VirtualUdpSocket getVirtualSocket()
	{
		return _virtualSocket;
	}

	/**
	 * A remote host candidate: no socket, no broker.
	 */
	public ICEUdpHostCandidate(String ipAddress, int port, ICEComponent component)
	{
		super(ipAddress, port, component);
		// A remote host candidate is its own base but gets no host candidate.
		super.setBaseCandidate(this);
	}

	public ICEUdpHostCandidate(UdpSocket socket, VirtualUdpSocket virtualSocket, ICEMediaStream mediaStream, ICEComponent component, long adapterSpeed) throws Exception, TLSFatalAlert
	{
		// Address and port come from the real socket when present, else from the virtual socket,
		// so at least one must be non-null.
		super((socket == null) ? virtualSocket.getLocalIPAddress() : socket.getLocalIPAddress(), (socket == null) ? virtualSocket.getLocalPort() : socket.getLocalPort(), component);

		_socket = socket;
		_virtualSocket = virtualSocket;
		_mediaStream = mediaStream;
		_adapterSpeed = adapterSpeed;

		super.setBaseCandidate(this);
		super.setHostCandidate(this);

		// Created last, after every field and the base and host links are set, because the broker
		// is handed this candidate.
		_messageBroker = new ICEUdpMessageBroker(socket, virtualSocket, this);
	}

	/**
	 * Example: a packet flagged relayed before any allocation goes to this host candidate, as does
	 * every packet not flagged relayed.
	 */
	private ICECandidate getReceivingCandidate(boolean relayed)
	{
		return (relayed && getRelayedCandidate() != null) ? getRelayedCandidate() : this;
	}

	void raiseData(byte[] data, TransportAddress remoteAddress, boolean relayed, int discardedPacketCount) throws Exception
	{
		super.getComponent().raiseData(data, getReceivingCandidate(relayed), remoteAddress);
	}

	void raiseDtls(byte[] data, TransportAddress remoteAddress, boolean relayed, int discardedPacketCount)
	{
		super.getComponent().raiseDtls(data, getReceivingCandidate(relayed), remoteAddress);
	}

	void raiseRequest(STUNMessage request, TransportAddress remoteAddress, boolean relayed, int discardedPacketCount) throws Exception, TLSFatalAlert
	{
		super.getComponent().raiseRequest(request, getReceivingCandidate(relayed), remoteAddress);
	}

	boolean raiseSendData(byte[] buffer, TransportAddress remoteAddress, TransportAddress turnRelay) throws Exception
	{
		return super.getComponent().raiseSendData();
	}

	boolean raiseSendRequest(ICESendRequestArgs sendRequestArgs) throws Exception
	{
		return super.getComponent().raiseSendRequest();
	}

	boolean raiseSendResponse(ICESendResponseArgs sendResponseArgs) throws Exception
	{
		return super.getComponent().raiseSendResponse();
	}
}
