// Stand-in for the web API behind App.apiHost (http://social.example/remote.php): answers the
// device-info and feedback calls the app posts, over the JDK's HttpServer.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONObject;

public class ApiServer
{
	private final HttpServer server;
	private final HashMap<String, Integer> devids = new HashMap<String, Integer>();
	private final ArrayList<HashMap<String, String>> feedback = new ArrayList<HashMap<String, String>>();

	public ApiServer(int port) throws Exception
	{
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/remote.php", this::handle);
		server.start();
	}

	public static void main(String[] args) throws Exception
	{
		new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 80);
	}

	public void stop()
	{
		server.stop(0);
	}

	public synchronized ArrayList<HashMap<String, String>> getFeedback()
	{
		return new ArrayList<HashMap<String, String>>(feedback);
	}

	@SuppressWarnings("unchecked")
	private void handle(HttpExchange exchange) throws java.io.IOException
	{
		HashMap<String, String> form = new HashMap<String, String>();
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) > 0; )
		{
			body.write(buffer, 0, n);
		}
		for (String pair : body.toString("UTF-8").split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}

		JSONObject reply = new JSONObject();
		String act = form.get("act");
		synchronized (this)
		{
			if ("videocall-debug-device-info".equals(act) && form.get("uid") != null)
			{
				Integer devid = devids.get(form.get("uid"));
				if (devid == null)
				{
					devid = devids.size() + 1;
					devids.put(form.get("uid"), devid);
				}
				reply.put("result", true);
				reply.put("devid", devid);
			}
			else if ("videocall-feedback".equals(act))
			{
				feedback.add(form);
				reply.put("result", true);
				reply.put("message", "Feedback stored.");
			}
			else
			{
				reply.put("result", false);
			}
		}

		byte[] bytes = reply.toJSONString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
