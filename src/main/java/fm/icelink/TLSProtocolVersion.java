/*
 * Holds the protocol's version object; comparisons are left to the library's ordering.
 */
package fm.icelink;

import org.bouncycastle.crypto.tls.ProtocolVersion;

class TLSProtocolVersion {
	private ProtocolVersion _protocolVersion;

	TLSProtocolVersion(ProtocolVersion protocolVersion) {
		_protocolVersion = protocolVersion;
	}

	ProtocolVersion getProtocolVersion() { return _protocolVersion; }

	/**
	 * Returns a new wrapper on each call, around the library's shared DTLS 1.0 constant.
	 */
	public static TLSProtocolVersion getDtls10() {
		return new TLSProtocolVersion(ProtocolVersion.DTLSv10);
	}

	/**
	 * True when this version is the same as, or older than, the argument, by the library's rules.
	 */
	public boolean isEqualOrEarlierVersionOf(TLSProtocolVersion version) {
		return _protocolVersion.isEqualOrEarlierVersionOf(version.getProtocolVersion());
	}
}
