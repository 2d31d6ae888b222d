package fm.icelink;

/**
 * Early: candidates gathered before the early-candidate timeout travel inside the offer/answer.
 * Late: each candidate is signalled on its own as it is found.
 */
public enum CandidateMode
{
	Early,
	Late
}
