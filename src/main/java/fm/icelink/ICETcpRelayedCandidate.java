package fm.icelink;

/**
 * A relayed candidate reached over a TCP host candidate.
 */
class ICETcpRelayedCandidate extends ICECandidate
{
	public ICETcpRelayedCandidate(String ipAddress, int port, ICEComponent component)
	{
		super(ipAddress, port, component);
	}
}
