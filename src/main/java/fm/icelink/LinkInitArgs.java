package fm.icelink;

public class LinkInitArgs extends LinkArgs
{
	private boolean _initiator;

	/**
	 * True on the side that created the offer.
	 */
	public boolean getInitiator() { return _initiator; }
	public void setInitiator(boolean value) { _initiator = value; }
}
