package fm.icelink;

/**
 * The kind of media a stream carries; its lower-case name is the SDP media type.
 */
public enum StreamType
{
	Audio,
	Video,
	Text,
	Application,
	Message
}
