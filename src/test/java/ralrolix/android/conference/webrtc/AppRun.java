package ralrolix.android.conference.webrtc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.socialnetworkinginc.yobsnmobilevidconfv1.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app under Robolectric from its launcher as one user for a while (README, "Run"), with
 * the servers it names started here when their ports are free, and prints what its screens show as
 * they change. System properties: app.user (the name signed in with), app.seconds (how long),
 * app.call (a user to call once listed), app.answer (accept or decline to answer invitations).
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun
{
	@Test
	public void run() throws Exception
	{
		String user = System.getProperty("app.user", "alice");
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("app.seconds", 60);
		String call = System.getProperty("app.call");
		String answer = System.getProperty("app.answer");
		Host host = new Host();
		host.startServers();
		print(user, "servers started here:" + ((host.messagingServer != null) ? " messaging (8080)" : "") + ((host.apiServer != null) ? " API (80)" : "")
				+ ((host.iceServer != null) ? " STUN/TURN (3478)" : "") + ((host.messagingServer == null && host.apiServer == null && host.iceServer == null) ? " none, sharing the running ones" : ""));
		host.setUpDevice();
		host.launch();
		print(user, host.screenChange());
		((EditText)host.top().findViewById(R.id.userNameField)).setText(user);
		host.top().findViewById(R.id.signInButton).performClick();
		Dialog answered = null;
		try
		{
			while (System.currentTimeMillis() < end)
			{
				host.step();
				String change = host.screenChange();
				if (change != null)
				{
					print(user, change);
				}
				if (call != null && host.top() instanceof MainActivity)
				{
					ListView list = (ListView)host.top().findViewById(R.id.userListView);
					ListAdapter adapter = list.getAdapter();
					for (int i = 0; adapter != null && i < adapter.getCount(); i++)
					{
						if (call.equals(adapter.getItem(i)))
						{
							print(user, "taps " + call);
							list.performItemClick(null, i, i);
							call = null;
							break;
						}
					}
				}
				Dialog dialog = ShadowDialog.getLatestDialog();
				if (answer != null && dialog != answered && dialog instanceof AlertDialog && dialog.isShowing() && ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEGATIVE) != null
						&& "Accept".contentEquals(((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEGATIVE).getText()))
				{
					answered = dialog;
					print(user, "taps " + answer);
					((AlertDialog)dialog).getButton(answer.equals("accept") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
				}
				Thread.sleep(50);
			}
		}
		finally
		{
			print(user, "run over, closing the app");
			host.finishAll();
			host.stopServers();
		}
	}

	private static void print(String user, String text)
	{
		System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + user + " " + text);
	}
}
