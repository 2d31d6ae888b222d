package fm.icelink;

/**
 * What a client TCP connection to the TURN server is used for, fixed by its first request.
 */
enum TURNTcpConnectionType
{
	Unknown,
	Control,
	ClientData
}
