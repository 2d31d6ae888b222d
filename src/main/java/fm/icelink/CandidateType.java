package fm.icelink;

/**
 * Private is a host candidate, Public a server- or peer-reflexive one, Relay a TURN relay.
 */
public enum CandidateType
{
	Private,
	Public,
	Relay
}
