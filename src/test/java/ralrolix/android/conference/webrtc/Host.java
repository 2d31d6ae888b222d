/*
 * Plays the device and the activity stack for an app run under Robolectric: a run is startServers
 * and setUpDevice, launch, repeated step (usually through await), then finishAll and stopServers.
 * Host keeps its own stack of activity controllers, the last being the top; start pushes, and step
 * and finishAll pop. Each step idles the main looper, starts what the top asked for, removes
 * finished activities and feeds a camera frame at most every 66 ms. screenChange turns the top
 * window, a showing dialog, toasts and notifications into text and returns only what changed since
 * its last call.
 */
package ralrolix.android.conference.webrtc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.socialnetworkinginc.yobsnmobilevidconfv1.view.DummyActivity;

import fm.icelink.Server;
import fm.icelink.ServerExample;
import fm.icelink.webrtc.LocalMediaStream;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import standin.ApiServer;

/**
 * The host's part that Robolectric leaves to its caller: starts the
 * servers the app names when their ports are free, starts what an activity asks for, resumes the one
 * below when the top one finishes, idles the main looper, feeds the camera and the microphone, and
 * tells what the screens show.
 */
class Host
{
	/**
	 * Each server field stays null when its port was taken at startServers, so stopServers stops
	 * only servers this Host started.
	 */
	HttpServer messagingServer;
	ApiServer apiServer;
	Server iceServer;
	/** The Y, V and U of the frames fed to the app's camera. */
	int[] cameraColour = { 81, 240, 90 };
	/**
	 * Controllers in start order; the last is the top and is the only one left resumed.
	 */
	private final ArrayList<ActivityController<? extends Activity>> _stack = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Wall-clock milliseconds when step may feed the next camera frame; it starts at 0, so the
	 * first step feeds one.
	 */
	private long _nextFrame;
	private int _toasts;
	private int _notifications;
	private String _screen = "";

