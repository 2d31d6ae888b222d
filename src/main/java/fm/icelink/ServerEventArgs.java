/*
 * Carries one request's details to server event handlers. The server and remote address are fixed
 * at construction. The args also hold the event and protocol type, an info slot for each request
 * kind, and the cancel flag and reason a handler may set. Package code fills the type and info
 * fields through package-private setters, so handlers can only read them.
 */
package fm.icelink;

/**
 * Arguments of the server's request-received (before) and request-processed (after) events. A
 * before handler cancels the request with setCancelled(true); the client then gets an error
 * response with the cancelled error as its reason.
 */
public class ServerEventArgs extends fm.Dynamic
{
	private Server _server;

	private TransportAddress _remoteAddress;

	private EventType _eventType;

	private ProtocolType _protocolType;

	/**
	 * Starts false; its setter is public so that handlers can set it, unlike the package-only
	 * setters further down.
	 */
	private boolean _cancelled;

	/**
	 * Stays null unless a handler sets it along with the cancel flag.
	 */
	private String _cancelledError;

	/**
	 * Each info field here and below stays null until its package-private setter is called.
	 */
	private AllocateInfo _allocateInfo;

	private RefreshInfo _refreshInfo;

	private CreatePermissionInfo _createPermissionInfo;

	private SendInfo _sendInfo;

	private ReceiveInfo _receiveInfo;

	private ConnectInfo _connectInfo;

	private ConnectionBindInfo _connectionBindInfo;

	public Server getServer()
	{
		return _server;
	}

	public TransportAddress getRemoteAddress()
	{
		return _remoteAddress;
	}

	public EventType getEventType()
	{
		return _eventType;
	}

	void setEventType(EventType value)
	{
		_eventType = value;
	}

	public ProtocolType getProtocolType()
	{
		return _protocolType;
	}

	void setProtocolType(ProtocolType value)
	{
		_protocolType = value;
	}

	public boolean getCancelled()
	{
		return _cancelled;
	}

	public void setCancelled(boolean value)
	{
		_cancelled = value;
	}

	public String getCancelledError()
	{
		return _cancelledError;
	}

	public void setCancelledError(String value)
	{
		_cancelledError = value;
	}

	public AllocateInfo getAllocateInfo()
	{
		return _allocateInfo;
	}

	void setAllocateInfo(AllocateInfo value)
	{
		_allocateInfo = value;
	}

	public RefreshInfo getRefreshInfo()
	{
		return _refreshInfo;
	}

	void setRefreshInfo(RefreshInfo value)
	{
		_refreshInfo = value;
	}

	public CreatePermissionInfo getCreatePermissionInfo()
	{
		return _createPermissionInfo;
	}

	void setCreatePermissionInfo(CreatePermissionInfo value)
	{
		_createPermissionInfo = value;
	}

	public SendInfo getSendInfo()
	{
		return _sendInfo;
	}

	void setSendInfo(SendInfo value)
	{
		_sendInfo = value;
	}

	public ReceiveInfo getReceiveInfo()
	{
		return _receiveInfo;
	}

	void setReceiveInfo(ReceiveInfo value)
	{
		_receiveInfo = value;
	}

	public ConnectInfo getConnectInfo()
	{
		return _connectInfo;
	}

	void setConnectInfo(ConnectInfo value)
	{
		_connectInfo = value;
	}

	public ConnectionBindInfo getConnectionBindInfo()
	{
		return _connectionBindInfo;
	}

	void setConnectionBindInfo(ConnectionBindInfo value)
	{
		_connectionBindInfo = value;
	}

	/**
	 * The server and remote address have no setters, so they stay as given here for the life of
	 * the args.
	 */
	ServerEventArgs(Server server, TransportAddress remoteAddress)
	{
		_server = server;
		_remoteAddress = remoteAddress;
	}
}
