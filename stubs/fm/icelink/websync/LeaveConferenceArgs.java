// Stand-in for the signalling library's leave arguments: the conference channel to leave.
package fm.icelink.websync;

import fm.Dynamic;

public class LeaveConferenceArgs extends Dynamic
{
	private String _conferenceChannel;
	public String getConferenceChannel()
	{
		return _conferenceChannel;
	}

	public LeaveConferenceArgs(String conferenceChannel)
	{
		_conferenceChannel = conferenceChannel;
	}
}
