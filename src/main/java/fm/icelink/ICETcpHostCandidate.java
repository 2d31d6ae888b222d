/*
 * Models an ICE host candidate over TCP, reached through a real socket or a virtual one, that
 * passes incoming data, DTLS records and STUN requests up to its component. The raise methods name
 * either this candidate or its relayed candidate as the source, chosen by the relayed flag. Its
 * priority combines a fixed type preference with a local preference that is set later.
 */
package fm.icelink;

import fm.TcpSocket;

class ICETcpHostCandidate extends ICECandidate
{
	/**
	 * Shared by all instances and passed as the first argument to setPriority whenever a local
	 * preference is set.
	 */
	private static byte _typePreference = 126;

	private long _adapterSpeed;
	public long getAdapterSpeed()
	{
		return _adapterSpeed;
	}

    private int __localPreference;
    public int getLocalPreference()
	{
		return __localPreference;
	}

	private ICEMediaStream _mediaStream;
	public ICEMediaStream getMediaStream()
	{
		return _mediaStream;
	}

	private ICETcpMessageBroker __messageBroker;
	public ICETcpMessageBroker getMessageBroker()
	{
		return __messageBroker;
	}

	private ICETcpRelayedCandidate _relayedCandidate;
	public ICETcpRelayedCandidate getRelayedCandidate()
	{
		return _relayedCandidate;
	}

	/**
	 * Always null, because a host candidate reports no server address.
	 */
	@Override
    public TransportAddress getServerAddress()
    {
        return null;
    }

	private TcpSocket _socket;
	public TcpSocket getSocket()
	{
		return _socket;
	}

	private VirtualTcpSocket _virtualSocket;
	public VirtualTcpSocket getVirtualSocket()
	{
		return _virtualSocket;
	}

    /**
     * Sets only the base candidate, so the sockets, media stream and message broker stay null,
     * adapter speed stays 0, and no host candidate link is set.
     */
    public ICETcpHostCandidate(String ipAddress, int port, ICEComponent component)
	{
        super(ipAddress, port, component);

        // A host candidate is its own base candidate.
        super.setBaseCandidate(this);
	}

	public ICETcpHostCandidate(TcpSocket socket, VirtualTcpSocket virtualSocket, ICEMediaStream mediaStream, ICEComponent component, long adapterSpeed) throws Exception, TLSFatalAlert
	{
        // Takes the local address and port from the socket when there is one, otherwise from the
        // virtual socket, so at least one of the two must be non-null.
        super((socket == null) ? virtualSocket.getLocalIPAddress() : socket.getLocalIPAddress(), (socket == null) ? virtualSocket.getLocalPort() : socket.getLocalPort(), component);

		this.setSocket(socket);
		this.setVirtualSocket(virtualSocket);
		this.setMediaStream(mediaStream);
        this.setAdapterSpeed(adapterSpeed);

        // A host candidate is its own base and host candidate.
        super.setBaseCandidate(this);
        super.setHostCandidate(this);

		// Created last, after the sockets, stream and adapter speed are stored, and given both
		// sockets plus this candidate.
		__messageBroker = new ICETcpMessageBroker(socket, virtualSocket, this);
	}

	void raiseData(byte[] data, TransportAddress remoteAddress, boolean relayed) throws Exception
	{
		// Use a relayed candidate if specified.
		ICECandidate candidate = (relayed) ? this.getRelayedCandidate() : this;

		super.getComponent().raiseData(data, candidate, remoteAddress);
	}

	void raiseDtls(byte[] data, TransportAddress remoteAddress, boolean relayed)
	{
		// Use a relayed candidate if specified.
		ICECandidate candidate = (relayed) ? this.getRelayedCandidate() : this;

		super.getComponent().raiseDtls(data, candidate, remoteAddress);
	}

	void raiseRequest(STUNMessage request, TransportAddress remoteAddress, boolean relayed) throws Exception, TLSFatalAlert
	{
		// Use a relayed candidate if specified.
		ICECandidate candidate = (relayed) ? this.getRelayedCandidate() : this;

		super.getComponent().raiseRequest(request, candidate, remoteAddress);
	}

	boolean raiseSendData(byte[] buffer, TransportAddress address, TransportAddress relay) throws Exception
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

	public void setAdapterSpeed(long value)
	{
        _adapterSpeed = value;
	}

	public void setLocalPreference(int value) throws Exception
	{
        // The field is stored before the priority is recomputed, so if setPriority throws,
        // getLocalPreference already returns the new value.
        __localPreference = value;
        super.setPriority(_typePreference, value);
	}

	private void setMediaStream(ICEMediaStream value)
	{
        _mediaStream = value;
	}

	public void setRelayedCandidate(ICETcpRelayedCandidate value)
	{
        _relayedCandidate = value;
	}

	private void setSocket(TcpSocket value)
	{
        _socket = value;
	}

	private void setVirtualSocket(VirtualTcpSocket value)
	{
        _virtualSocket = value;
	}
}
