/*
 * Reports an agent coming up with its media streams and its role, which decides whether checks
 * carry USE-CANDIDATE.
 */
package fm.icelink;

class ICEAgentUpArgs extends fm.Dynamic
{
	private ICEMediaStream[] _mediaStreams;
	public ICEMediaStream[] getMediaStreams()
	{
		return _mediaStreams;
	}
	void setMediaStreams(ICEMediaStream[] value)
	{
		_mediaStreams = value;
	}

	private ICEAgentRole _role;
	public ICEAgentRole getRole()
	{
		return _role;
	}
	void setRole(ICEAgentRole value)
	{
		_role = value;
	}
}
