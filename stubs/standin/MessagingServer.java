// Stand-in for the messaging server behind App.websyncServerUrl, the other end of the stand-in
// fm.websync.Client: publish/subscribe on channels, records bound per client, JSON requests posted
// to the URL's path on loopback. A poll is held until something arrives for the client or 10 s pass;
// a client that disconnects or stops polling is unsubscribed everywhere and the others are told.
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

@SuppressWarnings("unchecked")
public class MessagingServer implements HttpHandler
{
	// The path of App.websyncServerUrl, written out so that the server needs none of the app's classes.
	private static final String _path = "/websync.ashx";
	private static final long _pollHold = 10000;
	private static final long _clientExpiry = 20000;

	private static class Subscriber
	{
		String _id = UUID.randomUUID().toString();
		JSONObject _records = new JSONObject();
		LinkedHashSet<String> _channels = new LinkedHashSet<String>();
		ArrayList<JSONObject> _messages = new ArrayList<JSONObject>();
		long _sequence;
		int _polls;
		long _lastSeen = System.currentTimeMillis();
	}

	private HashMap<String, Subscriber> _subscribers = new HashMap<String, Subscriber>();
	private HashMap<String, LinkedHashSet<Subscriber>> _channels = new HashMap<String, LinkedHashSet<Subscriber>>();

	public static void main(String[] args) throws Exception
	{
		start((args.length > 0) ? Integer.parseInt(args[0]) : 8080);
	}

	public static HttpServer start(int port) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(_path, new MessagingServer());
		// Daemon threads, so that a program that starts the server in its own process can still end after stop.
		server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory()
		{
			public Thread newThread(Runnable runnable)
			{
				Thread thread = new Thread(runnable, "messaging server");
				thread.setDaemon(true);
				return thread;
			}
		}));
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		JSONObject response;
		try
		{
			response = process((JSONObject)new JSONParser().parse(new InputStreamReader(exchange.getRequestBody(), "UTF-8")));
		}
		catch (Exception ex)
		{
			response = new JSONObject();
			response.put("error", String.valueOf(ex.getMessage()));
		}
		byte[] body = response.toJSONString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream output = exchange.getResponseBody();
		output.write(body);
		output.close();
	}

	private synchronized JSONObject process(JSONObject request) throws Exception
	{
		expire();
		String type = (String)request.get("type");
		String channel = (String)request.get("channel");
		JSONObject response = new JSONObject();
		if (type.equals("connect"))
		{
			Subscriber previous = _subscribers.get(request.get("previousClientId"));
			if (previous != null)
			{
				remove(previous);
			}
			Subscriber subscriber = new Subscriber();
			subscriber._records.putAll((JSONObject)request.get("records"));
			_subscribers.put(subscriber._id, subscriber);
			response.put("clientId", subscriber._id);
			return response;
		}
		Subscriber subscriber = _subscribers.get(request.get("clientId"));
		if (subscriber == null)
		{
			throw new Exception("The client is not connected.");
		}
		subscriber._lastSeen = System.currentTimeMillis();
		if (type.equals("bind"))
		{
			subscriber._records.put(request.get("key"), request.get("value"));
		}
		else if (type.equals("subscribe"))
		{
			LinkedHashSet<Subscriber> others = _channels.get(channel);
			if (others == null)
			{
				others = new LinkedHashSet<Subscriber>();
				_channels.put(channel, others);
			}
			JSONArray clients = new JSONArray();
			for (Subscriber other : others)
			{
				if (other != subscriber)
				{
					clients.add(describe(other));
				}
			}
			if (subscriber._channels.add(channel))
			{
				tell(others, subscriber, "subscribe", channel, null);
				others.add(subscriber);
			}
			response.put("clients", clients);
		}
		else if (type.equals("unsubscribe"))
		{
			unsubscribe(subscriber, channel);
		}
		else if (type.equals("publish"))
		{
			tell(_channels.get(channel), subscriber, "publish", channel, (String)request.get("data"));
		}
		else if (type.equals("poll"))
		{
			response.put("messages", poll(subscriber, (Long)request.get("acknowledged")));
		}
		else if (type.equals("disconnect"))
		{
			remove(subscriber);
		}
		return response;
	}

	// Answers with what the client has not yet acknowledged, waiting for something if there is nothing.
	private JSONArray poll(Subscriber subscriber, long acknowledged) throws Exception
	{
		while (!subscriber._messages.isEmpty() && (Long)subscriber._messages.get(0).get("sequence") <= acknowledged)
		{
			subscriber._messages.remove(0);
		}
		long end = System.currentTimeMillis() + _pollHold;
		subscriber._polls++;
		try
		{
			long remaining = _pollHold;
			while (subscriber._messages.isEmpty() && _subscribers.get(subscriber._id) == subscriber && remaining > 0)
			{
				wait(remaining);
				remaining = end - System.currentTimeMillis();
			}
		}
		finally
		{
			subscriber._polls--;
			subscriber._lastSeen = System.currentTimeMillis();
		}
		if (_subscribers.get(subscriber._id) != subscriber)
		{
			throw new Exception("The client is not connected.");
		}
		JSONArray messages = new JSONArray();
		messages.addAll(subscriber._messages);
		return messages;
	}

	private void expire()
	{
		long now = System.currentTimeMillis();
		for (Subscriber subscriber : new ArrayList<Subscriber>(_subscribers.values()))
		{
			if (subscriber._polls == 0 && now - subscriber._lastSeen > _clientExpiry)
			{
				remove(subscriber);
			}
		}
	}

	private void remove(Subscriber subscriber)
	{
		for (String channel : new ArrayList<String>(subscriber._channels))
		{
			unsubscribe(subscriber, channel);
		}
		_subscribers.remove(subscriber._id);
		notifyAll();
	}

	private void unsubscribe(Subscriber subscriber, String channel)
	{
		LinkedHashSet<Subscriber> others = _channels.get(channel);
		if (subscriber._channels.remove(channel) && others != null)
		{
			others.remove(subscriber);
			tell(others, subscriber, "unsubscribe", channel, null);
			if (others.isEmpty())
			{
				_channels.remove(channel);
			}
		}
	}

	// Queues a message about the sender for everyone else on the channel.
	private void tell(LinkedHashSet<Subscriber> subscribers, Subscriber sender, String type, String channel, String data)
	{
		if (subscribers == null)
		{
			return;
		}
		for (Subscriber subscriber : subscribers)
		{
			if (subscriber != sender)
			{
				JSONObject message = new JSONObject();
				message.put("type", type);
				message.put("channel", channel);
				message.put("client", describe(sender));
				message.put("data", data);
				message.put("sequence", ++subscriber._sequence);
				subscriber._messages.add(message);
			}
		}
		notifyAll();
	}

	private static JSONObject describe(Subscriber subscriber)
	{
		JSONObject client = new JSONObject();
		client.put("clientId", subscriber._id);
		client.put("records", new JSONObject(subscriber._records));
		return client;
	}
}