	void startServers() throws Exception
	{
		if (tcpFree(8080))
		{
			messagingServer = standin.MessagingServer.start(8080);
		}
		if (tcpFree(80))
		{
			apiServer = new ApiServer(80);
		}
		try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 3478)))
		{
		}
		catch (Exception ex)
		{
			return;
		}
		iceServer = ServerExample.startServer();
	}

	/**
	 * True only when a server socket opens on the port; try-with-resources closes it at once, and
	 * any exception, such as the port being in use, gives false.
	 */
	private static boolean tcpFree(int port)
	{
		try (ServerSocket socket = new ServerSocket(port))
		{
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	void stopServers()
	{
		if (messagingServer != null)
		{
			messagingServer.stop(0);
		}
		if (apiServer != null)
		{
			apiServer.stop();
		}
		if (iceServer != null)
		{
			iceServer.stop();
		}
	}

	/**
	 * The device: a front and a back camera, a microphone that hears a tone, and media info for the
	 * raw sounds.
	 */
	void setUpDevice()
	{
		for (int i = 0; i < 2; i++)
		{
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = (i == 0) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
			ShadowCamera.addCameraInfo(i, info);
		}
		// Every media player data source reports a 2000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			private int _sample;

			public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking)
			{
				try
				{
					// Paces each read at 20 ms instead of returning as fast as it is polled; an
					// interrupt ends the read with 0 bytes.
					Thread.sleep(20);
				}
				catch (InterruptedException ex)
				{
					return 0;
				}
				// Each 4 bytes are one stereo frame holding the same 16-bit little-endian sample
				// in both channels; a tail under 4 bytes stays unwritten, yet the full size is
				// returned.
				for (int i = 0; i + 3 < size; i += 4, _sample++)
				{
					// This is a 440 Hz tone only if the recorder runs at 48000 Hz. Example: sample
					// 12 gives sin(0.691) times 8000, about 5099.4, which the cast truncates to
					// 5099, stored as bytes 0xEB then 0x13.
					short value = (short)(8000 * Math.sin(_sample * 2 * Math.PI * 440 / 48000));
					data[offset + i] = data[offset + i + 2] = (byte)value;
					data[offset + i + 1] = data[offset + i + 3] = (byte)(value >> 8);
				}
				return size;
			}
		});
	}

	Activity launch()
	{
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClass(RuntimeEnvironment.getApplication(), DummyActivity.class);
		start(intent);
		return top();
	}

	Activity top()
	{
		return _stack.isEmpty() ? null : _stack.get(_stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent)
	{
		// Lifecycle order: the old top is paused, the new activity is created, started, resumed
		// and made visible by setup, and only then is the old one stopped.
		ActivityController<? extends Activity> below = _stack.isEmpty() ? null : _stack.get(_stack.size() - 1);
		if (below != null)
		{
			below.pause();
		}
		try
		{
			Class<? extends Activity> type = (Class<? extends Activity>)Class.forName(intent.getComponent().getClassName());
			_stack.add(Robolectric.buildActivity(type, intent).setup());
		}
		catch (ClassNotFoundException ex)
		{
			throw new RuntimeException(ex);
		}
		if (below != null)
		{
			below.stop();
		}
	}

	/**
	 * One turn of the host: runs what is due on the main thread, starts what was asked for, takes
	 * finished activities off (resuming the one below), and gives the camera a frame.
	 */
	void step()
	{
		shadowOf(Looper.getMainLooper()).idle();
		if (top() != null)
		{
			// Drains the started intents; each start makes a new top, so the next read asks that
			// activity, and idling first lets its posted work run.
			for (Intent intent; (intent = shadowOf(top()).getNextStartedActivity()) != null; )
			{
				start(intent);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		// Scans from the top down. After remove, i equals the new size only when the removed
		// activity was the top, so only then is it paused, the one below restarted and resumed,
		// and it stopped; every finishing one is destroyed. Example: with A, B, C and both B and C
		// finishing, C goes and B resumes, then B, now top, goes and A resumes.
		for (int i = _stack.size() - 1; i >= 0; i--)
		{
			ActivityController<? extends Activity> controller = _stack.get(i);
			if (controller.get().isFinishing())
			{
				_stack.remove(i);
				if (i == _stack.size())
				{
					controller.pause();
					if (i > 0)
					{
						_stack.get(i - 1).restart().resume();
					}
					controller.stop();
				}
				controller.destroy();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Frames follow the wall clock at no more than one per 66 ms, about 15 a second, however
		// often step runs.
		if (System.currentTimeMillis() >= _nextFrame)
		{
			_nextFrame = System.currentTimeMillis() + 66;
			try
			{
				LocalMedia media = App.getInstance().getLocalMedia();
				if (media != null && media.getLocalMediaStream() != null)
				{
					feedCamera(media.getLocalMediaStream(), cameraColour);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Steps until the condition holds or the time is up; returns whether it held.
	 */
	boolean await(long milliseconds, Callable<Boolean> condition) throws Exception
	{
		// The condition is checked before the deadline, so at least one step runs and a condition
		// met on the last step still counts; an exception from the condition ends the wait.
		long end = System.currentTimeMillis() + milliseconds;
		while (true)
		{
			step();
			if (condition.call())
			{
				return true;
			}
			if (System.currentTimeMillis() > end)
			{
				return false;
			}
			Thread.sleep(20);
		}
	}

	void finishAll()
	{
		while (!_stack.isEmpty())
		{
			ActivityController<? extends Activity> controller = _stack.remove(_stack.size() - 1);
			// Each controller gets pause, stop and destroy in that order, including those that
			// start already paused and stopped.
			controller.pause().stop().destroy();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Object capture(LocalMediaStream stream, String name) throws Exception
	{
		// Reads the stream's private _videoCapture, then the named field on that object's own
		// runtime class; getDeclaredField sees no inherited fields, so a missing name throws
		// NoSuchFieldException. Null when there is no capture object.
		Field capture = LocalMediaStream.class.getDeclaredField("_videoCapture");
		capture.setAccessible(true);
		Object provider = capture.get(stream);
		if (provider == null)
		{
			return null;
		}
		Field field = provider.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(provider);
	}

	static Camera camera(LocalMediaStream stream) throws Exception
	{
		return (Camera)capture(stream, "_camera");
	}

	/**
	 * The width and height the stream's camera was opened with (ShadowCamera's parameters are one
	 * set for all cameras).
	 */
	static int[] frameSize(LocalMediaStream stream) throws Exception
	{
		return new int[] { (Integer)capture(stream, "_frameWidth"), (Integer)capture(stream, "_frameHeight") };
	}

	/**
	 * Gives the stream's camera one NV21 frame of one colour (Y, V, U), if it is previewing.
	 */
	static void feedCamera(LocalMediaStream stream, int[] colour) throws Exception
	{
		Camera camera = camera(stream);
		if (camera == null || !shadowOf(camera).isPreviewing())
		{
			return;
		}
		// NV21 layout: a full Y plane, then V and U bytes interleaved at half width and half
		// height, so the frame is 1.5 times the Y size. Example: 640x480 gives ySize 307200 and a
		// 460800-byte frame, whose byte 307200 takes colour[1] and byte 307201 colour[2].
		int[] size = frameSize(stream);
		int ySize = size[0] * size[1];
		byte[] frame = new byte[ySize * 3 / 2];
		for (int i = 0; i < frame.length; i++)
		{
			frame[i] = (byte)((i < ySize) ? colour[0] : colour[1 + (i - ySize) % 2]);
		}
		shadowOf(camera).invokePreviewCallback(frame);
	}

	/**
	 * What the screens show: the top activity's texts and list, a dialog that is up, and the toasts
	 * and notifications that came since the last call, or null when nothing changed.
	 */
	String screenChange()
	{
		StringBuilder text = new StringBuilder();
		if (top() != null)
		{
			text.append('[').append(top().getClass().getSimpleName()).append(']');
			describe(top().getWindow().getDecorView(), text);
		}
		// Only the latest dialog is checked, and of its buttons only visible positive and negative
		// ones are listed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing())
		{
			text.append("\n  dialog: ").append(shadowOf((AlertDialog)dialog).getMessage());
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE })
			{
				Button button = ((AlertDialog)dialog).getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE)
				{
					text.append(" [").append(button.getText()).append(']');
				}
			}
		}
		String screen = text.toString();
		// The screen part is added only when it differs from the last call's, and _screen is
		// updated either way, so an unchanged screen is reported once and then gives nothing.
		StringBuilder change = new StringBuilder(screen.equals(_screen) ? "" : screen);
		_screen = screen;
		// Only the latest toast's text is reported, even if several were shown since the last
		// call.
		if (ShadowToast.shownToastCount() != _toasts)
		{
			_toasts = ShadowToast.shownToastCount();
			change.append("\n  toast: ").append(ShadowToast.getTextOfLatestToast());
		}
		NotificationManager manager = (NotificationManager)RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		int count = shadowOf(manager).getAllNotifications().size();
		// Any change in the count, up or down, lists every notification now posted with its title
		// and text; a replacement that keeps the count is not reported.
		if (count != _notifications)
		{
			_notifications = count;
			for (Notification notification : shadowOf(manager).getAllNotifications())
			{
				change.append("\n  notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
						.append(": ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
		}
		return (change.length() == 0) ? null : change.toString();
	}

	private static void describe(View view, StringBuilder text)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		// Branch order matters: EditText and Button are TextViews, so they are tested before the
		// plain TextView case. A ListView lists its adapter items by toString instead of its
		// children, and a null adapter leaves only the label.
		if (view instanceof ListView)
		{
			ListAdapter adapter = ((ListView)view).getAdapter();
			text.append("\n  list:");
			for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			{
				text.append(' ').append(adapter.getItem(i));
			}
		}
		else if (view instanceof EditText)
		{
			text.append("\n  field: ").append(((EditText)view).getText());
		}
		else if (view instanceof Button)
		{
			text.append("\n  [").append(((Button)view).getText()).append(']');
		}
		else if (view instanceof ImageView)
		{
			// Every visible ImageView is reported as video; it counts as own video only when it is
			// the app's local video control, and a lookup that throws counts as other's.
			boolean local = false;
			try
			{
				local = view == App.getInstance().getLocalVideoControl();
			}
			catch (Exception ex)
			{
			}
			text.append(local ? "\n  own video: " : "\n  other's video: ").append((((ImageView)view).getDrawable() == null) ? "none yet" : "showing");
		}
		else if (view instanceof TextView && ((TextView)view).getText().length() > 0)
		{
			text.append("\n  ").append(((TextView)view).getText());
		}
		else if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
			{
				describe(((ViewGroup)view).getChildAt(i), text);
			}
		}
	}
}
