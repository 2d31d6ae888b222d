// Stand-in for the messaging library's client: JSON over HTTP to the messaging server stand-in
// (standin.MessagingServer) at the URL it is given. One thread sends the requests in order, another
// long-polls for what is published to the client's channels and for clients joining and leaving them.
// A lost poll is a stream failure: the client connects again, with its records, and subscribes anew.
package fm.websync;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import fm.Dynamic;
import fm.Log;
import fm.SingleAction;
import fm.websync.subscribers.ClientSubscribeArgs;
import fm.websync.subscribers.ClientUnsubscribeArgs;
import fm.websync.subscribers.SubscribeArgsExtensions;
import fm.websync.subscribers.SubscribeSuccessArgsExtensions;

@SuppressWarnings("unchecked")
public class Client extends Dynamic
{
	private static final int _requestTimeout = 15000;
	// The server holds a poll for 10 s at most, so a slower answer means the stream is lost.
	private static final int _pollTimeout = 30000;
	private static final int _defaultRetryBackoff = 5000;
	private static final Object _wake = new Object();
	private static final Object _disconnect = new Object();

	private String _requestUrl;
	private ConnectArgs _connectArgs;
	private volatile String _clientId;
	private volatile String _previousClientId;
	private volatile boolean _disconnecting;
	private LinkedBlockingQueue<Object> _requests = new LinkedBlockingQueue<Object>();
	private LinkedHashMap<String, String> _records = new LinkedHashMap<String, String>();
	private ConcurrentHashMap<String, SubscribeArgs> _subscriptions = new ConcurrentHashMap<String, SubscribeArgs>();

	public String getClientId()
	{
		return _clientId;
	}

	public Client(String requestUrl)
	{
		_requestUrl = requestUrl;
	}

