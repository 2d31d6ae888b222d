package ralrolix.android.conference.webrtc;

/**
 * These strings are sent as messageType, so sender and receiver must use identical values.
 */
public class CallMessageType {
	// Outgoing call initiated.
    public static final String INVITE = "INVITE";
    // Call cancelled before it is assigned to a session.
    public static final String INVITE_CANCELLED = "INVITE_CANCELLED";
    // Call Rejected.
    public static final String REJECT = "REJECT";
    // User Busy.
    public static final String USER_BUSY = "USER_BUSY";
}
