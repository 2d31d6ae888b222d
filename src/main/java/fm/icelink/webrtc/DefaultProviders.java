package fm.icelink.webrtc;

import android.content.Context;

/**
 * The Android context that the default capture and render providers create their views with.
 */
public class DefaultProviders
{
	private static Context _androidContext;
	public static Context getAndroidContext() { return _androidContext; }
	public static void setAndroidContext(Context value) { _androidContext = value; }
}
