package fm.icelink;

import fm.SingleAction;
import fm.TimeoutTimer;

import java.util.HashMap;

/**
 * A relay the server holds for one client address: who made it, how long it lives and which peer
 * IP addresses may send through it. The subclasses own the relayed socket.
 */
abstract class TURNAllocation extends fm.Dynamic
{
	// RFC 5766: an allocation lives 10 minutes unless asked otherwise, at most an hour, and a
	// permission 5 minutes unless refreshed.
	private static final int _defaultLifetime = 600;

	private static final int _maxLifetime = 3600;

	private static final long _permissionLifetime = 300000;

	private byte[] _transactionId;

	private TransportAddress _clientAddress;

	private String _username;

	private String _realm;

	private long _expiry;

	private TimeoutTimer _expiryTimer;

	private SingleAction<TransportAddress> _onExpired;

	private boolean _closed;

	private HashMap<String, Long> _permissions = new HashMap<String, Long>();

	protected TURNAllocation(byte[] transactionId, TransportAddress clientAddress, String username, String realm, int lifetime, SingleAction<TransportAddress> onExpired)
	{
		_transactionId = transactionId;
		_clientAddress = clientAddress;
		_username = username;
		_realm = realm;
		_onExpired = onExpired;
		setTimeToExpiry((lifetime == 0) ? _defaultLifetime : lifetime);
	}

	public byte[] getTransactionId()
	{
		return _transactionId;
	}

	public TransportAddress getClientAddress()
	{
		return _clientAddress;
	}

	public String getUsername()
	{
		return _username;
	}

	public String getRealm()
	{
		return _realm;
	}

	/**
	 * The token of the port held next to this one, or null.
	 */
	public byte[] getReservation()
	{
		return null;
	}

	public abstract String getLocalIPAddress();

	public abstract int getLocalPort();

	public boolean getIsExpired()
	{
		synchronized (this)
		{
			return System.currentTimeMillis() >= _expiry;
		}
	}

	/**
	 * Seconds left, rounded up.
	 */
	public int getTimeToExpiry()
	{
		synchronized (this)
		{
			long left = _expiry - System.currentTimeMillis();
			return (left <= 0) ? 0 : (int)((left + 999) / 1000);
		}
	}

	public void extendTimeToExpiry()
	{
		setTimeToExpiry(_defaultLifetime);
	}

	/**
	 * Sets the seconds left, at most an hour, and arms the timer that reports the expiry.
	 */
	public void setTimeToExpiry(int seconds)
	{
		int lifetime = Math.min(seconds, _maxLifetime);
		synchronized (this)
		{
			if (_closed)
			{
				return;
			}
			if (_expiryTimer != null)
			{
				_expiryTimer.stop();
			}
			_expiry = System.currentTimeMillis() + lifetime * 1000L;
			TURNAllocation allocation = this;
			_expiryTimer = new TimeoutTimer(new SingleAction<Object>()
			{
				public void invoke(Object state)
				{
					allocation.expiryTimerCallback();
				}
			}, null);
			_expiryTimer.start(lifetime * 1000);
		}
	}

	private void expiryTimerCallback()
	{
		if (getIsExpired() && _onExpired != null)
		{
			_onExpired.invoke(getClientAddress());
		}
	}

	/**
	 * Installs or refreshes the permission for a peer IP address. Returns false when an unexpired
	 * permission was only refreshed.
	 */
	public boolean addPermission(String ipAddress)
	{
		long now = System.currentTimeMillis();
		synchronized (_permissions)
		{
			Long expiry = _permissions.put(ipAddress, now + _permissionLifetime);
			return expiry == null || expiry <= now;
		}
	}

	public boolean hasPermission(String ipAddress)
	{
		synchronized (_permissions)
		{
			Long expiry = _permissions.get(ipAddress);
			return expiry != null && expiry > System.currentTimeMillis();
		}
	}

	/**
	 * Expires the allocation at once; the subclasses close their sockets.
	 */
	public void close() throws Exception
	{
		synchronized (this)
		{
			_closed = true;
			_expiry = System.currentTimeMillis();
			if (_expiryTimer != null)
			{
				_expiryTimer.stop();
			}
		}
	}
}
