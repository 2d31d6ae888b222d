package fm.icelink;

import fm.SingleAction;

/**
 * The state handed to each server address lookup while a link initializes.
 */
class LinkInitializeState
{
	private SingleAction<Link> _complete;
	private int _port;
	private int _index;

	public SingleAction<Link> getComplete() { return _complete; }
	public void setComplete(SingleAction<Link> value) { _complete = value; }

	public int getPort() { return _port; }
	public void setPort(int value) { _port = value; }

	public int getIndex() { return _index; }
	public void setIndex(int value) { _index = value; }
}
