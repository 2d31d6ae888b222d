/*
 * Holds a user's display name and ID. The name can be changed later but the ID cannot, and the
 * one-argument constructor gives each new user a freshly generated GUID string as ID.
 */
package ralrolix.android.conference.webrtc;

import fm.Guid;

public class User {
    private String userName;
    private String userID;

    public User(String userName) {
        this(userName, Guid.newGuid().toString());
    }

    public User(String userName, String userID) {
        this.userName = userName;
        this.userID = userID;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String value) {
        this.userName = value;
    }

    public String getUserID() {
        return userID;
    }
}
