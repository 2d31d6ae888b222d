package ralrolix.android.conference.webrtc;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.socialnetworkinginc.yobsnmobilevidconfv1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest
{
	@Test
	public void layoutsInflateWithTheViewsTheActivitiesLookUp()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LayoutInflater inflater = activity.getLayoutInflater();

		View main = inflater.inflate(R.layout.main, null);
		assertTrue(main.findViewById(R.id.userListView) instanceof ListView);
		assertTrue(main.findViewById(R.id.userNameLabel) instanceof TextView);
		assertTrue(main.findViewById(R.id.qualityButton) instanceof Button);

		View video = inflater.inflate(R.layout.video, null);
		assertTrue(video.findViewById(R.id.layout) instanceof RelativeLayout);
		assertTrue(video.findViewById(R.id.container) instanceof RelativeLayout);
		for (int id : new int[] { R.id.cameraButton, R.id.leaveButton, R.id.muteButton, R.id.soundButton, R.id.moreButton })
		{
			assertTrue(video.findViewById(id) instanceof Button);
		}
	}
}
