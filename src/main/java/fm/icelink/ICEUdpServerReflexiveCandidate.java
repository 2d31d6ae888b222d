/*
 * Models a server-reflexive UDP candidate in one of two forms: a remote one known only by address,
 * port and component, or a local one derived from a host candidate and the server address that
 * reported it. Only the local form sets the server address, base, host candidate and priority, so
 * getServerAddress returns null for a remote one.
 */
package fm.icelink;

/**
 * A host candidate's address as a STUN server sees it.
 */
class ICEUdpServerReflexiveCandidate extends ICECandidate
{
	private static byte _typePreference = 100;

	private TransportAddress _serverAddress;
	@Override
	public TransportAddress getServerAddress()
	{
		return _serverAddress;
	}

	/**
	 * A remote server-reflexive candidate.
	 */
	public ICEUdpServerReflexiveCandidate(String ipAddress, int port, ICEComponent component)
	{
		super(ipAddress, port, component);
	}

	public ICEUdpServerReflexiveCandidate(String ipAddress, int port, ICEComponent component, ICEUdpHostCandidate hostCandidate, TransportAddress serverAddress) throws Exception
	{
		super(ipAddress, port, component);
		_serverAddress = serverAddress;
		super.setBaseCandidate(hostCandidate);
		super.setHostCandidate(hostCandidate);
		// Priority combines the fixed type preference 100 with the local preference of the host
		// candidate it came from.
		super.setPriority(_typePreference, hostCandidate.getLocalPreference());
	}
}
