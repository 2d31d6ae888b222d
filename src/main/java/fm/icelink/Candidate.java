package fm.icelink;

import fm.NullableInteger;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * A local or remote ICE candidate as it travels between peers: its SDP candidate attribute and the
 * index of the media section it belongs to. Its text form is JSON.
 */
public class Candidate
{
	private NullableInteger _sdpMediaIndex = new NullableInteger();
	private String _sdpCandidateAttribute;

	public NullableInteger getSdpMediaIndex()
	{
		return _sdpMediaIndex;
	}
	public void setSdpMediaIndex(NullableInteger value)
	{
		_sdpMediaIndex = (value == null) ? new NullableInteger() : value;
	}

	public String getSdpCandidateAttribute()
	{
		return _sdpCandidateAttribute;
	}
	public void setSdpCandidateAttribute(String value)
	{
		_sdpCandidateAttribute = value;
	}

	/**
	 * Read from the attribute's candidate type: host is Private, reflexive is Public, relayed is
	 * Relay.
	 */
	public CandidateType getType()
	{
		String type = null;
		try
		{
			SDPAttribute attribute = SDPAttribute.parse(_sdpCandidateAttribute);
			if (attribute instanceof SDPCandidateAttribute)
			{
				type = ((SDPCandidateAttribute)attribute).getCandidateType();
			}
		}
		catch (Exception ex)
		{
			return CandidateType.Private;
		}
		if (SDPCandidateType.getRelayed().equals(type))
		{
			return CandidateType.Relay;
		}
		if (SDPCandidateType.getServerReflexive().equals(type) || SDPCandidateType.getPeerReflexive().equals(type))
		{
			return CandidateType.Public;
		}
		return CandidateType.Private;
	}

	public String toJson()
	{
		JSONObject json = new JSONObject();
		if (_sdpMediaIndex.getHasValue())
		{
			json.put("sdpMediaIndex", Integer.valueOf(_sdpMediaIndex.getValue()));
		}
		json.put("sdpCandidateAttribute", _sdpCandidateAttribute);
		return json.toJSONString();
	}

	public static Candidate fromJson(String candidateJson) throws Exception
	{
		Object parsed = JSONValue.parse(candidateJson);
		if (!(parsed instanceof JSONObject))
		{
			throw new Exception("Invalid candidate JSON.");
		}
		JSONObject json = (JSONObject)parsed;
		Candidate candidate = new Candidate();
		Object index = json.get("sdpMediaIndex");
		if (index instanceof Number)
		{
			candidate.setSdpMediaIndex(new NullableInteger(((Number)index).intValue()));
		}
		candidate.setSdpCandidateAttribute((String)json.get("sdpCandidateAttribute"));
		return candidate;
	}
}
