/*
 * Runs one video call screen. A static block registers VP8 and Opus codecs and makes one DTLS
 * certificate. onCreate then wires the buttons, hands callbacks to the App singleton, reads the
 * call ID and reason from the intent extras, and joins a conference named "/" plus the call ID
 * through the WebSync client. For a local invite it plays a looping ringback and starts a timeout,
 * and link init stops both. Busy, reject, timeout, cancel, back, leave and an unannounced link
 * down all end in stop(), which leaves the conference, releases the player and layout, sets flags
 * on App and finishes.
 */
package ralrolix.android.conference.webrtc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import aopus.OpusCodec;

import avp8.Vp8Codec;

import com.socialnetworkinginc.yobsnmobilevidconfv1.R;

import fm.AndroidLogProvider;
import fm.EmptyAction;
import fm.EmptyFunction;
import fm.Log;
import fm.LogLevel;
import fm.SingleAction;
import fm.TimeoutTimer;
import fm.icelink.Certificate;
import fm.icelink.Conference;
import fm.icelink.EncryptionMode;
import fm.icelink.Link;
import fm.icelink.LinkDownArgs;
import fm.icelink.LinkInitArgs;
import fm.icelink.LinkUpArgs;
import fm.icelink.Stream;
import fm.icelink.StreamLinkDownArgs;
import fm.icelink.StreamLinkInitArgs;
import fm.icelink.webrtc.AndroidLayoutManager;
import fm.icelink.webrtc.AudioCodec;
import fm.icelink.webrtc.AudioStream;
import fm.icelink.webrtc.LinkExtensions;
import fm.icelink.webrtc.VideoCodec;
import fm.icelink.webrtc.VideoStream;
import fm.icelink.websync.ClientExtensions;
import fm.icelink.websync.JoinConferenceArgs;
import fm.icelink.websync.LeaveConferenceArgs;

import java.util.Locale;

public class VideoActivity extends Activity {

    /**
     * Stays null if App.getInstance() throws, because that exception is only printed.
     */
    private App app;

    static { Log.setProvider(new AndroidLogProvider(LogLevel.Info));
        // Runs once when the class loads, before any instance exists; a codec registration failure
        // is printed and the certificate is still generated.
        try {
            VideoStream.registerCodec("VP8", new EmptyFunction<VideoCodec>(){
                @Override
                public VideoCodec invoke() {
                    return new Vp8Codec();
                }
            }, true);
            // Registers Opus with a 48000 Hz clock rate and 2 channels.
            AudioStream.registerCodec("opus", 48000, 2, new EmptyFunction<AudioCodec>() {
                @Override
                public AudioCodec invoke() {
                    return new OpusCodec();
                }
            }, true);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // One certificate shared by every conference this class builds in startConference.
        certificate = Certificate.generateCertificate();
    }

    private String callID;
    private String instantiationReason;
    private AudioStream audioStream;
    private VideoStream videoStream;
    private static Certificate certificate;
    private Conference conference;
    private RelativeLayout layout;
    /**
     * Static, so it outlives a single activity instance until stop() clears it; onCreate reuses a
     * container that is still held instead of its own.
     */
    private static RelativeLayout container;
    private AndroidLayoutManager layoutManager;
    private MediaPlayer mPlayer;

    private Button cameraButton;
    private Button muteButton;
    private Button leaveButton;
    private Button moreButton;
    private Button volumeMuteButton;

    /**
     * Static toggle states, reset to true (audio live) in each onCreate; they pick which icon and
     * which mute call each click uses.
     */
    private static boolean micState;
    private static boolean volumeState;
    private AudioManager audioManager;

    /**
     * Handlers are kept in fields so the same instances passed to the add calls can later be
     * passed to the matching remove calls in stopConference.
     */
    private SingleAction<Object> outgoingCallTimedoutEvent;

    private SingleAction<LinkInitArgs> logLinkInitEvent;
    private SingleAction<LinkUpArgs> logLinkUpEvent;
    private SingleAction<LinkDownArgs> logLinkDownEvent;
    private SingleAction<StreamLinkInitArgs> addRemoteVideoControlEvent;
    private SingleAction<StreamLinkDownArgs> removeRemoteVideoControlEvent;

    /**
     * True only for a locally started call that has not yet reached link up; while true, a hangup
     * is recorded as CANCELLED.
     */
    private boolean hangupSendsInviteCancel;
    private TimeoutTimer outgoingCallTimeoutTimer;

    public AndroidLayoutManager getLayoutManager() { return layoutManager; }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            app = App.getInstance();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //-----------------
        // Initialize the event handlers
        //-----------------

        outgoingCallTimedoutEvent = new SingleAction<Object>() { public void invoke(Object x) { outgoingCallTimedout(); } };

        logLinkInitEvent = new SingleAction<LinkInitArgs>() { public void invoke(LinkInitArgs x) { logLinkInit(x); } };
        logLinkUpEvent = new SingleAction<LinkUpArgs>() { public void invoke(LinkUpArgs x) { logLinkUp(x); } };
        logLinkDownEvent = new SingleAction<LinkDownArgs>() { public void invoke(LinkDownArgs x) { logLinkDown(x); } };
        addRemoteVideoControlEvent = new SingleAction<StreamLinkInitArgs>() { public void invoke(StreamLinkInitArgs x) { addRemoteVideoControl(x); } };
        removeRemoteVideoControlEvent = new SingleAction<StreamLinkDownArgs>() { public void invoke(StreamLinkDownArgs x) { removeRemoteVideoControl(x); } };

        // Window features must be requested before setContentView adds content, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.video);

        layout = (RelativeLayout)findViewById(R.id.layout);
        cameraButton = (Button) findViewById(R.id.cameraButton);
        leaveButton = (Button) findViewById(R.id.leaveButton);
        muteButton = (Button) findViewById(R.id.muteButton);
        volumeMuteButton = (Button) findViewById(R.id.soundButton);
        moreButton = (Button) findViewById(R.id.moreButton);

        micState = true;
        volumeState = true;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);

        cameraButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                useNextVideoDevice();
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Context context = getApplicationContext();
                CharSequence text = "More features coming soon.";
                int duration = Toast.LENGTH_SHORT;

                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
            }
        });

        leaveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Marks the exit as user-driven so a later link down does not call stop() a second
                // time.
                app.annouceLeaving = true;

                // Before the callee's link is up, hanging up counts as cancelling the invite
                // rather than ending a call.
                if (hangupSendsInviteCancel) {
                    // Stop the response timeout timer
                    if (outgoingCallTimeoutTimer != null) {
                        outgoingCallTimeoutTimer.stop();
                    }
                    // Stop the outgoing call sound if it's playing
                    stopMPlayer();

                    app.failureReason = OutgoingCallFailureReason.CANCELLED;
                    app.outgoingCallFailed = true;
                }
                stop();
            }
        });

        muteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Affects only what the local microphone sends; the icon is switched to match the
                // new state.
                if (micState) {
                    micState = false;
                    muteButton.setBackgroundResource(R.drawable.mute_off);
                    app.getLocalMedia().getLocalMediaStream().muteAudio();
                } else {
                    micState = true;
                    muteButton.setBackgroundResource(R.drawable.mute_on);
                    app.getLocalMedia().getLocalMediaStream().unmuteAudio();
                }
            }
        });

        volumeMuteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Mutes or unmutes playback for each link in the conference at click time; links
                // that join later are not changed by this click.
                if (volumeState) {
                    volumeState = false;
                    volumeMuteButton.setBackgroundResource(R.drawable.sound_off);
                    for (Link link : conference.getLinks()) {
                        LinkExtensions.getRemoteStream(link).muteAudio();
                    }
                } else {
                    volumeState = true;
                    volumeMuteButton.setBackgroundResource(R.drawable.sound_on);
                    for (Link link : conference.getLinks()) {
                        LinkExtensions.getRemoteStream(link).unmuteAudio();
                    }
                }
            }
        });

        try {
            // The container is detached from the layout here so that onResume is what adds it
            // back, keeping attach and detach paired with the lifecycle.
            RelativeLayout c = (RelativeLayout)findViewById(R.id.container);
            if (container == null) {
                container = c;
            }
            layout.removeView(c);

            // The layout manager places the local video view and one remote view per peer inside
            // the container.
            layoutManager = new AndroidLayoutManager(container);
            layoutManager.setLocalVideoControl(app.getLocalVideoControl());

            // Callbacks placed on App so other code can end this call; each stops the timeout and
            // ringback before recording its reason, so neither fires after stop().
            app.receivedUserBusy = new EmptyAction() {
                @Override
                public void invoke() {

                    // Stop the response timeout timer
                    if (outgoingCallTimeoutTimer != null) {
                        outgoingCallTimeoutTimer.stop();
                    }
                    // Stop the outgoing call sound if it's playing
                    stopMPlayer();

                    app.failureReason = OutgoingCallFailureReason.USER_BUSY;
                    app.outgoingCallFailed = true;

                    stop();
                }
            };

            app.receivedReject = new EmptyAction() {
                @Override
                public void invoke() {

                    // Stop the response timeout timer
                    if (outgoingCallTimeoutTimer != null) {
                        outgoingCallTimeoutTimer.stop();
                    }
                    // Stop the outgoing call sound if it's playing
                    stopMPlayer();

                    app.failureReason = OutgoingCallFailureReason.REJECTED;
                    app.outgoingCallFailed = true;

                    stop();
                }
            };

            // A cancel during setup just ends the screen without recording a failure reason.
            app.receivedCancelDuringVideoInit = new EmptyAction() {
                @Override
                public void invoke() {

                    stop();
                }
            };

            //
            // Get info from intent
            //

            Bundle b = getIntent().getExtras();

            // If the intent has no extras this throws; the exception is caught below and
            // startConference is never reached.
            this.callID = b.getString("callID");
            this.instantiationReason = b.getString("reason");

            this.hangupSendsInviteCancel = false;

            // Only a local invite plays ringback, arms the timeout and makes hangup a cancel; any
            // other reason goes straight to joining.
            if (instantiationReason.equals(VideoActivityInstantiationReason.LOCAL_INVITE)) {
                this.hangupSendsInviteCancel = true;

                // Start the ringback tone
                createMPlayer();
                if (mPlayer != null && !mPlayer.isPlaying()) {
                    mPlayer.start();
                }

                // Fires outgoingCallTimedout after App.outgoingCallTimeoutMilliSeconds unless link
                // init, leave, busy or reject stops it first.
                outgoingCallTimeoutTimer = new TimeoutTimer(outgoingCallTimedoutEvent, this);
                // Start the timeout timer
                outgoingCallTimeoutTimer.start(App.outgoingCallTimeoutMilliSeconds);
            }
            startConference();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reached only through the timeout timer; records TIMEDOUT and tears the call down.
     */
    private void outgoingCallTimedout() {
        // Outgoing call timed out
        stopMPlayer();
        app.failureReason = OutgoingCallFailureReason.TIMEDOUT;
        app.outgoingCallFailed = true;
        stop();
    }

    /**
     * Both streams share the one local media stream, and only the video stream gets the handlers
     * that add and remove remote views per peer.
     */
    public void startConference() throws Exception {
        try {
            audioStream = new AudioStream(app.getLocalMedia().getLocalMediaStream());
            audioStream.setEncryptionMode(EncryptionMode.Aes128Strong);
           
            videoStream = new VideoStream(app.getLocalMedia().getLocalMediaStream());
            videoStream.addOnLinkInit(addRemoteVideoControlEvent);
            videoStream.addOnLinkDown(removeRemoteVideoControlEvent);
            videoStream.setEncryptionMode(EncryptionMode.Aes128Strong);
            

            conference = new Conference(
                App.icelinkServerAddress,
                new Stream[] { audioStream, videoStream });
            conference.setDtlsCertificate(certificate);

            conference.setRelayUsername("test");
            conference.setRelayPassword("RELAY_PASSWORD");

            conference.addOnLinkInit(logLinkInitEvent);
            conference.addOnLinkUp(logLinkUpEvent);
            conference.addOnLinkDown(logLinkDownEvent);

            // The conference channel is "/" plus the call ID, so a call ID of "42" joins "/42";
            // stopConference leaves the same name.
            ClientExtensions.joinConference(app.getWebsyncClient(), new JoinConferenceArgs("/" + callID, conference) {

            });
        } catch (Exception ex) {
            // Rethrows only when local media exists, sending the error to onCreate's catch;
            // without local media the activity just finishes.
            if (app.getLocalMedia() != null) {
                throw ex;
            }
            else {
                this.finish();
            }
        }
    }

    /**
     * Marks the call complete even when no conference was created; each handler removed here is
     * the instance that startConference added.
     */
    public void stopConference() throws Exception {
        app.videoCallComplete = true;

        // conference is set to null afterwards, so a second call skips the leave.
        if (conference != null) {
            ClientExtensions.leaveConference(app.getWebsyncClient(), new LeaveConferenceArgs("/" + callID));

            conference.removeOnLinkInit(logLinkInitEvent);
            conference.removeOnLinkUp(logLinkUpEvent);
            conference.removeOnLinkDown(logLinkDownEvent);

            conference = null;
        }
        if (videoStream != null) {
            videoStream.removeOnLinkInit(addRemoteVideoControlEvent);
            videoStream.removeOnLinkDown(removeRemoteVideoControlEvent);
            videoStream = null;
        }
        audioStream = null;
    }
              
    /**
     * Back is treated like the leave button without the invite-cancel handling, so no failure
     * reason is set.
     */
    @Override
    public void onBackPressed()
    {
        app.annouceLeaving = true;
        stop();
    }

    /**
     * Shared teardown for every exit path: leave the conference, release the player, clear the
     * video views, set the flags, then finish. An exception at any step skips the rest, including
     * finish(), and is only printed.
     */
    private void stop() {
        // Stop the stream
        try {

            stopConference();

            if (mPlayer != null) {
                mPlayer.reset();
                mPlayer.release();
                mPlayer = null;
            }

            if (layoutManager != null) {
                layoutManager.removeRemoteVideoControls();
                layoutManager.unsetLocalVideoControl();
                layoutManager = null;
            }
            // Clears the static container so the next activity instance takes its own from its
            // layout.
            container = null;

            // Tells App the screen is closing; RESULT_OK is returned on every path that reaches
            // here, failures included.
            app.leaving = true;

            setResult(Activity.RESULT_OK);

            finish();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The first sign the callee answered: stops the timeout and ringback and clears the failure
     * flag. The timer is created in onCreate whenever the reason is LOCAL_INVITE, so it exists
     * here.
     */
    private void logLinkInit(LinkInitArgs e) {
        if (instantiationReason.equals(VideoActivityInstantiationReason.LOCAL_INVITE)) {
            outgoingCallTimeoutTimer.stop();
            app.outgoingCallFailed = false;
            stopMPlayer();
        }
        Log.info("Link to peer initializing...");
    }
    private void logLinkUp(LinkUpArgs e) {
        if (instantiationReason.equals(VideoActivityInstantiationReason.LOCAL_INVITE)) {
            // Once the link is up, hanging up no longer records CANCELLED.
            this.hangupSendsInviteCancel = false;
        }
        Log.info("Link to peer is UP.");
    }
    private void logLinkDown(LinkDownArgs e) {
        // Only a drop the user did not start leads to stop(); after a leave or back press the flag
        // is already true and this is skipped.
        if (!app.annouceLeaving) {
            app.annouceLeaving = false;
            stop();
        }
        Log.info(String.format(Locale.getDefault(), "Link to peer is DOWN. %s", e.getException().getMessage()));
    }
    private void addRemoteVideoControl(StreamLinkInitArgs e) {
        try {
            View remoteVideoControl = (View)LinkExtensions.getRemoteVideoControl(e.getLink());
            // Keyed by peer ID so removeRemoteVideoControl can find the same view when that peer's
            // link goes down.
            layoutManager.addRemoteVideoControl(e.getPeerId(), remoteVideoControl);
        }
        catch (Exception ex) {
            Log.error("Could not add remote video control.", ex);
        }
    }
    private void removeRemoteVideoControl(StreamLinkDownArgs e) {
        try {
            // The layout manager is already null if stop() ran before this link went down.
            if (layoutManager != null) {
                layoutManager.removeRemoteVideoControl(e.getPeerId());
            }
        }
        catch (Exception ex) {
            Log.error("Could not remove remote video control.", ex);
        }
    }

    /**
     * Pauses the camera, then detaches the video container so it is not attached while the screen
     * is hidden.
     */
    protected void onPause() {

        pauseLocalVideo();

        if (container != null) {
            layout.removeView(container);
        }

        super.onPause();
    }

    protected void onResume() {
        super.onResume();

        if (container != null) {
            // onCreate removed the container, so the first onResume is what first attaches it.
            layout.addView(container);
        }

        resumeLocalVideo();
    }

    public void alert(String format, final Object... args) {
        // Formatting runs on the caller's thread; the dialog is built and shown on the UI thread,
        // and its OK button only dismisses it.
        final String text = String.format(format, args);
        final Activity activity = this;
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setMessage(text);
                alert.setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }
                    );
                alert.show();
            }
        });
    }

    public void useNextVideoDevice() {
        // Switches the shared local stream to the next camera; the change is on App's local media,
        // not on this activity.
        app.getLocalMedia().getLocalMediaStream().useNextVideoDevice();
    }

    public void pauseLocalVideo() {
        app.getLocalMedia().getLocalMediaStream().pauseVideo();
    }

    public void resumeLocalVideo() {
        app.getLocalMedia().getLocalMediaStream().resumeVideo();
    }

    public void pauseLocalAudio() {
        app.getLocalMedia().getLocalMediaStream().muteAudio();
    }

    public void resumeAudio() {
        app.getLocalMedia().getLocalMediaStream().unmuteAudio();
    }

    //-----------------
    // Handle outgoing call sound
    //-----------------
    private void createMPlayer() {
        // Creates the looping, low-volume ringback; stopMPlayer or stop() releases it.
        mPlayer = MediaPlayer.create(this, R.raw.ringback);
        mPlayer.setVolume(0.1505f, 0.1505f);
        mPlayer.setLooping(true);
    }

    private void stopMPlayer() {
        try {
            // Stop, reset, release, then null, so later calls here or in stop() skip the player.
            if (mPlayer != null) {
                mPlayer.stop();
                mPlayer.reset();
                mPlayer.release();
                mPlayer = null;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
