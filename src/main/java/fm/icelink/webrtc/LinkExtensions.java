/*
 * Keeps per-link WebRTC state as dynamic values on a Link, each under its own string key: the
 * remote media stream, local and remote audio and video render providers, data-channel capture and
 * render providers, and a data-channel SSRC map. The per-track provider keys are a fixed prefix
 * with the id appended, so each id gets a separate slot. The remote-stream get-or-create,
 * get-and-remove, set and unset steps lock on the link itself, so they do not interleave with one
 * another. The mute, render and send helpers look up the stored stream or provider and return
 * false, do nothing, or return -1 when none is stored.
 */
package fm.icelink.webrtc;

import fm.Global;
import fm.IntegerExtensions;
import fm.StringExtensions;
import fm.icelink.Link;

import java.util.HashMap;

/**
 * Holds only static members and keeps no state of its own; all state lives in each Link's dynamic
 * values.
 */
public abstract class LinkExtensions
{
    /**
     * Each key names one dynamic-value slot on a Link. The audio and video render keys are only
     * prefixes, and an id is appended to them before use.
     */
    private static String _remoteStreamKey = "fm.icelink.webrtc.remoteStream";
    private static String _localAudioRenderKey = "fm.icelink.webrtc.localAudioRender";
    private static String _localVideoRenderKey = "fm.icelink.webrtc.localVideoRender";
    private static String _remoteAudioRenderKey = "fm.icelink.webrtc.remoteAudioRender";
    private static String _remoteVideoRenderKey = "fm.icelink.webrtc.remoteVideoRender";
    private static String _remoteDataChannelCaptureKey = "fm.icelink.webrtc.remoteDataChannelCapture";
    private static String _remoteDataChannelRenderKey = "fm.icelink.webrtc.remoteDataChannelRender";
    private static String _dataChannelSsrcMapKey = "fm.icelink.webrtc.dataChannelSsrcMap";

    /**
     * Reads the map stored by setDataChannelSsrcMap. The raw HashMap class is the cast target, so
     * the String key and value types are not checked here.
     */
    static HashMap<String, String> getDataChannelSsrcMap(Link link)
    {
        return Global.tryCast(link.getDynamicValue(_dataChannelSsrcMapKey), HashMap.class);
    }

    /**
     * Holds the link lock across the read and the unset, so no other locked call can store a
     * stream between them. The stream that was stored is returned to the caller.
     */
    static MediaStream getDeleteRemoteStream(Link link)
    {
        synchronized (link)
        {
            MediaStream mediaStream = getRemoteStream(link);
            unsetRemoteStream(link);
            return mediaStream;
        }
    }

    /**
     * Get-or-create under the link lock, so concurrent callers on one link end up with the same
     * MediaStream. The nested lock taken in setRemoteStream is allowed because Java monitors are
     * reentrant.
     */
    static MediaStream getInsertRemoteStream(Link link)
    {
        synchronized (link)
        {
            MediaStream mediaStream = getRemoteStream(link);
            if (mediaStream == null)
            {
                mediaStream = new MediaStream();
                setRemoteStream(link, mediaStream);
            }
            return mediaStream;
        }
    }

    public static AudioRenderProvider getLocalAudioRenderProvider(Link link)
    {
        return getLocalAudioRenderProvider(link, 0);
    }

    /**
     * The key is the prefix concatenated with IntegerExtensions.toString(id), so providers with
     * different ids do not overwrite each other. The one-argument overload reads slot 0.
     */
    public static AudioRenderProvider getLocalAudioRenderProvider(Link link, int id)
    {
        return Global.tryCast(link.getDynamicValue(StringExtensions.concat(_localAudioRenderKey, IntegerExtensions.toString(id))), AudioRenderProvider.class);
    }

    public static VideoRenderProvider getLocalVideoRenderProvider(Link link)
    {
        return getLocalVideoRenderProvider(link, 0);
    }

    public static VideoRenderProvider getLocalVideoRenderProvider(Link link, int id)
    {
        return Global.tryCast(link.getDynamicValue(StringExtensions.concat(_localVideoRenderKey, IntegerExtensions.toString(id))), VideoRenderProvider.class);
    }

    /**
     * Uses the same key scheme as the local getters, but with the remote video and audio prefixes,
     * so local and remote providers with equal ids stay separate.
     */
    static RemoteAudioRenderProvider getRemoteAudioRenderProvider(Link link, int id)
    {
        return Global.tryCast(link.getDynamicValue(StringExtensions.concat(_remoteAudioRenderKey, IntegerExtensions.toString(id))), RemoteAudioRenderProvider.class);
    }

