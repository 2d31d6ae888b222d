// Stand-in for the messaging library's subscribed client: another client on a channel, with its bound records.
package fm.websync;

import java.util.HashMap;

public class SubscribedClient
{
	private String _clientId;
	public String getClientId()
	{
		return _clientId;
	}

	private HashMap<String, Record> _boundRecords;
	public HashMap<String, Record> getBoundRecords()
	{
		return _boundRecords;
	}

	public SubscribedClient(String clientId, HashMap<String, Record> boundRecords)
	{
		_clientId = clientId;
		_boundRecords = boundRecords;
	}
}
