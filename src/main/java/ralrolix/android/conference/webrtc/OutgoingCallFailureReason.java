/*
 * Holds the reason strings that onResume compares with App.failureReason after an outgoing call
 * ends.
 */
package ralrolix.android.conference.webrtc;

public class OutgoingCallFailureReason
{
	public static final String TIMEDOUT = "TIMEDOUT";
	public static final String CANCELLED = "CANCELLED";
	public static final String REJECTED = "REJECTED";
	public static final String USER_BUSY = "USER_BUSY";
}
