/*
 * Carries the peer id and the candidate that a signal provider received; the constructor sets
 * both, and the setters can replace either one afterwards.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * A candidate that a signal provider received from a peer.
 */
public class ReceiveCandidateArgs extends Dynamic
{
	private String _peerId;
	private Candidate _candidate;

	public ReceiveCandidateArgs(String peerId, Candidate candidate)
	{
		setPeerId(peerId);
		setCandidate(candidate);
	}

	public String getPeerId() { return _peerId; }
	public void setPeerId(String value) { _peerId = value; }

	public Candidate getCandidate() { return _candidate; }
	public void setCandidate(Candidate value) { _candidate = value; }
}
