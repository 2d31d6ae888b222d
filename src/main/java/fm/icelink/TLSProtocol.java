/*
 * Static helpers that turn wrapper types into the protocol's own forms.
 */
package fm.icelink;

import org.bouncycastle.crypto.tls.TlsUtils;
import org.bouncycastle.util.Arrays;

class TLSProtocol {
	public static boolean isSignatureAlgorithmsExtensionAllowed(TLSProtocolVersion clientVersion) {
		return TlsUtils.isSignatureAlgorithmsExtensionAllowed(clientVersion.getProtocolVersion());
	}

	/**
	 * The key "13" must stay decimal so that TLSDictionary.toHashtable can parse it; an existing
	 * entry is replaced.
	 */
	public static void addSignatureAlgorithmsExtension(TLSDictionary<byte[]> extensions, TLSSignatureAndHashAlgorithm[] supportedSignatureAlgorithms) throws Exception {
		// signature_algorithms
		extensions.put("13", TlsUtils.createSignatureAlgorithmsExtension(TLSSignatureAndHashAlgorithm.toVector(supportedSignatureAlgorithms)));
	}

	/**
	 * Returns true if any element equals value; an empty array gives false.
	 */
	public static boolean arrayContains(int[] array, int value) {
		return Arrays.contains(array, value);
	}
}
