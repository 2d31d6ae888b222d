/*
 * Read-only view of a session ticket; both getters read the wrapped ticket directly.
 */
package fm.icelink;

import org.bouncycastle.crypto.tls.NewSessionTicket;

class TLSNewSessionTicket {
	private NewSessionTicket _ticket;

	TLSNewSessionTicket(NewSessionTicket ticket) {
		_ticket = ticket;
	}

	public long getTicketLifetimeHint() { return _ticket.getTicketLifetimeHint(); }

	public byte[] getTicket() { return _ticket.getTicket(); }
}
