package com.socialnetworkinginc.yobsnmobilevidconfv1.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.socialnetworkinginc.yobsnmobilevidconfv1.R;

import fm.Guid;

import ralrolix.android.conference.webrtc.App;
import ralrolix.android.conference.webrtc.MainActivity;

/**
 * Stand-in for the sign-in service's screen: any non-empty name is accepted and the session id is
 * a new Guid. Opened again while signed in (the call notification's tap), it only finishes, which
 * brings the running app back.
 */
public class DummyActivity extends Activity {
    private App app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            app = App.getInstance();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (app.getSessionId() != null) {
            finish();
            return;
        }
        setContentView(R.layout.signin);
        final EditText userNameField = (EditText) findViewById(R.id.userNameField);
        Button signInButton = (Button) findViewById(R.id.signInButton);
        signInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String userName = userNameField.getText().toString().trim();
                if (userName.length() == 0) {
                    Toast.makeText(getApplicationContext(), "Please enter a user name.", Toast.LENGTH_SHORT).show();
                    return;
                }
                app.userName = userName;
                app.setSessionId(Guid.newGuid().toString());
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                finish();
            }
        });
    }
}
