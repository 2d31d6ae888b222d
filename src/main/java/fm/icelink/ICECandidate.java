package fm.icelink;

/**
 * A transport address that an ICE component may use (RFC 5245, section 4.1).
 */
abstract class ICECandidate extends TransportAddress
{
	private ICECandidate _baseCandidate;
	public ICECandidate getBaseCandidate()
	{
		return _baseCandidate;
	}
	void setBaseCandidate(ICECandidate value)
	{
		_baseCandidate = value;
	}

	private ICEComponent _component;
	public ICEComponent getComponent()
	{
		return _component;
	}

	private String _foundation;
	/**
	 * Candidates of the same type, from the same base IP address and the same server share a
	 * foundation (section 4.1.1.3). A foundation read from SDP is kept as given.
	 */
	public String getFoundation()
	{
		if (_foundation == null)
		{
			String baseIPAddress = (getBaseCandidate() == null) ? getIPAddress() : getBaseCandidate().getIPAddress();
			String server = (getServerAddress() == null) ? fm.StringExtensions.empty : getServerAddress().toString();
			String key = fm.StringExtensions.concat(getClass().getSimpleName(), "/", baseIPAddress, "/", server);
			_foundation = fm.LongExtensions.toString(Long.valueOf(key.hashCode() & 0xffffffffL));
		}
		return _foundation;
	}
	void setFoundation(String value)
	{
		_foundation = value;
	}

	private ICECandidate _hostCandidate;
	/**
	 * The local host candidate whose socket sends and receives for this candidate.
	 */
	public ICECandidate getHostCandidate()
	{
		return _hostCandidate;
	}
	void setHostCandidate(ICECandidate value)
	{
		_hostCandidate = value;
	}

	private long _priority;
	public long getPriority()
	{
		return _priority;
	}
	void setPriority(long value)
	{
		_priority = value;
	}
	/**
	 * priority = 2^24 * type preference + 2^8 * local preference + (256 - component ID), as in
	 * section 4.1.2.1.
	 */
	void setPriority(byte typePreference, int localPreference) throws Exception
	{
		if (typePreference < 0 || localPreference < 0 || localPreference > 65535)
		{
			throw new Exception("Candidate preferences are out of range.");
		}
		setPriority(((long)typePreference << 24) + ((long)localPreference << 8) + (256 - getComponent().getId()));
	}

	/**
	 * Candidates with the same address and the same base are redundant (section 4.1.3).
	 */
	public String getRedundancyKey()
	{
		ICECandidate baseCandidate = (getBaseCandidate() == null) ? this : getBaseCandidate();
		return fm.StringExtensions.concat(getIPAddress(), ":", Integer.valueOf(getPort()), "/", baseCandidate.getIPAddress(), ":", Integer.valueOf(baseCandidate.getPort()));
	}

	/**
	 * The address a reflexive or relayed candidate was learned from, written as raddr and rport in
	 * SDP. Null for host candidates.
	 */
	public TransportAddress getRelatedAddress()
	{
		ICECandidate baseCandidate = getBaseCandidate();
		return (baseCandidate == null || baseCandidate == this) ? null : baseCandidate;
	}

	public TransportAddress getServerAddress()
	{
		return null;
	}

	public ICECandidate(String ipAddress, int port, ICEComponent component)
	{
		super(ipAddress, port);
		_component = component;
	}

	/**
	 * Builds a remote candidate from its SDP attribute. The type decides the class; priority and
	 * foundation are the peer's.
	 */
	public static ICECandidate fromSDPCandidateAttribute(SDPCandidateAttribute attribute, ICEComponent component) throws Exception
	{
		String ipAddress = attribute.getConnectionAddress();
		int port = attribute.getPort();
		String type = attribute.getCandidateType();
		ICECandidate candidate;
		if (SDPCandidateType.getServerReflexive().equals(type))
		{
			candidate = new ICEUdpServerReflexiveCandidate(ipAddress, port, component);
		}
		else if (SDPCandidateType.getPeerReflexive().equals(type))
		{
			candidate = new ICEUdpPeerReflexiveCandidate(ipAddress, port, component, null);
		}
		else if (SDPCandidateType.getRelayed().equals(type))
		{
			candidate = new ICEUdpRelayedCandidate(ipAddress, port, component);
		}
		else
		{
			candidate = new ICEUdpHostCandidate(ipAddress, port, component);
		}
		candidate.setPriority(attribute.getPriority());
		candidate.setFoundation(attribute.getFoundation());
		return candidate;
	}

	public Candidate toCandidate() throws Exception
	{
		Candidate candidate = new Candidate();
		candidate.setSdpMediaIndex(new fm.NullableInteger(getComponent().getMediaStream().getIndex()));
		candidate.setSdpCandidateAttribute(toSDPCandidateAttribute().toString());
		return candidate;
	}

	public SDPCandidateAttribute toSDPCandidateAttribute() throws Exception
	{
		SDPCandidateAttribute attribute = new SDPCandidateAttribute(getFoundation(), getComponent().getId(), "udp", getPriority(), getIPAddress(), getPort(), SDPCandidateType.getCandidateTypeForCandidate(this));
		TransportAddress relatedAddress = getRelatedAddress();
		if (relatedAddress != null)
		{
			attribute.setRelatedAddress(relatedAddress.getIPAddress());
			attribute.setRelatedPort(relatedAddress.getPort());
		}
		return attribute;
	}

	@Override
	public String toString()
	{
		return fm.StringExtensions.concat(SDPCandidateType.getCandidateTypeForCandidate(this), " ", super.toString());
	}
}
