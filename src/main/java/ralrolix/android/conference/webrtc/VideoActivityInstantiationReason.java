/*
 * String constants for why the video screen starts; VideoActivity reads one from the "reason"
 * extra.
 */
package ralrolix.android.conference.webrtc;

public class VideoActivityInstantiationReason {
    public static final String LOCAL_INVITE = "LOCAL_INVITE";
    public static final String REMOTE_INVITE = "REMOTE_INVITE";
    public static final String REMOTE_INVITE_CANCELLED = "REMOTE_INVITE_CANCELLED";
}
