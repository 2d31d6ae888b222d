/*
 * Alert arguments plus a text message, for alerts this side raises.
 */
package fm.icelink;

class TLSAlertRaisedArgs extends TLSAlertReceivedArgs {
	private String _message;
	public String getMessage() { return _message; }
	public void setMessage(String value) { _message = value; }
}
