package fm.icelink;

/**
 * The DTLS role: Default leaves it to the ICE role (the controlling agent offers actpass).
 */
public enum EncryptionRole
{
	Default,
	Active,
	Passive
}
