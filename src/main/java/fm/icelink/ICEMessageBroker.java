package fm.icelink;

/**
 * Sends and receives the STUN requests, responses and data of one host candidate's socket.
 */
abstract class ICEMessageBroker
{
	public abstract boolean getIsClosed();

	public abstract int sendData(byte[] buffer, TransportAddress remoteAddress, TransportAddress turnRelay) throws Exception;

	public abstract void sendRequest(ICESendRequestArgs sendRequestArgs) throws Exception;

	public abstract void sendResponse(ICESendResponseArgs sendResponseArgs) throws Exception;

	public abstract void startListening() throws Exception;
}
