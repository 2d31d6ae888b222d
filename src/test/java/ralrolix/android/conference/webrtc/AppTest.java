/*
 * Runs the app from its launcher under Robolectric, against servers that Host starts once for the
 * whole class. The other party is played by Peer, a messaging client that signals calls on
 * per-user channels and joins call conferences with its own media. Before each test, the App
 * singleton is reset through reflection, Host prepares a device whose camera shows RED, and
 * _listener is hooked into every AudioTrack write. tearDown closes activities, peers and any local
 * media, then clears the statics again. Tests act by clicking views, then poll with host.await
 * until screens, alerts, received CallMessages, pixels or the loud-write count reach the expected
 * state.
 */
package ralrolix.android.conference.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;

import com.socialnetworkinginc.yobsnmobilevidconfv1.R;
import com.socialnetworkinginc.yobsnmobilevidconfv1.view.DummyActivity;
import com.socialnetworkinginc.yobsnmobilevidconfv1.view.FeedbackActivity;

import fm.Guid;
import fm.Serializer;
import fm.SingleAction;
import fm.icelink.Conference;
import fm.icelink.EncryptionMode;
import fm.icelink.LinkDownArgs;
import fm.icelink.LinkUpArgs;
import fm.icelink.Stream;
import fm.icelink.webrtc.AudioStream;
import fm.icelink.webrtc.DefaultProviders;
import fm.icelink.webrtc.GetMediaArgs;
import fm.icelink.webrtc.GetMediaSuccessArgs;
import fm.icelink.webrtc.LinkExtensions;
import fm.icelink.webrtc.LocalMediaStream;
import fm.icelink.webrtc.UserMedia;
import fm.icelink.webrtc.VideoStream;
import fm.icelink.websync.ClientExtensions;
import fm.icelink.websync.JoinConferenceArgs;
import fm.icelink.websync.LeaveConferenceArgs;
import fm.websync.BindArgs;
import fm.websync.Client;
import fm.websync.ConnectArgs;
import fm.websync.PublishArgs;
import fm.websync.Record;
import fm.websync.SubscribeArgs;
import fm.websync.SubscribeReceiveArgs;
import fm.websync.SubscribeSuccessArgs;
import fm.websync.SubscribedClient;
import fm.websync.subscribers.ClientSubscribeArgs;
import fm.websync.subscribers.SubscribeArgsExtensions;
import fm.websync.subscribers.SubscribeSuccessArgsExtensions;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's features from its launcher, with the other party played by a
 * messaging client of the project's own with a conference of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest
{
	/**
	 * These are the colours handed to Host's camera feed. shows() compares them by identity, so
	 * only these two arrays are recognised and any other array is judged as blue.
	 */
	private static final int[] RED = { 81, 240, 90 };
	private static final int[] BLUE = { 41, 110, 240 };
	/**
	 * Shared by every test; its servers live from startServers to stopServers.
	 */
	private static Host host;
	/**
	 * Each Peer adds itself here on construction so that tearDown can stop it.
	 */
	private final ArrayList<Peer> _peers = new ArrayList<Peer>();
	/**
	 * Counts AudioTrack writes holding a sample above 1000 in magnitude, at most once per write.
	 * The app and the peers play in the same process, so either side's sound counts.
	 */
	private final AtomicInteger _loudWrites = new AtomicInteger();
	private final ShadowAudioTrack.OnAudioDataWrittenListener _listener = new ShadowAudioTrack.OnAudioDataWrittenListener()
	{
		public void onAudioDataWritten(AudioTrack audioTrack, byte[] data, AudioFormat format)
		{
			// Samples are 16-bit little-endian, so bytes 0xE9, 0x03 read as 1001 and count.
			for (int i = 0; i + 1 < data.length; i += 2)
			{
				if (Math.abs((short)((data[i] & 0xff) | (data[i + 1] << 8))) > 1000)
				{
					_loudWrites.incrementAndGet();
					return;
				}
			}
		}
	};

	/**
	 * The other party: binds its name and id and subscribes as MainActivity does, and joins a call's
	 * conference with streams over media of its own.
	 */
	class Peer
	{
		final String name;
		/**
		 * A fresh id for each peer; it names the peer's own channel, "/" + id.
		 */
		final String id = Guid.newGuid().toString();
		final Client client = new Client(App.websyncServerUrl);
		/**
		 * Holds every message published to the peer's own channel, in arrival order; next() takes
		 * them one at a time.
		 */
		final LinkedBlockingQueue<CallMessage> received = new LinkedBlockingQueue<CallMessage>();
		/**
		 * Maps the user name to the user id of each client seen on /global. It is guarded by its
		 * own lock in add and send.
		 */
		final HashMap<String, String> others = new HashMap<String, String>();
		final CountDownLatch up = new CountDownLatch(1);
		/**
		 * Counted down by the first link-down, as happens when the app leaves the call.
		 */
		final CountDownLatch down = new CountDownLatch(1);
		LocalMediaStream media;
		Conference conference;

		Peer(String name) throws Exception
		{
			this.name = name;
			_peers.add(this);
			// Values are serialized as JSON strings, and add() deserializes them the same way.
			client.connect(new ConnectArgs());
			client.bind(new BindArgs("userName", Serializer.serializeString(name)));
			client.bind(new BindArgs("userID", Serializer.serializeString(id)));
			SubscribeArgs own = new SubscribeArgs("/" + id);
			own.setOnReceive(new SingleAction<SubscribeReceiveArgs>() { public void invoke(SubscribeReceiveArgs e) { received.add(new CallMessage(e.getDataJson())); } });
			client.subscribe(own);
			// Clients already on /global come with the success arguments, and later ones arrive
			// through the client-subscribe callback, so others collects both.
			SubscribeArgs global = new SubscribeArgs("/global");
			global.setOnSuccess(new SingleAction<SubscribeSuccessArgs>()
			{
				public void invoke(SubscribeSuccessArgs e)
				{
					for (SubscribedClient other : SubscribeSuccessArgsExtensions.getSubscribedClients(e).get("/global"))
					{
						add(other);
					}
				}
			});
			SubscribeArgsExtensions.setOnClientSubscribe(global, new SingleAction<ClientSubscribeArgs>() { public void invoke(ClientSubscribeArgs e) { add(e.getSubscribedClient()); } });
			client.subscribe(global);
		}

		private void add(SubscribedClient other)
		{
			// A client bound without userName or userID makes records.get return null, and this
			// line then throws. A repeated name keeps the last id.
			HashMap<String, Record> records = other.getBoundRecords();
			synchronized (others)
			{
				others.put(Serializer.deserializeString(records.get("userName").getValueJson()), Serializer.deserializeString(records.get("userID").getValueJson()));
			}
		}

		void send(String type, String callID, String to) throws Exception
		{
			// The recipient is looked up by name in others, so tests first wait until the name is
			// there; an unknown name yields a null id.
			String toId;
			synchronized (others)
			{
				toId = others.get(to);
			}
			// The message carries this peer's id and name as the sender.
			client.publish(new PublishArgs("/" + toId, new CallMessage(type, callID, id, name).getJsonRepresentation()));
		}

		CallMessage next(String type) throws Exception
		{
			final CallMessage[] message = new CallMessage[1];
			// Polls for up to 20 s, and the lambda stores whatever it polled. The first message
			// received is the one checked, so a message of another type fails the test rather than
			// being skipped.
			assertTrue(name + " receives " + type, host.await(20000, () -> (message[0] = received.poll()) != null));
			assertEquals(type, message[0].getMessageType());
			return message[0];
		}

		void join(String callID) throws Exception
		{
			// VideoActivity's static block registers the codecs.
			Class.forName(VideoActivity.class.getName());
			// Asks for audio and video. media is checked right after getMedia returns, so the
			// success callback must already have run.
			GetMediaArgs args = new GetMediaArgs(true, true);
			args.setOnSuccess(new SingleAction<GetMediaSuccessArgs>() { public void invoke(GetMediaSuccessArgs e) { media = e.getLocalStream(); } });
			UserMedia.getMedia(args);
			assertNotNull(media);
			AudioStream audio = new AudioStream(media);
			audio.setEncryptionMode(EncryptionMode.Aes128Strong);
			VideoStream video = new VideoStream(media);
			video.setEncryptionMode(EncryptionMode.Aes128Strong);
			// Builds the conference on the app's ICE server address, with relay credentials for
			// the STUN/TURN server.
			conference = new Conference(App.icelinkServerAddress, new Stream[] { audio, video });
			conference.setRelayUsername("test");
			conference.setRelayPassword("RELAY_PASSWORD");
			conference.addOnLinkUp(new SingleAction<LinkUpArgs>() { public void invoke(LinkUpArgs e) { up.countDown(); } });
			conference.addOnLinkDown(new SingleAction<LinkDownArgs>() { public void invoke(LinkDownArgs e) { down.countDown(); } });
			// Joins on channel "/" + callID, using the call id carried by the INVITE.
			ClientExtensions.joinConference(client, new JoinConferenceArgs("/" + callID, conference));
		}

		void leave(String callID) throws Exception
		{
			// Leaves the same channel that join used.
			ClientExtensions.leaveConference(client, new LeaveConferenceArgs("/" + callID));
		}

		void stop() throws Exception
		{
			// media is null for a peer that never joined.
			if (media != null)
			{
				media.stop();
			}
			client.disconnect();
		}
	}

	@BeforeClass
	public static void startServers() throws Exception
	{
		host = new Host();
		host.startServers();
	}

	@AfterClass
	public static void stopServers()
	{
		host.stopServers();
	}

	@Before
	public void setUp() throws Exception
	{
		// Clears App's private static field app so no state carries over from an earlier test.
		setStatic(App.class, "app", null);
		host.setUpDevice();
		// The app's camera shows RED; a peer's colour is chosen at each Host.feedCamera call.
		host.cameraColour = RED;
		DefaultProviders.setAndroidContext(RuntimeEnvironment.getApplication());
		ShadowAudioTrack.addAudioDataListener(_listener);
	}

	@After
	public void tearDown() throws Exception
	{
		// Order: stop listening, close the app's screens, disconnect the peers, then stop any
		// local media the app still holds, using an error callback that ignores failures.
		ShadowAudioTrack.removeAudioDataListener(_listener);
		host.finishAll();
		for (Peer peer : _peers)
		{
			peer.stop();
		}
		App app = App.getInstance();
		if (app.getLocalMedia() != null)
		{
			app.getLocalMedia().stop(new SingleAction<String>() { public void invoke(String error) { } });
		}
		// The statics are cleared again so the next test starts without them.
		setStatic(App.class, "app", null);
		setStatic(VideoActivity.class, "container", null);
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private static Object get(Object target, String name) throws Exception
	{
		// getDeclaredField looks only at the runtime class itself, so the field must be declared
		// there and not inherited.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	private static boolean playing(Activity activity) throws Exception
	{
		// Reads the activity's private mPlayer; ringing means a non-null player that is playing.
		MediaPlayer player = (MediaPlayer)get(activity, "mPlayer");
		return player != null && player.isPlaying();
	}

	private MainActivity signIn(String name) throws Exception
	{
		// The launcher must open DummyActivity, the sign-in screen with the name field.
		Activity signIn = host.launch();
		assertTrue(signIn instanceof DummyActivity);
		((EditText)signIn.findViewById(R.id.userNameField)).setText(name);
		signIn.findViewById(R.id.signInButton).performClick();
		assertTrue(host.await(5000, () -> host.top() instanceof MainActivity));
		return (MainActivity)host.top();
	}

	private static String users(MainActivity main)
	{
		ListView list = (ListView)main.findViewById(R.id.userListView);
		StringBuilder names = new StringBuilder();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
		{
			// Joins the items with commas in list order, for example "bob,carol". The result is
			// empty when there is no adapter or no item.
			names.append((i == 0) ? "" : ",").append(list.getAdapter().getItem(i));
		}
		return names.toString();
	}

	private static String alertMessage()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns the message only while the latest dialog is a showing AlertDialog, so a
		// dismissed dialog reads as null.
		return (dialog instanceof AlertDialog && dialog.isShowing()) ? String.valueOf(shadowOf((AlertDialog)dialog).getMessage()) : null;
	}

	/**
	 * Taps the peer, once it is the one user listed, which places a call; returns the call screen.
	 */
	private VideoActivity call(MainActivity main, Peer peer) throws Exception
	{
		// Waits until the peer is the only user listed, so item 0 is the peer.
		assertTrue(host.await(10000, () -> users(main).equals(peer.name)));
		ListView list = (ListView)main.findViewById(R.id.userListView);
		list.performItemClick(null, 0, 0);
		assertTrue(host.await(5000, () -> host.top() instanceof VideoActivity));
		return (VideoActivity)host.top();
	}

	private static View remoteView(VideoActivity video) throws Exception
	{
		// Searches the first child of the container for a view that is not the app's local video
		// control. Returns null until the remote control has been added.
		ViewGroup layout = (ViewGroup)((ViewGroup)video.findViewById(R.id.container)).getChildAt(0);
		for (int i = 0; i < layout.getChildCount(); i++)
		{
			if (layout.getChildAt(i) != App.getInstance().getLocalVideoControl())
			{
				return layout.getChildAt(i);
			}
		}
		return null;
	}

	private static boolean shows(Object view, int[] colour)
	{
		BitmapDrawable drawable = (BitmapDrawable)((ImageView)view).getDrawable();
		if (drawable == null)
		{
			return false;
		}
		Bitmap bitmap = drawable.getBitmap();
		int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		int red = (pixel >> 16) & 0xff, blue = pixel & 0xff;
		// Samples the centre pixel: RED needs a red channel above 180 and blue below 80, and BLUE
		// needs the reverse.
		return (colour == RED) ? red > 180 && blue < 80 : blue > 180 && red < 80;
	}

	/**
	 * Whether anything loud is heard within a second, after half a second for what was under way.
	 */
	private boolean heard() throws Exception
	{
		// The conditions never hold, so each await runs its full timeout: 500 ms for audio already
		// under way, then a 1000 ms window counted from zero.
		host.await(500, () -> false);
		_loudWrites.set(0);
		host.await(1000, () -> false);
		return _loudWrites.get() > 0;
	}

	@Test
	public void signInGreetsListsUsersKeepsDevidAndInflatesMenu() throws Exception
	{
		Activity signIn = host.launch();
		// Signing in with an empty name shows a toast and keeps the sign-in screen on top.
		signIn.findViewById(R.id.signInButton).performClick();
		host.step();
		assertEquals("Please enter a user name.", ShadowToast.getTextOfLatestToast());
		assertSame(signIn, host.top());

		// bob is on /global before alice signs in and carol joins after; the list shows them in
		// that order.
		Peer bob = new Peer("bob");
		MainActivity main = signIn("alice");
		assertEquals("Hello, alice!", ((TextView)main.findViewById(R.id.userNameLabel)).getText().toString());
		assertTrue(host.await(10000, () -> users(main).equals("bob")));
		Peer carol = new Peer("carol");
		assertTrue(host.await(10000, () -> users(main).equals("bob,carol")));
		// Both peers must also have seen alice's bound records.
		assertTrue(host.await(10000, () -> bob.others.containsKey("alice") && carol.others.containsKey("alice")));
		bob.stop();
		assertTrue(host.await(10000, () -> users(main).equals("carol")));
		// Stopping the messaging server must empty the list. A new server on port 8080 must bring
		// carol back within 20 s once the app reconnects.
		host.messagingServer.stop(0);
		assertTrue("cleared on stream failure", host.await(10000, () -> users(main).isEmpty()));
		host.messagingServer = standin.MessagingServer.start(8080);
		assertTrue("listed again on reconnect", host.await(20000, () -> users(main).equals("carol")));

		// devid must turn positive without any further action.
		assertTrue(host.await(10000, () -> App.getInstance().devid > 0));

		// onCreateOptionsMenu must accept a PopupMenu's menu and return true.
		PopupMenu menu = new PopupMenu(main, main.findViewById(R.id.qualityButton));
		assertTrue(main.onCreateOptionsMenu(menu.getMenu()));
	}

	@Test
	public void placedCallIsAcceptedCarriesMediaObeysButtonsAndBackLeavesToFeedback() throws Exception
	{
		Peer bob = new Peer("bob");
		MainActivity main = signIn("alice");
		Button quality = (Button)main.findViewById(R.id.qualityButton);
		// Each click moves the profile index on by one, modulo 3, starting from 0. Index 1 shows
		// med, 2 shows high and 0 shows low, so five clicks give med, high, low, med, high.
		int[] backgrounds = { R.drawable.med, R.drawable.high, R.drawable.low, R.drawable.med, R.drawable.high };
		for (int i = 0; i < backgrounds.length; i++)
		{
			quality.performClick();
			assertEquals(backgrounds[i], shadowOf(quality.getBackground()).getCreatedFromResId());
			assertEquals((i + 1) % 3, App.getInstance().getProfileIndex());
		}

		VideoActivity video = call(main, bob);
		// The INVITE names alice, and the call screen rings until bob joins.
		CallMessage invite = bob.next("INVITE");
		assertEquals("alice", invite.getUserName());
		assertTrue(playing(video));
		LocalMediaStream media = App.getInstance().getLocalMedia().getLocalMediaStream();
		// Media for the call is already open while ringing, with 640 as the first value of
		// Host.frameSize.
		assertEquals(640, Host.frameSize(media)[0]);

		bob.join(invite.getCallID());
		// Waits for both a remote view on alice's screen and bob's link-up; after that, ringing
		// must have stopped.
		assertTrue("remote views", host.await(20000, () -> remoteView(video) != null && bob.up.getCount() == 0));
		assertFalse(playing(video));
		Object bobsView = LinkExtensions.getRemoteVideoControl(bob.conference.getLinks()[0]);
		// bob's camera gets a BLUE frame on every poll, while alice's already shows RED from
		// setUp.
		assertTrue("video both ways", host.await(10000, () ->
		{
			Host.feedCamera(bob.media, BLUE);
			return shows(remoteView(video), BLUE) && shows(bobsView, RED);
		}));

		Button mute = (Button)video.findViewById(R.id.muteButton);
		Button sound = (Button)video.findViewById(R.id.soundButton);
		// With bob muted, a loud write can only be alice's sound played at bob. After alice
		// presses her mute button, nothing may be heard.
		bob.media.muteAudio();
		assertTrue("alice is heard", heard());
		mute.performClick();
		assertEquals(R.drawable.mute_off, shadowOf(mute.getBackground()).getCreatedFromResId());
		assertFalse("alice muted", heard());
		// Unmuting bob makes his sound play at alice. The sound button then silences alice's
		// playback while she is still muted, so nothing is heard.
		bob.media.unmuteAudio();
		assertTrue("bob is heard", heard());
		sound.performClick();
		assertEquals(R.drawable.sound_off, shadowOf(sound.getBackground()).getCreatedFromResId());
		assertFalse("bob not heard", heard());
		// With sound back on and alice unmuted, both are heard again.
		sound.performClick();
		mute.performClick();
		assertTrue("both heard again", heard());

		// The camera button must release the front camera and start previewing another one.
		Camera front = Host.camera(media);
		video.findViewById(R.id.cameraButton).performClick();
		assertTrue(shadowOf(front).isReleased());
		assertTrue(shadowOf(Host.camera(media)).isPreviewing());

		video.findViewById(R.id.moreButton).performClick();
		assertEquals("More features coming soon.", ShadowToast.getTextOfLatestToast());

		// Back ends the call: feedback shows once bob's link is down, and the app no longer holds
		// local media.
		video.onBackPressed();
		assertTrue(host.await(10000, () -> host.top() instanceof FeedbackActivity && bob.down.getCount() == 0));
		Activity feedback = host.top();
		assertEquals("How was your call with bob?", ((TextView)feedback.findViewById(R.id.feedbackLabel)).getText().toString());
		assertNull(App.getInstance().getLocalMedia());
		((RatingBar)feedback.findViewById(R.id.ratingBar)).setRating(4);
		feedback.findViewById(R.id.sendButton).performClick();
		assertTrue(host.await(10000, () -> host.top() instanceof MainActivity));
		// The last feedback record the API server received must carry the rating, both names,
		// devid and the session id.
		HashMap<String, String> sent = host.apiServer.getFeedback().get(host.apiServer.getFeedback().size() - 1);
		assertEquals("4", sent.get("rating"));
		assertEquals("alice", sent.get("sendername"));
		assertEquals("bob", sent.get("recvname"));
		assertEquals(String.valueOf(App.getInstance().devid), sent.get("devid"));
		assertEquals(App.getInstance().getSessionId(), sent.get("sid"));
	}

	@Test
	public void incomingCallRingsNotifiesAnswersBusyAndEndsWhenThePeerLeaves() throws Exception
	{
		Peer bob = new Peer("bob");
		MainActivity main = signIn("alice");
		// bob needs alice's id before he can send to her.
		assertTrue(host.await(10000, () -> bob.others.containsKey("alice")));
		bob.send(CallMessageType.INVITE, "call-1", "alice");
		// The invitation must show an alert, ring and post one notification.
		assertTrue(host.await(10000, () -> "You have been invited by bob".equals(alertMessage())));
		assertTrue(playing(main));
		NotificationManager notifications = (NotificationManager)main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());

		// A second invitation while one is pending is answered with USER_BUSY, carrying that
		// invitation's call id.
		bob.send(CallMessageType.INVITE, "call-2", "alice");
		assertEquals("call-2", bob.next(CallMessageType.USER_BUSY).getCallID());

		Dialog first = ShadowDialog.getLatestDialog();
		// Opening the notification brings main back with a new alert for the same invitation.
		shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
		assertTrue(host.await(5000, () -> host.top() == main && ShadowDialog.getLatestDialog() != first && "You have been invited by bob".equals(alertMessage())));

		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Accept sits on the negative button. After it is pressed, the call screen must come up
		// and ringing must stop.
		assertTrue(host.await(5000, () -> host.top() instanceof VideoActivity));
		VideoActivity video = (VideoActivity)host.top();
		assertFalse(playing(main));
		// bob joins the conference named by the call id he invited with.
		bob.join("call-1");
		assertTrue(host.await(20000, () -> remoteView(video) != null && bob.up.getCount() == 0));

		// bob leaving must take alice to feedback about the call with him.
		bob.leave("call-1");
		assertTrue(host.await(10000, () -> host.top() instanceof FeedbackActivity));
		assertEquals("How was your call with bob?", ((TextView)host.top().findViewById(R.id.feedbackLabel)).getText().toString());
	}

	@Test
	public void declinedBusyCancelledAndUnansweredCallsEnd() throws Exception
	{
		Peer bob = new Peer("bob");
		MainActivity main = signIn("alice");

		// The call id comes from bob's INVITE and is used in his replies.
		call(main, bob);
		String callID = bob.next(CallMessageType.INVITE).getCallID();
		// an invitation while the call rings is answered busy, and the call is still bob's
		Peer carol = new Peer("carol");
		// carol needs alice's id before she can send to her.
		assertTrue(host.await(10000, () -> carol.others.containsKey("alice")));
		carol.send(CallMessageType.INVITE, "call-0", "alice");
		assertEquals("call-0", carol.next(CallMessageType.USER_BUSY).getCallID());
		// carol stops here so she is no longer listed when call() next waits for bob alone.
		carol.stop();
		// A REJECT for the ringing call returns to main with the declined alert. Dismissing it
		// keeps later alertMessage() checks from seeing it.
		bob.send(CallMessageType.REJECT, callID, "alice");
		assertTrue(host.await(10000, () -> host.top() == main && "Your video conference request was declined.".equals(alertMessage())));
		ShadowDialog.getLatestDialog().dismiss();

		call(main, bob);
		// USER_BUSY for a placed call returns to main with the busy alert.
		bob.send(CallMessageType.USER_BUSY, bob.next(CallMessageType.INVITE).getCallID(), "alice");
		assertTrue(host.await(10000, () -> host.top() == main && "The other party is busy.".equals(alertMessage())));
		ShadowDialog.getLatestDialog().dismiss();

		VideoActivity video = call(main, bob);
		callID = bob.next(CallMessageType.INVITE).getCallID();
		// Leaving while the call rings sends INVITE_CANCELLED for that call and returns to main
		// without an alert.
		video.findViewById(R.id.leaveButton).performClick();
		assertEquals(callID, bob.next(CallMessageType.INVITE_CANCELLED).getCallID());
		assertTrue(host.await(5000, () -> host.top() == main));
		assertNull(alertMessage());

		bob.send(CallMessageType.INVITE, "call-3", "alice");
		assertTrue(host.await(10000, () -> "You have been invited by bob".equals(alertMessage())));
		// An invitation cancelled by its sender must close the alert and stop ringing.
		bob.send(CallMessageType.INVITE_CANCELLED, "call-3", "alice");
		assertTrue(host.await(10000, () -> alertMessage() == null && !playing(main)));

		bob.send(CallMessageType.INVITE, "call-4", "alice");
		assertTrue(host.await(10000, () -> "You have been invited by bob".equals(alertMessage())));
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button declines, sending REJECT for call-4.
		assertEquals("call-4", bob.next(CallMessageType.REJECT).getCallID());

		// The app's own 25 s timer, in real time.
		call(main, bob);
		callID = bob.next(CallMessageType.INVITE).getCallID();
		// The 30 s wait leaves room past the timer, and the timeout must also send
		// INVITE_CANCELLED to bob.
		assertTrue(host.await(30000, () -> host.top() == main && "The person that you called is not answering".equals(alertMessage())));
		assertEquals(callID, bob.next(CallMessageType.INVITE_CANCELLED).getCallID());
	}
}
