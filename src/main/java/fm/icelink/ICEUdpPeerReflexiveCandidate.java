package fm.icelink;

/**
 * An address learned from a connectivity check (RFC 5245, sections 7.1.3.2.1 and 7.2.1.3).
 */
class ICEUdpPeerReflexiveCandidate extends ICECandidate
{
	private static byte _typePreference = 110;

	/**
	 * hostCandidate is the local socket the address was learned on; it is null for a candidate
	 * read from SDP.
	 */
	public ICEUdpPeerReflexiveCandidate(String ipAddress, int port, ICEComponent component, ICEUdpHostCandidate hostCandidate) throws Exception
	{
		super(ipAddress, port, component);
		if (hostCandidate != null)
		{
			super.setBaseCandidate(hostCandidate);
			super.setHostCandidate(hostCandidate);
			super.setPriority(_typePreference, hostCandidate.getLocalPreference());
		}
	}

	static long getPriority(ICECandidate localCandidate) throws Exception
	{
		int localPreference = (localCandidate.getHostCandidate() instanceof ICEUdpHostCandidate) ? ((ICEUdpHostCandidate)localCandidate.getHostCandidate()).getLocalPreference() : 0;
		return ((long)_typePreference << 24) + ((long)localPreference << 8) + (256 - localCandidate.getComponent().getId());
	}
}
