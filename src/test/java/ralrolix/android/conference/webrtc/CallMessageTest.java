/*
 * Checks that a CallMessage rebuilt from its own JSON form keeps its type, call ID, reply channel
 * and user name.
 */
package ralrolix.android.conference.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CallMessageTest
{
	@Test
	public void jsonFormReadsBackAndAbsentKeyStaysNull()
	{
		CallMessage sent = new CallMessage(CallMessageType.INVITE, "call-1", "reply-1", "alice");
		CallMessage read = new CallMessage(sent.getJsonRepresentation());
		assertEquals(CallMessageType.INVITE, read.getMessageType());
		assertEquals("call-1", read.getCallID());
		assertEquals("reply-1", read.getReplyChannel());
		assertEquals("alice", read.getUserName());

		// This JSON has only callID, so the getter for the absent user name key must give null
		// rather than an empty string.
		CallMessage partial = new CallMessage("{\"callID\":\"call-2\"}");
		assertEquals("call-2", partial.getCallID());
		assertNull(partial.getUserName());
	}
}
