package fm.icelink;

/**
 * The use_srtp extension's data (RFC 5764): the protection profiles and the MKI.
 */
class TLSUseSrtpData {
	private int[] _protectionProfiles;
	public int[] getProtectionProfiles() { return _protectionProfiles; }

	private byte[] _mki;
	public byte[] getMki() { return _mki; }

	public TLSUseSrtpData(int[] protectionProfiles, byte[] mki) {
		_protectionProfiles = protectionProfiles;
		_mki = mki;
	}
}
