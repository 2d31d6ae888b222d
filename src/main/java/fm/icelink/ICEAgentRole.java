package fm.icelink;

/**
 * The role an agent takes in ICE (RFC 5245): the controlling agent nominates pairs.
 */
enum ICEAgentRole
{
	Controlling,
	Controlled
}
