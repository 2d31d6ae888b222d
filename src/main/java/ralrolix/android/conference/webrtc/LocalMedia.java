/*
 * Obtains the local camera and microphone stream through IceLink's UserMedia, using a resolution
 * chosen by profileIndex. On success it stores the stream and passes the preview view to the App
 * singleton. The callback receives null on success or an error text on failure. start first probes
 * the microphone with checkForMic. stop releases the stream and also reports null.
 */
package ralrolix.android.conference.webrtc;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.view.View;

import fm.SingleAction;
import fm.icelink.webrtc.AndroidAudioCaptureProvider;
import fm.icelink.webrtc.GetMediaArgs;
import fm.icelink.webrtc.GetMediaFailureArgs;
import fm.icelink.webrtc.GetMediaSuccessArgs;
import fm.icelink.webrtc.LayoutScale;
import fm.icelink.webrtc.LocalMediaStream;
import fm.icelink.webrtc.UserMedia;

import java.util.Locale;

public class LocalMedia {

    private LocalMediaStream localMediaStream;
    private boolean audio = true;
    private boolean video = true;
    /**
     * The defaults are 320x240 at 15 fps. start overwrites width and height whenever profileIndex
     * is 0, 1 or 2.
     */
    private int videoWidth = 320;
    private int videoHeight = 240;
    private int videoFrameRate = 15;
    /**
     * Set this before start. Only 0, 1 and 2 map to resolutions. Any other value keeps the last
     * width and height, so a start with 2 followed by one with 5 still uses 640x480.
     */
    private int profileIndex = 0;

    public int getProfileIndex() {
        return profileIndex;
    }
    public void setProfileIndex(int value) {
        this.profileIndex = value;

    }
    public LocalMediaStream getLocalMediaStream() {
        return localMediaStream;
    }

    public LocalMedia() {
    }

    public void start(final SingleAction<String> callback) throws Exception  {
        checkForMic();
        // The anonymous subclass configures itself in an instance initializer. Resolution, scaling
        // and both callbacks are therefore set before getMedia receives the args.
        UserMedia.getMedia(new GetMediaArgs(audio, video) {
            {
                // Profile 1, for example, yields 352x288. That size is then passed to
                // setVideoWidth and setVideoHeight below.
                switch (profileIndex) {
                    case 0:
                        videoWidth = 320;
                        videoHeight = 240;
                        break;
                    case 1:
                        videoWidth = 352;
                        videoHeight = 288;
                        break;
                    case 2:
                        videoWidth = 640;
                        videoHeight = 480;
                        break;
                    default:
                        break;
                }

                // Set the video resolution.
                this.setVideoWidth(videoWidth);
                this.setVideoHeight(videoHeight);

                // Set the video frame rate
                this.setVideoFrameRate(videoFrameRate);

                // Choose how the video will scale in the local video control.
                this.setDefaultVideoPreviewScale(LayoutScale.Contain);

                // Choose how the video will scale in the remote / local video control.
                this.setDefaultVideoScale(LayoutScale.Contain);

                this.setOnFailure(new SingleAction<GetMediaFailureArgs>() {
                    @Override
                    public void invoke(GetMediaFailureArgs e) {
                        // The failure text embeds the message of the exception that UserMedia
                        // reports.
                        callback.invoke(String.format(Locale.getDefault(),"Could not get media. %s", e.getException().getMessage()));
                    }});

                this.setOnSuccess(new SingleAction<GetMediaSuccessArgs>() {
                    @Override
                    public void invoke(GetMediaSuccessArgs e) {
                        // If App.getInstance throws, the stream is already stored but the
                        // exception is only printed. The callback is not invoked, so the caller
                        // gets neither success nor an error text.
                        try {
                            localMediaStream = e.getLocalStream();
                            View lvc = (View) e.getLocalVideoControl();
                            App app = App.getInstance();
                            app.setLocalVideoControl(lvc);
                            // null means success, the same convention stop uses.
                            callback.invoke(null);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Stops and clears the stream only if one exists. The callback still receives null when
     * nothing was running, so repeated calls are harmless.
     */
    public void stop(SingleAction<String> callback) throws Exception {
        if (localMediaStream != null) {
            localMediaStream.stop();
            localMediaStream = null;
        }
        callback.invoke(null);
    }

    /**
     * Runs only when the capture provider's default source is not MIC. Any exception from the
     * probe is swallowed, so start always continues to getMedia.
     */
    public void checkForMic() {
        // Briefly open and record from the microphone when it is not the default audio source.
        if (AndroidAudioCaptureProvider.getDefaultAudioSource() != MediaRecorder.AudioSource.MIC) {
            AudioRecord ar = null;
            // The recorder is requested at 48 kHz, stereo, 16-bit PCM with the smallest buffer
            // Android allows for that format.
            int minSize = AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns a negative error code for an unsupported format, so in that
            // case no recorder is built.
            if (minSize > 0) {
                try {
                    ar = new AudioRecord(MediaRecorder.AudioSource.MIC, 48000, AudioFormat.CHANNEL_IN_STEREO,
                            AudioFormat.ENCODING_PCM_16BIT, minSize);
                    // The recorder is released in both branches, so the native resource is freed
                    // even when it failed to initialize.
                    if (ar.getState() == AudioRecord.STATE_INITIALIZED) {
                        ar.startRecording();
                        ar.stop();
                        ar.release();
                    } else {
                        ar.release();
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

}