    static RemoteDataChannelCaptureProvider getRemoteDataChannelCaptureProvider(Link link)
    {
        return Global.tryCast(link.getDynamicValue(_remoteDataChannelCaptureKey), RemoteDataChannelCaptureProvider.class);
    }

    static RemoteDataChannelRenderProvider getRemoteDataChannelRenderProvider(Link link)
    {
        return Global.tryCast(link.getDynamicValue(_remoteDataChannelRenderKey), RemoteDataChannelRenderProvider.class);
    }

    /**
     * Reads without taking the link lock, unlike the get-or-create and get-and-remove paths.
     */
    public static MediaStream getRemoteStream(Link link)
    {
        return Global.tryCast(link.getDynamicValue(_remoteStreamKey), MediaStream.class);
    }

    public static Object getRemoteVideoControl(Link link)
    {
        return getRemoteVideoControl(link, 0);
    }

    /**
     * Looks up the provider stored by setLocalVideoRenderProvider for this id and returns its
     * control, or null when that slot holds nothing.
     */
    public static Object getRemoteVideoControl(Link link, int id)
    {
        VideoRenderProvider videoRenderProvider = getLocalVideoRenderProvider(link, id);
        if (videoRenderProvider == null)
            return null;
        else
            return videoRenderProvider.getControl();
    }

    static RemoteVideoRenderProvider getRemoteVideoRenderProvider(Link link, int id)
    {
        return Global.tryCast(link.getDynamicValue(StringExtensions.concat(_remoteVideoRenderKey, IntegerExtensions.toString(id))), RemoteVideoRenderProvider.class);
    }

    /**
     * Returns false when no remote stream is stored. Otherwise it passes through the stream's own
     * result. The other three mute and unmute helpers and both is-muted queries work the same way.
     */
    public static boolean muteRemoteAudio(Link link)
    {
        MediaStream mediaStream = getRemoteStream(link);
        if (mediaStream == null)
            return false;
        else
            return mediaStream.muteAudio();
    }

    public static boolean muteRemoteVideo(Link link)
    {
        MediaStream mediaStream = getRemoteStream(link);
        if (mediaStream == null)
            return false;
        else
            return mediaStream.muteVideo();
    }

    public static boolean remoteAudioIsMuted(Link link)
    {
        MediaStream mediaStream = getRemoteStream(link);
        if (mediaStream == null)
            return false;
        else
            return mediaStream.getAudioIsMuted();
    }

    public static boolean remoteVideoIsMuted(Link link)
    {
        MediaStream mediaStream = getRemoteStream(link);
        if (mediaStream == null)
            return false;
        else
            return mediaStream.getVideoIsMuted();
    }

    /**
     * When no remote stream is stored, the buffer is dropped without any error.
     */
    public static void renderRemoteAudio(Link link, AudioBuffer audioBuffer)
    {
        MediaStream mediaStream = getRemoteStream(link);
        if (mediaStream != null)
            mediaStream.renderAudio(audioBuffer);
    }

    public static void renderRemoteVideo(Link link, VideoBuffer videoBuffer)
    {
        MediaStream mediaStream = getRemoteStream(link);
        if (mediaStream != null)
            mediaStream.renderVideo(videoBuffer);
    }

    /**
     * Wraps the text and the channel's synchronization source in a DataChannelBuffer and returns
     * the provider's render result, or -1 when no render provider is stored. dataChannelInfo is
     * dereferenced only when a provider exists.
     */
    public static int sendData(Link link, DataChannelInfo dataChannelInfo, String data)
    {
        RemoteDataChannelRenderProvider dataChannelRender = getRemoteDataChannelRenderProvider(link);
        int result;
        if (dataChannelRender != null)
            result = dataChannelRender.render(new DataChannelBuffer(data, dataChannelInfo.getSynchronizationSource()));
        else result = -1;
        return result;
    }

    static void setDataChannelSsrcMap(Link link, HashMap<String, String> map)
    {
        link.setDynamicValue(_dataChannelSsrcMapKey, map);
    }

    static void setLocalAudioRenderProvider(Link link, AudioRenderProvider audioRender, int id)
    {
        link.setDynamicValue(StringExtensions.concat(_localAudioRenderKey, IntegerExtensions.toString(id)), audioRender);
    }

