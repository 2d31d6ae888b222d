/*
 * Models a=candidate: parseParts builds one from the space-split value, checking for the "typ"
 * keyword at index 6 and reading the raddr and rport extensions, and getValue renders the fields
 * back in the same order. The base class is given a null value, so toString goes through the
 * overriding getValue.
 */
package fm.icelink;

/**
 * a=candidate (RFC 5245 section 15.1): foundation, component id, transport, priority, address,
 * port, type, and the related address and port of a reflexive or relayed candidate.
 */
public class SDPCandidateAttribute extends SDPAttribute
{
	private String _foundation;
	private int _componentId;
	private String _protocol;
	private long _priority;
	private String _connectionAddress;
	private int _port;
	private String _candidateType;
	private String _relatedAddress;
	/**
	 * -1 means there is no related port, so getValue leaves out rport; any value of 0 or more is
	 * rendered.
	 */
	private int _relatedPort = -1;

	public SDPCandidateAttribute(String foundation, int componentId, String protocol, long priority, String connectionAddress, int port, String candidateType)
	{
		super("candidate", null);
		_foundation = foundation;
		_componentId = componentId;
		_protocol = protocol;
		_priority = priority;
		_connectionAddress = connectionAddress;
		_port = port;
		_candidateType = candidateType;
	}

	public String getFoundation()
	{
		return _foundation;
	}

	public int getComponentId()
	{
		return _componentId;
	}

	public String getProtocol()
	{
		return _protocol;
	}

	public long getPriority()
	{
		return _priority;
	}

	public String getConnectionAddress()
	{
		return _connectionAddress;
	}

	public int getPort()
	{
		return _port;
	}

	public String getCandidateType()
	{
		return _candidateType;
	}

	/**
	 * Null when the candidate has none (a host candidate).
	 */
	public String getRelatedAddress()
	{
		return _relatedAddress;
	}
	public void setRelatedAddress(String value)
	{
		_relatedAddress = value;
	}

	/**
	 * -1 when the candidate has none.
	 */
	public int getRelatedPort()
	{
		return _relatedPort;
	}
	public void setRelatedPort(int value)
	{
		_relatedPort = value;
	}

	static SDPCandidateAttribute parseParts(String[] parts) throws Exception
	{
		if (parts.length < 8 || !parts[6].equals("typ"))
		{
			throw new Exception("Invalid candidate attribute.");
		}
		SDPCandidateAttribute attribute = new SDPCandidateAttribute(parts[0], Integer.parseInt(parts[1]), parts[2], Long.parseLong(parts[3]), parts[4], Integer.parseInt(parts[5]), parts[7]);
		// Extensions come as name-value pairs; those other than raddr and rport are skipped.
		for (int i = 8; i + 1 < parts.length; i += 2)
		{
			// A trailing name with no value is ignored because the loop needs i + 1 in range, and
			// a repeated raddr or rport keeps the last one.
			if (parts[i].equals("raddr"))
			{
				attribute.setRelatedAddress(parts[i + 1]);
			}
			else if (parts[i].equals("rport"))
			{
				attribute.setRelatedPort(Integer.parseInt(parts[i + 1]));
			}
		}
		return attribute;
	}

	@Override
	public String getValue()
	{
		String value = fm.StringExtensions.format("{0} {1} {2} {3} {4} {5} typ {6}", _foundation, Integer.toString(_componentId), _protocol, Long.toString(_priority), _connectionAddress, Integer.toString(_port), _candidateType);
		if (_relatedAddress != null)
		{
			value = value + " raddr " + _relatedAddress;
		}
		if (_relatedPort >= 0)
		{
			value = value + " rport " + _relatedPort;
		}
		return value;
	}
}
