/*
 * Holds one Candidate, the form that ICECandidate.toCandidate builds, for agent handlers.
 */
package fm.icelink;

class ICEAgentCandidateArgs extends fm.Dynamic
{
	private Candidate _candidate;
	public Candidate getCandidate()
	{
		return _candidate;
	}
	void setCandidate(Candidate value)
	{
		_candidate = value;
	}
}
