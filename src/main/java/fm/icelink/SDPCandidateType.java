/*
 * Maps ICE candidate classes to the RFC 5245 type tokens used in a=candidate lines;
 * getCandidateTypeForCandidate tests the reflexive and relayed classes and falls back to host for
 * anything else, null included.
 */
package fm.icelink;

/**
 * Candidate types of the a=candidate attribute (RFC 5245).
 */
public class SDPCandidateType
{
	public static String getHost()
	{
		return "host";
	}

	public static String getServerReflexive()
	{
		return "srflx";
	}

	public static String getPeerReflexive()
	{
		return "prflx";
	}

	public static String getRelayed()
	{
		return "relay";
	}

	public static String getCandidateTypeForCandidate(ICECandidate candidate)
	{
		if (candidate instanceof ICEUdpServerReflexiveCandidate)
		{
			return getServerReflexive();
		}
		if (candidate instanceof ICEUdpPeerReflexiveCandidate)
		{
			return getPeerReflexive();
		}
		if (candidate instanceof ICEUdpRelayedCandidate || candidate instanceof ICETcpRelayedCandidate)
		{
			return getRelayed();
		}
		return getHost();
	}
}