	public void connect(ConnectArgs args)
	{
		_connectArgs = args;
		Thread thread = new Thread("messaging requests")
		{
			public void run()
			{
				processRequests();
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	public void bind(BindArgs args)
	{
		_requests.add(args);
	}

	public void subscribe(SubscribeArgs args)
	{
		_requests.add(args);
	}

	public void unsubscribe(UnsubscribeArgs args)
	{
		_requests.add(args);
	}

	public void publish(PublishArgs args)
	{
		_requests.add(args);
	}

	public void disconnect()
	{
		_disconnecting = true;
		_requests.add(_disconnect);
	}

	private void processRequests()
	{
		while (connect())
		{
			Object request;
			try
			{
				request = _requests.take();
			}
			catch (InterruptedException ex)
			{
				return;
			}
			String clientId = _clientId;
			try
			{
				if (request == _disconnect)
				{
					_clientId = null;
					send(createRequest("disconnect", clientId), _requestTimeout);
					return;
				}
				else if (request instanceof BindArgs)
				{
					Record record = ((BindArgs)request).getRecord();
					_records.put(record.getKey(), record.getValueJson());
					JSONObject bind = createRequest("bind", clientId);
					bind.put("key", record.getKey());
					bind.put("value", record.getValueJson());
					send(bind, _requestTimeout);
				}
				else if (request instanceof SubscribeArgs)
				{
					subscribe(clientId, (SubscribeArgs)request);
				}
				else if (request instanceof UnsubscribeArgs)
				{
					String channel = ((UnsubscribeArgs)request).getChannel();
					_subscriptions.remove(channel);
					JSONObject unsubscribe = createRequest("unsubscribe", clientId);
					unsubscribe.put("channel", channel);
					send(unsubscribe, _requestTimeout);
				}
				else if (request instanceof PublishArgs)
				{
					JSONObject publish = createRequest("publish", clientId);
					publish.put("channel", ((PublishArgs)request).getChannel());
					publish.put("data", ((PublishArgs)request).getDataJson());
					send(publish, _requestTimeout);
				}
			}
			catch (Exception ex)
			{
				Log.error("Could not send a request to the messaging server.", ex);
			}
		}
	}

	// Returns false once disconnecting, else when connected, retrying after the backoff.
	private boolean connect()
	{
		while (_clientId == null)
		{
			if (_disconnecting)
			{
				return false;
			}
			String clientId;
			try
			{
				JSONObject request = createRequest("connect", null);
				request.put("previousClientId", _previousClientId);
				JSONObject records = new JSONObject();
				records.putAll(_records);
				request.put("records", records);
				clientId = (String)send(request, _requestTimeout).get("clientId");
			}
			catch (Exception ex)
			{
				raise(_connectArgs.getOnFailure(), new ConnectFailureArgs(ex));
				RetryBackoffCallback retryBackoff = _connectArgs.getRetryBackoff();
				try
				{
					Thread.sleep((retryBackoff == null) ? _defaultRetryBackoff : retryBackoff.invoke(new BackoffArgs()));
				}
				catch (InterruptedException iex)
				{
					return false;
				}
				continue;
			}
			_clientId = clientId;
			raise(_connectArgs.getOnSuccess(), new ConnectSuccessArgs());
			for (SubscribeArgs args : _subscriptions.values())
			{
				subscribe(clientId, args);
			}
			startPolling(clientId);
		}
		return true;
	}

	private void subscribe(String clientId, SubscribeArgs args)
	{
		String channel = args.getChannel();
		_subscriptions.put(channel, args);
		try
		{
			JSONObject request = createRequest("subscribe", clientId);
			request.put("channel", channel);
			JSONArray clients = (JSONArray)send(request, _requestTimeout).get("clients");
			SubscribedClient[] subscribedClients = new SubscribedClient[clients.size()];
			for (int i = 0; i < subscribedClients.length; i++)
			{
				subscribedClients[i] = toSubscribedClient((JSONObject)clients.get(i));
			}
			HashMap<String, SubscribedClient[]> channelClients = new HashMap<String, SubscribedClient[]>();
			channelClients.put(channel, subscribedClients);
			SubscribeSuccessArgs successArgs = new SubscribeSuccessArgs();
			SubscribeSuccessArgsExtensions.setSubscribedClients(successArgs, channelClients);
			raise(args.getOnSuccess(), successArgs);
		}
		catch (Exception ex)
		{
			_subscriptions.remove(channel);
			raise(args.getOnFailure(), new SubscribeFailureArgs(ex));
		}
	}

	private void startPolling(final String clientId)
	{
		Thread thread = new Thread("messaging poll")
		{
			public void run()
			{
				poll(clientId);
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	private void poll(String clientId)
	{
		long acknowledged = 0;
		try
		{
			while (clientId.equals(_clientId))
			{
				JSONObject request = createRequest("poll", clientId);
				request.put("acknowledged", acknowledged);
				for (Object message : (JSONArray)send(request, _pollTimeout).get("messages"))
				{
					acknowledged = (Long)((JSONObject)message).get("sequence");
					receive((JSONObject)message);
				}
			}
		}
		catch (Exception ex)
		{
			if (!_disconnecting && clientId.equals(_clientId))
			{
				_previousClientId = clientId;
				_clientId = null;
				raise(_connectArgs.getOnStreamFailure(), new StreamFailureArgs());
				_requests.add(_wake);
			}
		}
	}

	private void receive(JSONObject message)
	{
		String channel = (String)message.get("channel");
		SubscribeArgs args = _subscriptions.get(channel);
		if (args == null)
		{
			return;
		}
		SubscribedClient client = toSubscribedClient((JSONObject)message.get("client"));
		String type = (String)message.get("type");
		if (type.equals("publish"))
		{
			raise(args.getOnReceive(), new SubscribeReceiveArgs((String)message.get("data"), client.getClientId()));
		}
		else if (type.equals("subscribe"))
		{
			raise(SubscribeArgsExtensions.getOnClientSubscribe(args), new ClientSubscribeArgs(channel, client));
		}
		else if (type.equals("unsubscribe"))
		{
			raise(SubscribeArgsExtensions.getOnClientUnsubscribe(args), new ClientUnsubscribeArgs(channel, client));
		}
	}

	private static SubscribedClient toSubscribedClient(JSONObject client)
	{
		HashMap<String, Record> records = new HashMap<String, Record>();
		for (Object entry : ((JSONObject)client.get("records")).entrySet())
		{
			String key = (String)((Map.Entry<?, ?>)entry).getKey();
			records.put(key, new Record(key, (String)((Map.Entry<?, ?>)entry).getValue()));
		}
		return new SubscribedClient((String)client.get("clientId"), records);
	}

	private static <T> void raise(SingleAction<T> action, T args)
	{
		if (action != null)
		{
			try
			{
				action.invoke(args);
			}
			catch (Exception ex)
			{
				Log.error("A messaging handler failed.", ex);
			}
		}
	}

	private static JSONObject createRequest(String type, String clientId)
	{
		JSONObject request = new JSONObject();
		request.put("type", type);
		request.put("clientId", clientId);
		return request;
	}

	private JSONObject send(JSONObject request, int readTimeout) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection)new URL(_requestUrl).openConnection();
		connection.setConnectTimeout(_requestTimeout);
		connection.setReadTimeout(readTimeout);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		OutputStream output = connection.getOutputStream();
		output.write(request.toJSONString().getBytes("UTF-8"));
		output.close();
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
		{
			throw new Exception("The messaging server answered HTTP " + connection.getResponseCode() + ".");
		}
		JSONObject response;
		Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
		try
		{
			response = (JSONObject)new JSONParser().parse(reader);
		}
		finally
		{
			reader.close();
		}
		if (response.get("error") != null)
		{
			throw new Exception((String)response.get("error"));
		}
		return response;
	}
}
