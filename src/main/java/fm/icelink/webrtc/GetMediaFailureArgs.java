/*
 * Hands the exception that stopped getMedia to onFailure.
 */
package fm.icelink.webrtc;

public class GetMediaFailureArgs
{
	private Exception _exception;
	public Exception getException() { return this._exception; }
	void setException(Exception value) { this._exception = value; }
}
