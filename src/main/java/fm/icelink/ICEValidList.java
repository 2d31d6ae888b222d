/*
 * Collects the candidate pairs found valid, keeping each pair once. Additions and reads share one
 * lock, and readers get an array snapshot rather than the live list.
 */
package fm.icelink;

import java.util.ArrayList;

/**
 * The pairs whose connectivity checks succeeded (RFC 5245, section 7.1.3.2.2).
 */
class ICEValidList
{
	private ArrayList<ICECandidatePair> _candidatePairs = new ArrayList<ICECandidatePair>();
	private Object _candidatePairsLock = new Object();

	public void addCandidatePair(ICECandidatePair candidatePair)
	{
		synchronized (_candidatePairsLock)
		{
			// Duplicates are judged by equals, so adding the same pair again leaves the list
			// unchanged.
			if (!_candidatePairs.contains(candidatePair))
			{
				_candidatePairs.add(candidatePair);
			}
		}
	}

	public ICECandidatePair[] getCandidatePairs()
	{
		synchronized (_candidatePairsLock)
		{
			// The copy lets callers iterate without holding the lock while other threads keep
			// adding pairs.
			return _candidatePairs.toArray(new ICECandidatePair[0]);
		}
	}

	public boolean getHasNominated()
	{
		// Scans a snapshot, so a pair added during the scan is not seen.
		for (ICECandidatePair candidatePair : getCandidatePairs())
		{
			if (candidatePair.getNominated())
			{
				return true;
			}
		}
		return false;
	}
}
