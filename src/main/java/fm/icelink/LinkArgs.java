/*
 * Holds the link and conference an event concerns. Peer ID and peer state are read through the
 * link, so both are null until a link is set.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * The base of the arguments of a link's events and callbacks.
 */
public abstract class LinkArgs extends Dynamic
{
	private Link _link;
	private Conference _conference;

	public Link getLink() { return _link; }
	public void setLink(Link value) { _link = value; }

	public Conference getConference() { return _conference; }
	public void setConference(Conference value) { _conference = value; }

	public String getPeerId()
	{
		return (_link == null) ? null : _link.getPeerId();
	}

	public Object getPeerState()
	{
		return (_link == null) ? null : _link.getPeerState();
	}
}
