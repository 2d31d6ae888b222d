/*
 * Error 437 kind; STUNException.createException builds it for that code.
 */
package fm.icelink;

/**
 * Error 437 (Allocation Mismatch).
 */
public class STUNAllocationMismatchException extends STUNException
{
	public STUNAllocationMismatchException()
	{
		super("Allocation Mismatch.");
	}
}
