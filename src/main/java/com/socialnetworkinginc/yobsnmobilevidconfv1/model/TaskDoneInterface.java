/*
 * Callback through which MyRestClientTask reports its outcome, its request code and the reply
 * text.
 */
package com.socialnetworkinginc.yobsnmobilevidconfv1.model;

public interface TaskDoneInterface {
    void onTaskDone(boolean success, int requestCode, String response);
}
