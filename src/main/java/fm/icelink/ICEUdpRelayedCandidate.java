package fm.icelink;

import fm.SingleAction;
import fm.TimeoutTimer;

import java.util.ArrayList;

/**
 * An address on a TURN server that relays for a host candidate (RFC 5766). A local one keeps its
 * allocation and its permissions refreshed until its host socket closes.
 */
class ICEUdpRelayedCandidate extends ICECandidate
{
	private static byte _typePreference = 0;

	/**
	 * Permissions last 300 seconds (RFC 5766, section 8), so they and the allocation are renewed
	 * well before that.
	 */
	private static int _maxRefreshInterval = 240;

	private TransportAddress _mappedAddress;
	private TransportAddress _serverAddress;
	private int _lifetime;
	private String _username;
	private String _realm;
	private String _password;
	private String _nonce;
	private ArrayList<String> _permissions = new ArrayList<String>();
	private Object _permissionsLock = new Object();

	/**
	 * The address the server saw the allocation come from.
	 */
	@Override
	public TransportAddress getRelatedAddress()
	{
		return _mappedAddress;
	}

	@Override
	public TransportAddress getServerAddress()
	{
		return _serverAddress;
	}

	/**
	 * A remote relayed candidate.
	 */
	public ICEUdpRelayedCandidate(String ipAddress, int port, ICEComponent component)
	{
		super(ipAddress, port, component);
		super.setBaseCandidate(this);
	}

	public ICEUdpRelayedCandidate(String ipAddress, int port, ICEComponent component, ICEUdpHostCandidate hostCandidate, TransportAddress mappedAddress, TransportAddress serverAddress, int lifetime, String username, String realm, String password, String nonce) throws Exception
	{
		super(ipAddress, port, component);
		super.setBaseCandidate(this);
		super.setHostCandidate(hostCandidate);
		super.setPriority(_typePreference, hostCandidate.getLocalPreference());
		_mappedAddress = mappedAddress;
		_serverAddress = serverAddress;
		_lifetime = lifetime;
		_username = username;
		_realm = realm;
		_password = password;
		_nonce = nonce;
		hostCandidate.setRelayedCandidate(this);
		scheduleRefresh();
	}

	private ICEUdpMessageBroker getMessageBroker()
	{
		return ((ICEUdpHostCandidate)getHostCandidate()).getMessageBroker();
	}

	/**
	 * Asks the server to let the peer's address through (RFC 5766, section 9). Each IP address is
	 * asked for once; the refresh renews them all.
	 */
	public void createPermission(String peerIPAddress) throws Exception
	{
		synchronized (_permissionsLock)
		{
			if (_permissions.contains(peerIPAddress))
			{
				return;
			}
			_permissions.add(peerIPAddress);
		}
		sendAuthenticated(newPermissionRequest(peerIPAddress), 0);
	}

	/**
	 * Adds the long-term credentials and sends. A stale or missing nonce in the error is taken up
	 * and the request sent once more.
	 */
	private void sendAuthenticated(final STUNMessage request, final int retries) throws Exception
	{
		request.setUsername(new STUNUsernameAttribute(_username));
		request.setRealm(new STUNRealmAttribute(_realm));
		request.setNonce(new STUNNonceAttribute(_nonce));
		request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey(_username, _realm, _password)));

		ICESendRequestArgs args = new ICESendRequestArgs(request, _serverAddress);
		args.setMaxAttempts(7);
		final ICEUdpRelayedCandidate candidate = this;
		args.setOnFailure(new SingleAction<ICESendRequestFailureArgs>() {
			public void invoke(ICESendRequestFailureArgs e) {
				try { candidate.sendAuthenticatedFailure(e, retries); } catch (Exception ex) { }
			}
		});
		getMessageBroker().sendRequest(args);
	}

	private void sendAuthenticatedFailure(ICESendRequestFailureArgs e, int retries) throws Exception
	{
		STUNNonceAttribute nonce = null;
		if (e.getException() instanceof STUNStaleNonceException)
		{
			nonce = ((STUNStaleNonceException)e.getException()).getNonce();
		}
		else if (e.getException() instanceof STUNUnauthorizedException)
		{
			nonce = ((STUNUnauthorizedException)e.getException()).getNonce();
		}
		if (nonce != null && retries == 0 && !getMessageBroker().getIsClosed())
		{
			_nonce = nonce.getValue();
			STUNMessage request = (e.getRequest() instanceof STUNCreatePermissionRequest) ? newPermissionRequest(e.getRequest().getXorPeerAddress().getIPAddress()) : newRefreshRequest();
			sendAuthenticated(request, retries + 1);
		}
		else
		{
			fm.Log.warn(fm.StringExtensions.format("TURN request to {0} failed.", _serverAddress.toString()), e.getException());
		}
	}

	private static STUNCreatePermissionRequest newPermissionRequest(String peerIPAddress)
	{
		STUNCreatePermissionRequest request = new STUNCreatePermissionRequest();
		request.setXorPeerAddress(new STUNXorPeerAddressAttribute(peerIPAddress, 0, request.getTransactionId()));
		return request;
	}

	private STUNRefreshRequest newRefreshRequest()
	{
		STUNRefreshRequest request = new STUNRefreshRequest();
		request.setLifetime(new STUNLifetimeAttribute(_lifetime));
		return request;
	}

	private void scheduleRefresh()
	{
		final ICEUdpRelayedCandidate candidate = this;
		int interval = (_lifetime > 0) ? Math.min(_lifetime / 2, _maxRefreshInterval) : _maxRefreshInterval;
		new TimeoutTimer(new SingleAction<Object>() {
			public void invoke(Object state) {
				try { candidate.refresh(); } catch (Exception ex) { }
			}
		}, null).start(Math.max(interval, 1) * 1000);
	}

	/**
	 * Renews the allocation and every permission, then waits for the next round. It stops once
	 * the host socket has closed.
	 */
	private void refresh() throws Exception
	{
		if (getMessageBroker().getIsClosed())
		{
			return;
		}
		sendAuthenticated(newRefreshRequest(), 0);
		String[] permissions;
		synchronized (_permissionsLock)
		{
			permissions = _permissions.toArray(new String[0]);
		}
		for (String peerIPAddress : permissions)
		{
			sendAuthenticated(newPermissionRequest(peerIPAddress), 0);
		}
		scheduleRefresh();
	}
}
