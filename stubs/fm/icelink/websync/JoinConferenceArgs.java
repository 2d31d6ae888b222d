// Stand-in for the signalling library's join arguments: the conference channel and the conference to link through it.
package fm.icelink.websync;

import fm.Dynamic;
import fm.icelink.Conference;

public class JoinConferenceArgs extends Dynamic
{
	private String _conferenceChannel;
	public String getConferenceChannel()
	{
		return _conferenceChannel;
	}

	private Conference _conference;
	public Conference getConference()
	{
		return _conference;
	}

	public JoinConferenceArgs(String conferenceChannel, Conference conference)
	{
		_conferenceChannel = conferenceChannel;
		_conference = conference;
	}
}
