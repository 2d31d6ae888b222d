package fm.icelink;

/**
 * Adds the candidate an event reports to the link arguments.
 */
public class LinkCandidateArgs extends LinkArgs
{
	private Candidate _candidate;

	public Candidate getCandidate() { return _candidate; }
	public void setCandidate(Candidate value) { _candidate = value; }
}
