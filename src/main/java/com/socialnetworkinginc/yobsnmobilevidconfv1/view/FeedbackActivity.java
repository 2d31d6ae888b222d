/*
 * Asks the user to rate the call with app.recvName and posts the rating through MyRestClientTask.
 * The screen finishes when that request completes, whether it succeeded or failed. The most
 * recently created instance is kept in a static field, and onDestroy clears that field only if it
 * still points at this activity.
 */
package com.socialnetworkinginc.yobsnmobilevidconfv1.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.socialnetworkinginc.yobsnmobilevidconfv1.R;
import com.socialnetworkinginc.yobsnmobilevidconfv1.model.MyRestClientTask;
import com.socialnetworkinginc.yobsnmobilevidconfv1.model.TaskDoneInterface;

import ralrolix.android.conference.webrtc.App;

public class FeedbackActivity extends Activity implements TaskDoneInterface {
    /**
     * Holds the latest created instance; an older instance's onDestroy leaves a newer one in
     * place.
     */
    public static FeedbackActivity oneActivity;

    private App app;
    private RatingBar ratingBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        oneActivity = this;
        try {
            app = App.getInstance();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        setContentView(R.layout.feedback);
        ((TextView) findViewById(R.id.feedbackLabel)).setText("How was your call with " + app.recvName + "?");
        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        Button sendButton = (Button) findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendFeedback();
            }
        });
    }

    private void sendFeedback() {
        MyRestClientTask clientTask = new MyRestClientTask();
        clientTask.requestCode = 2;
        clientTask.delegate = this;
        // The rating is truncated to an int, so 3.5 stars is sent as 3. Request code 2 comes back
        // to onTaskDone, which ignores it.
        clientTask.execute("act", "videocall-feedback",
                "sid", app.getSessionId(),
                "devid", String.valueOf(app.devid),
                "sendername", app.senderName,
                "recvname", app.recvName,
                "rating", String.valueOf((int) ratingBar.getRating()));
    }

    @Override
    public void onTaskDone(boolean success, int requestCode, String response) {
        // Finishes on both success and failure without reading the response.
        finish();
    }

    @Override
    protected void onDestroy() {
        if (oneActivity == this) {
            oneActivity = null;
        }
        super.onDestroy();
    }
}
