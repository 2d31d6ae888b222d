/*
 * Builds a URL-encoded form body from alternating name/value arguments on a background thread,
 * posts it, and reads the whole reply as UTF-8 text. The outcome flag set in doInBackground is
 * read back in onPostExecute together with requestCode. Callers set requestCode and delegate
 * before calling execute.
 */
package com.socialnetworkinginc.yobsnmobilevidconfv1.model;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import ralrolix.android.conference.webrtc.App;

/**
 * Posts name/value pairs (execute("name1", "value1", "name2", "value2", ...)) as a form to
 * App.apiHost and hands the reply to delegate.onTaskDone on the UI thread.
 */
public class MyRestClientTask extends AsyncTask<String, Void, String> {
    /**
     * Passed back unchanged in onTaskDone, so one delegate can tell its requests apart.
     */
    public int requestCode;
    public TaskDoneInterface delegate;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask runs the two in that order.
     */
    private boolean success;

    @Override
    protected String doInBackground(String... params) {
        try {
            StringBuilder form = new StringBuilder();
            // Steps two at a time, so with an odd count the last name has no value and is dropped:
            // ("a", "1", "b") gives "a=1".
            for (int i = 0; i + 1 < params.length; i += 2) {
                if (form.length() > 0) {
                    form.append('&');
                }
                // A null value is sent as an empty one: ("sid", null) gives "sid=".
                form.append(URLEncoder.encode(params[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(App.getInstance().apiHost).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies the reply in chunks until read reports the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                reply.write(buffer, 0, n);
            }
            in.close();
            // Only 200 counts as success; any other status that still lets the body be read
            // returns it with success false.
            success = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            return reply.toString("UTF-8");
        } catch (Exception ex) {
            success = false;
            // On any failure, the exception's message, which may be null, is returned in place of
            // a reply body.
            return ex.getMessage();
        }
    }

    @Override
    protected void onPostExecute(String response) {
        if (delegate != null) {
            delegate.onTaskDone(success, requestCode, response);
        }
    }
}
