/*
 * Writes and reads the use_srtp extension under the decimal key "14", the same form
 * TLSDictionary.toHashtable parses. Building and parsing the bytes is left to the library.
 */
package fm.icelink;

import org.bouncycastle.crypto.tls.TlsSRTPUtils;
import org.bouncycastle.crypto.tls.UseSRTPData;

class TLSSrtpUtils {
	// use_srtp
	private static final String __useSrtp = "14";

	/**
	 * Replaces any existing use_srtp entry; the profiles are passed to the library as given.
	 */
	public static void addUseSrtpExtension(TLSDictionary<byte[]> extensions, TLSUseSrtpData useSrtpData) throws Exception {
		// A null MKI is sent as an empty one, length 0, because the encoding always has an MKI
		// field.
		byte[] mki = (useSrtpData.getMki() == null) ? new byte[0] : useSrtpData.getMki();
		extensions.put(__useSrtp, TlsSRTPUtils.createUseSRTPExtension(new UseSRTPData(useSrtpData.getProtectionProfiles(), mki)));
	}

	/**
	 * The dictionary must not be null; a missing entry gives null, and bytes that do not parse
	 * make the library throw.
	 */
	public static TLSUseSrtpData getUseSrtpExtension(TLSDictionary<byte[]> extensions) throws Exception {
		byte[] extensionData = extensions.get(__useSrtp);
		if (extensionData == null) {
			return null;
		}
		UseSRTPData useSrtpData = TlsSRTPUtils.readUseSRTPExtension(extensionData);
		return new TLSUseSrtpData(useSrtpData.getProtectionProfiles(), useSrtpData.getMki());
	}
}
