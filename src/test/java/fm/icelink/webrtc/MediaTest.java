/*
 * Drives UserMedia.getMedia, LocalMediaStream and Conference under Robolectric's camera,
 * audio-record and audio-track shadows. setUp registers the VP8 and opus codec factories, sets the
 * Android context, adds a front camera at index 0 and hooks _listener into every AudioTrack write;
 * tearDown unhooks it and clears the fake microphone. The helpers reach the private camera through
 * reflection, feed it a frame and sample the shown bitmap. This lets the tests check preview,
 * device switching, camera release and failure without a camera. The last test links two Side
 * conferences through LoopbackSignalProvider and watches video pixels and loud audio writes.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;
import android.widget.ImageView;

import aopus.OpusCodec;
import avp8.Vp8Codec;
import fm.EmptyFunction;
import fm.SingleAction;
import fm.icelink.Conference;
import fm.icelink.LinkUpArgs;
import fm.icelink.ReceiveCandidateArgs;
import fm.icelink.ReceiveOfferAnswerArgs;
import fm.icelink.SendCandidateArgs;
import fm.icelink.SendOfferAnswerArgs;
import fm.icelink.SignalProvider;
import fm.icelink.StartArgs;
import fm.icelink.StopArgs;
import fm.icelink.Stream;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class MediaTest
{
	/**
	 * Counts AudioTrack writes, in any track, that held at least one loud sample. The tests reset
	 * it to open a listening window.
	 */
	private final AtomicInteger _loudWrites = new AtomicInteger();
	private final ShadowAudioTrack.OnAudioDataWrittenListener _listener = new ShadowAudioTrack.OnAudioDataWrittenListener()
	{
		public void onAudioDataWritten(AudioTrack audioTrack, byte[] data, AudioFormat format)
		{
			// Reads 16-bit little-endian samples and ignores a trailing odd byte. Bytes 0xE9, 0x03
			// give 1001 and count; bytes 0x18, 0xFC give −1000 and do not.
			for (int i = 0; i + 1 < data.length; i += 2)
			{
				if (Math.abs((short)((data[i] & 0xff) | (data[i + 1] << 8))) > 1000)
				{
					_loudWrites.incrementAndGet();
					// One loud sample is enough, so each write counts at most once.
					return;
				}
			}
		}
	};

	/**
	 * Hands what one side signals to the other, in order, on a thread of its own.
	 */
	static class LoopbackSignalProvider extends SignalProvider
	{
		private final String _localId;
		/**
		 * A single thread delivers messages in the order they were sent, off the caller's thread.
		 */
		private final ExecutorService _executor = Executors.newSingleThreadExecutor();
		/**
		 * Must point at the other side's provider before the first offer or candidate is sent.
		 */
		LoopbackSignalProvider _remote;

		LoopbackSignalProvider(String localId)
		{
			super("/test");
			_localId = localId;
		}

		/**
		 * The receiving side sees this side's id as the sender.
		 */
		public void sendOfferAnswer(final SendOfferAnswerArgs args) { _executor.execute(new Runnable() { public void run() { _remote.raiseOfferAnswer(new ReceiveOfferAnswerArgs(_localId, args.getOfferAnswer())); } }); }

		public void sendCandidate(final SendCandidateArgs args) { _executor.execute(new Runnable() { public void run() { _remote.raiseCandidate(new ReceiveCandidateArgs(_localId, args.getCandidate())); } }); }

		public void start(StartArgs args) { }

		/**
		 * shutdownNow drops any messages not yet delivered.
		 */
		public void stop(StopArgs args) { _executor.shutdownNow(); }
	}

	/**
	 * A conference with an audio and a video stream over its own local media, as VideoActivity
	 * builds it.
	 */
	class Side
	{
		final LocalMediaStream localStream;
		final Conference conference;
		final LoopbackSignalProvider provider;
		/**
		 * Counted down by this conference's first link-up.
		 */
		final CountDownLatch up = new CountDownLatch(1);

		Side(String id, boolean audio) throws Exception
		{
			// The audio flag goes straight to GetMediaArgs; side b is built without audio.
			localStream = getMedia(audio, null);
			conference = new Conference(null, new Stream[] { new AudioStream(localStream), new VideoStream(localStream) });
			provider = new LoopbackSignalProvider(id);
			conference.setSignalProvider(provider);
			conference.addOnLinkUp(new SingleAction<LinkUpArgs>() { public void invoke(LinkUpArgs e) { up.countDown(); } });
		}

		void stop() throws Exception
		{
			conference.unlinkAll();
			provider.stop(new StopArgs());
			localStream.stop();
		}
	}

	@Before
	public void setUp() throws Exception
	{
		VideoStream.registerCodec("VP8", new EmptyFunction<VideoCodec>() { public VideoCodec invoke() { return new Vp8Codec(); } }, true);
		AudioStream.registerCodec("opus", 48000, 2, new EmptyFunction<AudioCodec>() { public AudioCodec invoke() { return new OpusCodec(); } }, true);
		DefaultProviders.setAndroidContext(RuntimeEnvironment.getApplication());
		// A front-facing camera at index 0 gives getMedia a device to open;
		// getMediaFailsWithoutCamera removes it again.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, info);
		ShadowAudioTrack.addAudioDataListener(_listener);
	}

	@After
	public void tearDown()
	{
		ShadowAudioTrack.removeAudioDataListener(_listener);
		// Clears the fake microphone that the linked-conference test installs.
		ShadowAudioRecord.clearSource();
	}

	/**
	 * Returns the stream from the success callback, or throws the exception from the failure
	 * callback. result[0] is read as soon as getMedia returns, so this depends on one of the
	 * callbacks having run by then; if neither has, null is returned. When control is given,
	 * control[0] receives the local video control.
	 */
	private static LocalMediaStream getMedia(boolean audio, final Object[] control) throws Exception
	{
		final Object[] result = new Object[1];
		GetMediaArgs args = new GetMediaArgs(audio, true);
		args.setOnSuccess(new SingleAction<GetMediaSuccessArgs>() { public void invoke(GetMediaSuccessArgs e) { result[0] = e.getLocalStream(); if (control != null) control[0] = e.getLocalVideoControl(); } });
		args.setOnFailure(new SingleAction<GetMediaFailureArgs>() { public void invoke(GetMediaFailureArgs e) { result[0] = e.getException(); } });
		UserMedia.getMedia(args);
		if (result[0] instanceof Exception)
		{
			throw (Exception)result[0];
		}
		return (LocalMediaStream)result[0];
	}

	private static Camera getCamera(LocalMediaStream localStream) throws Exception
	{
		// Reads private fields by name: first LocalMediaStream._videoCapture, then the _camera
		// field of that AndroidVideoCaptureProvider. Renaming either field, or a capture object of
		// another type, makes this throw.
		Field capture = LocalMediaStream.class.getDeclaredField("_videoCapture");
		capture.setAccessible(true);
		Field camera = AndroidVideoCaptureProvider.class.getDeclaredField("_camera");
		camera.setAccessible(true);
		return (Camera)camera.get(capture.get(localStream));
	}

	/**
	 * A red NV21 frame of the camera's preview size.
	 */
	private static void feedRedFrame(Camera camera)
	{
		Camera.Size size = camera.getParameters().getPreviewSize();
		// NV21 holds a full-size luma plane followed by interleaved chroma for a quarter of the
		// pixels, two bytes each. A 4 × 2 preview gives ySize 8 and 12 bytes in all.
		int ySize = size.width * size.height;
		byte[] frame = new byte[ySize * 3 / 2];
		for (int i = 0; i < frame.length; i++)
		{
			// Luma bytes all get one value; chroma bytes alternate between two values by even and
			// odd offset.
			frame[i] = (byte)((i < ySize) ? 81 : ((i - ySize) % 2 == 0 ? 240 : 90));
		}
		shadowOf(camera).invokePreviewCallback(frame);
	}

	private static boolean showsRed(Object control)
	{
		// Runs what has been posted to the main looper, so the control has drawn the latest frame.
		shadowOf(Looper.getMainLooper()).idle();
		BitmapDrawable drawable = (BitmapDrawable)((ImageView)control).getDrawable();
		// No drawable means nothing has been shown yet.
		if (drawable == null)
		{
			return false;
		}
		Bitmap bitmap = drawable.getBitmap();
		int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		// Samples the centre pixel and requires a red channel above 180 and a green channel below
		// 80.
		return ((pixel >> 16) & 0xff) > 180 && ((pixel >> 8) & 0xff) < 80;
	}

	@Test
	public void getMediaShowsThePreviewAndStopReleasesTheCamera() throws Exception
	{
		Object[] control = new Object[1];
		LocalMediaStream localStream = getMedia(false, control);
		Camera camera = getCamera(localStream);
		assertTrue(control[0] instanceof ImageView);
		feedRedFrame(camera);
		assertTrue(showsRed(control[0]));

		// Switching device must release the old camera and open a new one, which is then found
		// again by reflection.
		localStream.useNextVideoDevice();
		assertTrue(shadowOf(camera).isReleased());
		Camera next = getCamera(localStream);
		assertTrue(shadowOf(next).isPreviewing());
		localStream.stop();
		assertTrue(shadowOf(next).isReleased());
	}

	@Test
	public void getMediaFailsWithoutCamera() throws Exception
	{
		ShadowCamera.clearCameraInfo();
		try
		{
			getMedia(false, null);
			// AssertionError is an Error, not an Exception, so the catch below does not swallow
			// it.
			assertTrue("no failure", false);
		}
		catch (Exception exception)
		{
			assertEquals("No camera found.", exception.getMessage());
		}
	}

	@Test
	public void linkedConferencesCarryVideoAndAudioUntilMuted() throws Exception
	{
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			private int _sample;

			// Each read sleeps 20 ms, then fills 4-byte frames, writing one 16-bit little-endian
			// sample to both channels. The samples form a 440 Hz sine of amplitude 8000 at 48000
			// samples per second, well above the listener's 1000 threshold. An interrupt returns 0
			// bytes, and any bytes after the last whole frame are left as they were.
			public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking)
			{
				try { Thread.sleep(20); } catch (InterruptedException e) { return 0; }
				for (int i = 0; i + 3 < size; i += 4, _sample++)
				{
					short value = (short)(8000 * Math.sin(_sample * 2 * Math.PI * 440 / 48000));
					data[offset + i] = data[offset + i + 2] = (byte)value;
					data[offset + i + 1] = data[offset + i + 3] = (byte)(value >> 8);
				}
				return size;
			}
		});
		// Only side a captures audio, so any loud write carries a's tone.
		Side a = new Side("a", true);
		Side b = new Side("b", false);
		// The providers point at each other before link() starts signalling.
		a.provider._remote = b.provider;
		b.provider._remote = a.provider;
		try
		{
			a.conference.link("b");
			// Each conference must report link-up within 20 s.
			assertTrue("link up", a.up.await(20, TimeUnit.SECONDS) && b.up.await(20, TimeUnit.SECONDS));
			Object remoteVideo = LinkExtensions.getRemoteVideoControl(b.conference.getLinks()[0]);
			assertNotNull(remoteVideo);

			Camera camera = getCamera(a.localStream);
			boolean shown = false;
			// A red frame is fed again every 100 ms, for up to 100 tries, until the remote control
			// shows red.
			for (int i = 0; i < 100 && !shown; i++)
			{
				feedRedFrame(camera);
				Thread.sleep(100);
				shown = showsRed(remoteVideo);
			}
			assertTrue("remote video shows the frame", shown);

			// Waits up to 10 s for a loud write of the tone played at b.
			for (int i = 0; i < 100 && _loudWrites.get() == 0; i++)
			{
				Thread.sleep(100);
			}
			assertTrue("remote audio is heard", _loudWrites.get() > 0);

			a.localStream.muteAudio();
			// The first 500 ms lets audio already under way drain. The counter then restarts, and
			// 1 s must pass with no loud write.
			Thread.sleep(500);
			_loudWrites.set(0);
			Thread.sleep(1000);
			assertEquals(0, _loudWrites.get());
		}
		finally
		{
			// Both sides are stopped even when an assertion fails.
			a.stop();
			b.stop();
		}
	}
}
