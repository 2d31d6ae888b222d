/*
 * Declared order fixes each constant's ordinal, Inactive 0 through Failed 3.
 */
package fm.icelink;

enum ICEDtlsState
{
	Inactive,
	Running,
	Finished,
	Failed
}
