/*
 * Carries a session ticket the server issued, for handlers to store.
 */
package fm.icelink;

class TLSNewSessionTicketReceivedArgs {
	private TLSNewSessionTicket _newSessionTicket;
	public TLSNewSessionTicket getNewSessionTicket() { return _newSessionTicket; }
	public void setNewSessionTicket(TLSNewSessionTicket value) { _newSessionTicket = value; }
}
