package fm.icelink;

/**
 * The transport a server request arrived on.
 */
public enum ProtocolType
{
	Udp,
	Tcp
}