    static void setLocalVideoRenderProvider(Link link, VideoRenderProvider videoRender, int id)
    {
        link.setDynamicValue(StringExtensions.concat(_localVideoRenderKey, IntegerExtensions.toString(id)), videoRender);
    }

    static void setRemoteAudioRenderProvider(Link link, RemoteAudioRenderProvider audioRender, int id)
    {
        link.setDynamicValue(StringExtensions.concat(_remoteAudioRenderKey, IntegerExtensions.toString(id)), audioRender);
    }

    static void setRemoteDataChannelCaptureProvider(Link link, RemoteDataChannelCaptureProvider dataChannelCapture)
    {
        link.setDynamicValue(_remoteDataChannelCaptureKey, dataChannelCapture);
    }

    static void setRemoteDataChannelRenderProvider(Link link, RemoteDataChannelRenderProvider dataChannelRender)
    {
        link.setDynamicValue(_remoteDataChannelRenderKey, dataChannelRender);
    }

    /**
     * Takes the link lock so the write cannot land in the middle of getInsertRemoteStream or
     * getDeleteRemoteStream.
     */
    static void setRemoteStream(Link link, MediaStream mediaStream)
    {
        synchronized (link)
        {
            link.setDynamicValue(_remoteStreamKey, mediaStream);
        }
    }

    static void setRemoteVideoRenderProvider(Link link, RemoteVideoRenderProvider videoRender, int id)
    {
        link.setDynamicValue(StringExtensions.concat(_remoteVideoRenderKey, IntegerExtensions.toString(id)), videoRender);
    }

    /**
     * The state read and the change are two separate lookups, so the toggle is not atomic. With no
     * stream stored, remoteAudioIsMuted gives false, muteRemoteAudio runs, and it also returns
     * false.
     */
    public static boolean toggleRemoteAudioMute(Link link)
    {
        if (remoteAudioIsMuted(link))
            return unmuteRemoteAudio(link);
        else
            return muteRemoteAudio(link);
    }

    public static boolean toggleRemoteVideoMute(Link link)
    {
        if (remoteVideoIsMuted(link))
            return unmuteRemoteVideo(link);
        else
            return muteRemoteVideo(link);
    }

    public static boolean unmuteRemoteAudio(Link link)
    {
        MediaStream mediaStream = getRemoteStream(link);
        if (mediaStream == null)
            return false;
        else
            return mediaStream.unmuteAudio();
    }

    public static boolean unmuteRemoteVideo(Link link)
    {
        MediaStream mediaStream = getRemoteStream(link);
        if (mediaStream == null)
            return false;
        else
            return mediaStream.unmuteVideo();
    }

    /**
     * Returns whatever Link.unsetDynamicValue reports for the key. The other boolean unset helpers
     * do the same.
     */
    static boolean unsetDataChannelSsrcMap(Link link)
    {
        return link.unsetDynamicValue(_dataChannelSsrcMapKey);
    }

    static boolean unsetLocalAudioRenderProvider(Link link, int id)
    {
        return link.unsetDynamicValue(StringExtensions.concat(_localAudioRenderKey, IntegerExtensions.toString(id)));
    }

    static boolean unsetLocalVideoRenderProvider(Link link, int id)
    {
        return link.unsetDynamicValue(StringExtensions.concat(_localVideoRenderKey, IntegerExtensions.toString(id)));
    }

    static boolean unsetRemoteAudioRenderProvider(Link link, int id)
    {
        return link.unsetDynamicValue(StringExtensions.concat(_remoteAudioRenderKey, IntegerExtensions.toString(id)));
    }

    static boolean unsetRemoteDataChannelCaptureProvider(Link link)
    {
        return link.unsetDynamicValue(_remoteDataChannelCaptureKey);
    }

    static boolean unsetRemoteDataChannelRenderProvider(Link link)
    {
        return link.unsetDynamicValue(_remoteDataChannelRenderKey);
    }

    /**
     * Unlike the other unset helpers, this one discards the result of unsetDynamicValue and locks
     * on the link to match the other remote-stream accessors.
     */
    static void unsetRemoteStream(Link link)
    {
        synchronized (link)
        {
            link.unsetDynamicValue(_remoteStreamKey);
        }
    }

    static boolean unsetRemoteVideoRenderProvider(Link link, int id)
    {
        return link.unsetDynamicValue(StringExtensions.concat(_remoteVideoRenderKey, IntegerExtensions.toString(id)));
    }
}
