/*
 * Converts between the protocol's supplemental data Vector and a list of wrappers, keeping the
 * order. Both directions map null to null and empty to empty, and each wrapper refers to the
 * library's entry itself.
 */
package fm.icelink;

import java.util.ArrayList;
import java.util.Vector;

import org.bouncycastle.crypto.tls.SupplementalDataEntry;

class TLSSupplementalDataEntry {
	private SupplementalDataEntry _entry;

	TLSSupplementalDataEntry(SupplementalDataEntry entry) {
		_entry = entry;
	}

	/**
	 * Every element must be a SupplementalDataEntry, or the cast throws.
	 */
	static ArrayList<TLSSupplementalDataEntry> fromVector(Vector entries) {
		if (entries == null) {
			return null;
		}
		ArrayList<TLSSupplementalDataEntry> list = new ArrayList<TLSSupplementalDataEntry>();
		for (Object entry : entries) {
			list.add(new TLSSupplementalDataEntry((SupplementalDataEntry)entry));
		}
		return list;
	}

	/**
	 * Unwraps each wrapper into the library's entry, in list order.
	 */
	static Vector toVector(ArrayList<TLSSupplementalDataEntry> entries) {
		if (entries == null) {
			return null;
		}
		Vector vector = new Vector();
		for (TLSSupplementalDataEntry entry : entries) {
			vector.addElement(entry._entry);
		}
		return vector;
	}
}
