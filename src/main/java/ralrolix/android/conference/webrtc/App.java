/*
 * Keeps one process-wide App instance that holds the state shared by a call. This includes the
 * server addresses, the call-outcome flags, user and session names, callbacks for remote replies,
 * and references to the WebSync client, local media and local preview view. getInstance creates
 * the instance on first use. The fields themselves are read and written without locking. Two
 * helpers check connectivity: one pings a host, the other asks Android's ConnectivityManager.
 */
package ralrolix.android.conference.webrtc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import fm.EmptyAction;
import fm.websync.Client;

import java.io.IOException;

public class App {
    private static App app;

    // Use the public demo servers as a convenience.

    // ==> For IceLink:
    // Your IceLink server address (with port and no protocol prefix).
    public static final String icelinkServerAddress =
            "demo.icelink.fm:3478";

    // You may need to change the WebSync server address if you're running WebSync locally
    // or have firewall concerns. In such cases, try using the IP address (and port) or
    // check with your system administrator.
    public static final String websyncServerUrl =
            "http://demo.icelink.fm:8080/websync.ashx";

    // Time to cancel outgoing call.
    public static final int outgoingCallTimeoutMilliSeconds = 25000;

    public int devid;
    public boolean outgoingCallFailed;
    public String failureReason;
    public boolean leaving;
    public boolean rejectIncomingCalls;
    public boolean videoCallComplete;

    public boolean annouceLeaving;

    public String userName;
    public int recvmid;
    public String senderName;
    public String recvName;
    public final String apiHost = "http://social.example/remote.php";

    /**
     * These callbacks are public slots for other code to set and invoke. Nothing in App invokes
     * them.
     */
    public EmptyAction receivedReject;
    public EmptyAction receivedCancelDuringVideoInit;
    public EmptyAction receivedUserBusy;

    /**
     * Starts at 0. This is separate from LocalMedia's own profileIndex, which is the value
     * LocalMedia.start actually reads.
     */
    private int profileIndex = 0;

    private String selectedUserName;
    private String sessionId;
    private LocalMedia localMedia;
    private View localVideoControl;

    private Client websyncClient;
    private App() throws Exception {
    }

    /**
     * Clears only the six call-outcome flags. userName, session id, selected user, media, video
     * view and the WebSync client keep their values across calls.
     */
    public void resetState() {
        leaving = false;
        annouceLeaving = false;
        outgoingCallFailed = false;
        failureReason = null;
        rejectIncomingCalls = false;
        videoCallComplete = false;
    }

    public LocalMedia getLocalMedia() {
        return localMedia;
    }

    public void setLocalMedia(LocalMedia localMedia) {
        this.localMedia = localMedia;
    }

    /**
     * Runs the system ping binary once against a fixed address and treats exit code 0 as online.
     * waitFor blocks the calling thread until ping exits. An IOException or an interrupt leaves
     * the result false.
     */
    public static boolean isOnline() {
        boolean rtn = false;
        Runtime runtime = Runtime.getRuntime();
        try {
            Process ipProcess = runtime.exec("/system/bin/ping -c 1 8.8.8.8");
            int     exitValue = ipProcess.waitFor();
            rtn = (exitValue == 0);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return rtn;
    }

    public Client getWebsyncClient() {
        return websyncClient;
    }

    public void setWebsyncClient(Client value) {
        this.websyncClient = value;
    }

    public View getLocalVideoControl() {
        return localVideoControl;
    }

    public void setLocalVideoControl(View value) {
        this.localVideoControl = value;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String value) {
        this.sessionId = value;
    }

    public String getSelectedUserName() {
        return selectedUserName;
    }

    public void setSelectedUserName(String value) {
        this.selectedUserName = value;
    }

    public int getProfileIndex() {
        return profileIndex;
    }

    public void setProfileIndex(int value) {
        this.profileIndex = value;
    }

    /**
     * The method is synchronized on the class, so concurrent first calls still create a single
     * instance. It declares Exception only because the private constructor does, although that
     * constructor's body is empty.
     */
    public static synchronized App getInstance() throws Exception {
        if (app == null) app = new App();
        return app;
    }

    /**
     * Returns true as soon as any network reported by getAllNetworkInfo is CONNECTED. It returns
     * false when the service or the list is null, or when none is connected.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null)
        {
            NetworkInfo[] info = cm.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
