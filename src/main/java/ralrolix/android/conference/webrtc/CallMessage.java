/*
 * Holds one call-signalling message (type, call ID, reply channel and user name) and converts it
 * to and from a flat JSON object with json-simple. The string constructor reads the same four keys
 * that getJsonRepresentation writes, so a message survives a round trip unchanged.
 */
package ralrolix.android.conference.webrtc;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class CallMessage
{
    // Getters and setters
    private String messageType;

    public String getMessageType() {
        return messageType;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * messageType is the only field that can change after construction. The other three are fixed
     * by the constructors.
     */
    public void setMessageType(String value) {
        messageType = value;
    }

    private String callID;

    public String getCallID() {
        return callID;
    }

    private String replyChannel;

    public String getReplyChannel() {
        return replyChannel;
    }

    private String userName;

    public CallMessage(String messageType, String inCallID, String replyChannel, String userName) {
        callID = inCallID;
        this.messageType = messageType;
        this.replyChannel = replyChannel;
        this.userName = userName;
    }

    /**
     * A missing key leaves its field null. Text that does not parse to a JSON object fails at the
     * cast or at the first get.
     */
    public CallMessage(String jsonRepresentation) {
        JSONObject root = (JSONObject)JSONValue.parse(jsonRepresentation);

        callID = (String)root.get("callID");
        messageType = (String)root.get("messageType");
        replyChannel = (String)root.get("replyChannel");
        userName = (String)root.get("userName");
    }

    public String getJsonRepresentation() {
        JSONObject root = new JSONObject();
        root.put("callID", callID);
        root.put("replyChannel", replyChannel);
        root.put("messageType", messageType);
        root.put("userName", userName);
        return root.toJSONString();
    }

}
