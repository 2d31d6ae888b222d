/*
 * Holds extensions with string keys and converts them to and from the protocol's Hashtable form,
 * which has Integer keys. Round example: key "14" becomes Integer 14, and Integer 14 comes back as
 * "14".
 */
package fm.icelink;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * TLS extensions by their type, the type written as a decimal string.
 */
class TLSDictionary<T> extends HashMap<String, T> {
	public void set(String key, T value) {
		put(key, value);
	}

	/**
	 * A null dictionary gives null. A key that is not a decimal integer makes Integer.valueOf
	 * throw. Hashtable rejects null values, so every entry needs data.
	 */
	static Hashtable toHashtable(TLSDictionary<byte[]> extensions) {
		if (extensions == null) {
			return null;
		}
		Hashtable hashtable = new Hashtable();
		for (Map.Entry<String, byte[]> entry : extensions.entrySet()) {
			hashtable.put(Integer.valueOf(entry.getKey()), entry.getValue());
		}
		return hashtable;
	}

	/**
	 * Every value must be a byte array, or the cast throws.
	 */
	static TLSDictionary<byte[]> fromHashtable(Hashtable hashtable) {
		if (hashtable == null) {
			return null;
		}
		TLSDictionary<byte[]> extensions = new TLSDictionary<byte[]>();
		for (Enumeration keys = hashtable.keys(); keys.hasMoreElements(); ) {
			Object key = keys.nextElement();
			extensions.put(key.toString(), (byte[])hashtable.get(key));
		}
		return extensions;
	}
}
