/*
 * Checks move Waiting to InProgress to Succeeded or Failed; USE-CANDIDATE returns Failed to
 * Waiting.
 */
package fm.icelink;

enum ICECandidatePairState
{
	Waiting,
	InProgress,
	Succeeded,
	Failed
}
