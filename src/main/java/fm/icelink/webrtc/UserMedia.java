package fm.icelink.webrtc;

import fm.Log;
import fm.SingleAction;

/**
 * Opens the microphone and the camera.
 */
public class UserMedia
{
	/**
	 * Calls onSuccess with the local stream and the preview's View, or, when the microphone or
	 * the camera can't be opened, closes what was opened and calls onFailure with the reason.
	 */
	public static void getMedia(GetMediaArgs args)
	{
		LocalMediaStream localStream = new LocalMediaStream(args.getDefaultVideoScale());
		Object localVideoControl = null;
		try
		{
			if (args.getAudio())
			{
				localStream.startAudio(new AndroidAudioCaptureProvider());
			}
			if (args.getVideo())
			{
				VideoRenderProvider preview = new AndroidVideoRenderProvider(DefaultProviders.getAndroidContext(), args.getDefaultVideoPreviewScale());
				localStream.startVideo(new AndroidVideoCaptureProvider(args.getVideoWidth(), args.getVideoHeight(), args.getVideoFrameRate()), preview);
				localVideoControl = preview.getControl();
			}
		}
		catch (Exception exception)
		{
			Log.error("Could not get media.", exception);
			localStream.stop();
			SingleAction<GetMediaFailureArgs> onFailure = args.getOnFailure();
			if (onFailure != null)
			{
				GetMediaFailureArgs failureArgs = new GetMediaFailureArgs();
				failureArgs.setException(exception);
				onFailure.invoke(failureArgs);
			}
			return;
		}
		SingleAction<GetMediaSuccessArgs> onSuccess = args.getOnSuccess();
		if (onSuccess != null)
		{
			GetMediaSuccessArgs successArgs = new GetMediaSuccessArgs();
			successArgs.setLocalStream(localStream);
			successArgs.setLocalVideoControl(localVideoControl);
			onSuccess.invoke(successArgs);
		}
	}
}
