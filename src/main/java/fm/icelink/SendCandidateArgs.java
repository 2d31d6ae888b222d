package fm.icelink;

import fm.Dynamic;

/**
 * A local candidate that a signal provider is to send to a peer.
 */
public class SendCandidateArgs extends Dynamic
{
	private String _peerId;
	private Candidate _candidate;

	public SendCandidateArgs(String peerId, Candidate candidate)
	{
		setPeerId(peerId);
		setCandidate(candidate);
	}

	public String getPeerId() { return _peerId; }
	public void setPeerId(String value) { _peerId = value; }

	public Candidate getCandidate() { return _candidate; }
	public void setCandidate(Candidate value) { _candidate = value; }
}
