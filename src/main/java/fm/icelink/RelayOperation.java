package fm.icelink;

/**
 * The relay operation a relay-authenticate callback is asked about.
 */
public enum RelayOperation
{
	Allocate,
	CreatePermission,
	Refresh
}
