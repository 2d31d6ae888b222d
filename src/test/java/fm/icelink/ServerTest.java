/*
 * Starts the example server before each test and stops it after, then plays a client over
 * loopback. UDP sockets cover binding, allocation, permission, send and data indications, and
 * refresh. TCP sockets cover a control connection plus a separate data connection. Allocation
 * tests first send an unsigned allocate to read the realm from the 401 into _realm, then sign with
 * a long-term key built from it, so challenge must run before sign. Other tests check that stop
 * and a failed start free their ports.
 */
package fm.icelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The STUN/TURN server as ServerExample starts it, driven over loopback by a client written here.
 */
public class ServerTest
{
	private static final String _host = "127.0.0.1";

	private Server _server;

	private DatagramSocket _client;

	/**
	 * Set only by a 401 challenge and read by sign, so a request signed before any challenge
	 * carries a null realm.
	 */
	private String _realm;

	@Before
	public void setUp() throws Exception
	{
		_server = ServerExample.startServer();
		_client = new DatagramSocket(0, InetAddress.getByName(_host));
		// The timeout turns a missing reply into a SocketTimeoutException instead of a hung test.
		_client.setSoTimeout(2000);
	}

	@After
	public void tearDown()
	{
		_client.close();
		// Tests that stop the server themselves set this field to null, so it is not stopped
		// twice.
		if (_server != null)
		{
			_server.stop();
		}
	}

	private STUNMessage transact(STUNMessage request) throws Exception
	{
		byte[] bytes = request.getBytes();
		_client.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(_host), 3478));
		return receive(_client);
	}

	private static STUNMessage receive(DatagramSocket socket) throws Exception
	{
		DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
		socket.receive(packet);
		// Only getLength bytes are copied out of the larger buffer, so parseBytes sees the
		// datagram alone.
		byte[] bytes = new byte[packet.getLength()];
		System.arraycopy(packet.getData(), 0, bytes, 0, bytes.length);
		return STUNMessage.parseBytes(bytes);
	}

	private STUNMessage sign(STUNMessage request, String password)
	{
		return sign(request, "test", password);
	}

	private STUNMessage sign(STUNMessage request, String username, String password)
	{
		// Username and realm are both sent and used to build the key, so all three must match what
		// the server expects; a different username with the right password gets a 401.
		request.setUsername(new STUNUsernameAttribute(username));
		request.setRealm(new STUNRealmAttribute(_realm));
		request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey(username, _realm, password)));
		return request;
	}

	private static STUNAllocateRequest allocateRequest(int protocol)
	{
		STUNAllocateRequest request = new STUNAllocateRequest();
		request.setRequestedTransport(new STUNRequestedTransportAttribute(protocol));
		return request;
	}

	/**
	 * An allocate without credentials gets the realm in its 401.
	 */
	private void challenge() throws Exception
	{
		STUNMessage challenge = transact(allocateRequest(STUNRequestedTransportAttribute.getUdpProtocol()));
		assertEquals(401, challenge.getErrorCode().getCode());
		_realm = challenge.getRealm().getValue();
	}

	private STUNMessage allocate(String password) throws Exception
	{
		challenge();
		return transact(sign(allocateRequest(STUNRequestedTransportAttribute.getUdpProtocol()), password));
	}

	private void createPermission(DatagramSocket peer) throws Exception
	{
		STUNCreatePermissionRequest request = new STUNCreatePermissionRequest();
		request.setXorPeerAddress(new STUNXorPeerAddressAttribute(_host, peer.getLocalPort(), request.getTransactionId()));
		// The peer's address must be permitted before relayed data passes; an unpermitted peer's
		// datagram is dropped, as a later test shows.
		assertEquals(STUNMessageType.SuccessResponse, transact(sign(request, "RELAY_PASSWORD")).getMessageType());
	}

	@Test
	public void bindingRequestGetsTheSendersAddressAndRaisesEvents() throws Exception
	{
		ArrayList<EventType> events = new ArrayList<EventType>();
		// The received event fires before processing and the processed event after, giving
		// BeforeBinding then AfterBinding.
		_server.addRequestReceived(e -> events.add(e.getEventType()));
		_server.addRequestProcessed(e -> events.add(e.getEventType()));

		STUNMessage response = transact(new STUNBindingRequest());

		assertEquals(STUNMessageType.SuccessResponse, response.getMessageType());
		assertEquals(_host, response.getXorMappedAddress().getIPAddress());
		assertEquals(_client.getLocalPort(), response.getXorMappedAddress().getPort());
		assertEquals(2, events.size());
		assertEquals(EventType.BeforeBinding, events.get(0));
		assertEquals(EventType.AfterBinding, events.get(1));

		// A listener that cancels the request makes the server answer with an error response
		// instead of success.
		_server.addRequestReceived(e -> e.setCancelled(true));
		assertEquals(STUNMessageType.ErrorResponse, transact(new STUNBindingRequest()).getMessageType());
	}

	@Test
	public void allocationRelaysToAPermittedPeerAndBack() throws Exception
	{
		STUNMessage response = allocate("RELAY_PASSWORD");
		assertEquals(STUNMessageType.SuccessResponse, response.getMessageType());
		assertTrue(response.getMessageIntegrity().isValid(STUN.createLongTermKey("test", _realm, "RELAY_PASSWORD")));
		// The relayed address is both the source the peer sees and where the peer must send to
		// reach the client.
		InetSocketAddress relayed = new InetSocketAddress(response.getXorRelayedAddress().getIPAddress(), response.getXorRelayedAddress().getPort());
		assertEquals(1, _server.getRelayAllocationCount());

		try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName(_host)))
		{
			peer.setSoTimeout(2000);
			createPermission(peer);

			STUNSendIndication send = new STUNSendIndication();
			send.setXorPeerAddress(new STUNXorPeerAddressAttribute(_host, peer.getLocalPort(), send.getTransactionId()));
			send.setData(new STUNDataAttribute(new byte[] { 1, 2, 3 }));
			byte[] bytes = send.getBytes();
			// The send indication goes to the server's main port; the peer then gets only the
			// three data bytes, from the relayed address.
			_client.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(_host), 3478));

			DatagramPacket packet = new DatagramPacket(new byte[100], 100);
			peer.receive(packet);
			assertEquals(3, packet.getLength());
			assertEquals(relayed, packet.getSocketAddress());

			// Data sent to the relayed address comes back to the client in a data indication that
			// names the peer's port.
			peer.send(new DatagramPacket(new byte[] { 4, 5 }, 2, relayed));
			STUNMessage data = receive(_client);
			assertTrue(data instanceof STUNDataIndication);
			assertArrayEquals(new byte[] { 4, 5 }, data.getData().getData());
			assertEquals(peer.getLocalPort(), data.getXorPeerAddress().getPort());
		}

		STUNRefreshRequest refresh = new STUNRefreshRequest();
		refresh.setLifetime(new STUNLifetimeAttribute(0));
		// A refresh with lifetime 0 ends the allocation: the reply's lifetime is 0 and the count
		// drops to zero.
		assertEquals(0, transact(sign(refresh, "RELAY_PASSWORD")).getLifetime().getLifetime());
		assertEquals(0, _server.getRelayAllocationCount());
	}

	@Test
	public void wrongCredentialsGet401() throws Exception
	{
		assertEquals(401, allocate("wrong").getErrorCode().getCode());
		assertEquals(401, transact(sign(allocateRequest(STUNRequestedTransportAttribute.getUdpProtocol()), "other", "RELAY_PASSWORD")).getErrorCode().getCode());
		assertEquals(0, _server.getRelayAllocationCount());
	}

	@Test
	public void unpermittedPeersDatagramIsDropped() throws Exception
	{
		STUNMessage response = allocate("RELAY_PASSWORD");
		InetSocketAddress relayed = new InetSocketAddress(response.getXorRelayedAddress().getIPAddress(), response.getXorRelayedAddress().getPort());
		try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName(_host)))
		{
			peer.send(new DatagramPacket(new byte[] { 9 }, 1, relayed));
			// A shorter timeout keeps the test quick; a timeout here is the pass condition, since
			// a dropped datagram gets no reply.
			_client.setSoTimeout(500);
			try
			{
				fail(receive(_client));
			}
			catch (SocketTimeoutException ex)
			{
			}
		}
	}

	/**
	 * Reports which message class arrived when none should have.
	 */
	private static void fail(STUNMessage message)
	{
		throw new AssertionError("Unexpected " + message.getClass().getSimpleName());
	}

	@Test
	public void stopFreesThePorts() throws Exception
	{
		STUNMessage response = allocate("RELAY_PASSWORD");
		int relayPort = response.getXorRelayedAddress().getPort();
		_server.stop();
		_server = null;

		// Binding the main and relay ports again succeeds only if stop closed the server's
		// sockets.
		new DatagramSocket(new InetSocketAddress(_host, 3478)).close();
		new DatagramSocket(new InetSocketAddress(_host, relayPort)).close();
		ServerSocket tcp = new ServerSocket();
		// Reuse-address lets the TCP bind succeed even if earlier connections on the port are
		// still in TIME_WAIT.
		tcp.setReuseAddress(true);
		tcp.bind(new InetSocketAddress(_host, 3478));
		tcp.close();
	}

	@Test
	public void startOnABusyPortLetsGoOfWhatItBoundAndCanBeRetried() throws Exception
	{
		_server.stop();
		// A fresh Server is needed because the old one was stopped; start must throw while a TCP
		// listener holds the port.
		_server = new Server(true);
		try (ServerSocket busy = new ServerSocket(3478, 1, InetAddress.getByName(_host)))
		{
			try
			{
				_server.start(_host, 3478);
				throw new AssertionError("started on a busy port");
			}
			catch (Exception expected)
			{
			}
		}
		// Once the busy socket closes, the same instance starts on the same port, so the failed
		// start left nothing bound that blocks a retry.
		_server.start(_host, 3478);
		assertEquals(STUNMessageType.SuccessResponse, transact(new STUNBindingRequest()).getMessageType());

		// one per address, where the second address is taken by the first
		ServerArray servers = new ServerArray();
		try
		{
			// Two servers on one address and port make the second start fail; binding the port
			// afterward shows the first was released too.
			servers.start(new String[] { _host, _host }, 3480);
			throw new AssertionError("both started on one port");
		}
		catch (Exception expected)
		{
		}
		new DatagramSocket(new InetSocketAddress(_host, 3480)).close();
		servers.stop();
	}

	private static void write(Socket socket, STUNMessage message) throws Exception
	{
		socket.getOutputStream().write(message.getBytes());
	}

	/**
	 * A STUN message over TCP is its 20-byte header and the length the header gives.
	 */
	private static STUNMessage read(Socket socket) throws Exception
	{
		DataInputStream input = new DataInputStream(socket.getInputStream());
		byte[] header = new byte[20];
		input.readFully(header);
		// Header bytes 2 and 3 are the big-endian body length, which leaves out the 20-byte
		// header, so the whole message is 20 plus that length.
		byte[] bytes = new byte[20 + (((header[2] & 0xff) << 8) | (header[3] & 0xff))];
		System.arraycopy(header, 0, bytes, 0, 20);
		input.readFully(bytes, 20, bytes.length - 20);
		return STUNMessage.parseBytes(bytes);
	}

	@Test
	public void tcpAllocationConnectsToAPeerAndRelaysOverTheBoundDataConnection() throws Exception
	{
		try (Socket control = new Socket(_host, 3478); ServerSocket peerListener = new ServerSocket(0, 1, InetAddress.getByName(_host)))
		{
			control.setSoTimeout(2000);
			peerListener.setSoTimeout(2000);
			// two requests in one segment get both their challenges, and the retry on the same
			// connection is allocated
			byte[] first = allocateRequest(STUNRequestedTransportAttribute.getTcpProtocol()).getBytes();
			byte[] second = allocateRequest(STUNRequestedTransportAttribute.getTcpProtocol()).getBytes();
			byte[] both = new byte[first.length + second.length];
			System.arraycopy(first, 0, both, 0, first.length);
			System.arraycopy(second, 0, both, first.length, second.length);
			// One write carries both requests back to back; two separate 401 replies show the
			// server framed each by its own length.
			control.getOutputStream().write(both);
			assertEquals(401, read(control).getErrorCode().getCode());
			STUNMessage challenge = read(control);
			assertEquals(401, challenge.getErrorCode().getCode());
			_realm = challenge.getRealm().getValue();
			// The signed retry goes over the same control connection, which the connect request
			// below then uses.
			write(control, sign(allocateRequest(STUNRequestedTransportAttribute.getTcpProtocol()), "RELAY_PASSWORD"));
			assertNotNull(read(control).getXorRelayedAddress());

			STUNConnectRequest connect = new STUNConnectRequest();
			connect.setXorPeerAddress(new STUNXorPeerAddressAttribute(_host, peerListener.getLocalPort(), connect.getTransactionId()));
			// The server opens a TCP connection to the peer's listener; accept returns once it
			// does, and only then is the reply with the connection id read.
			write(control, sign(connect, "RELAY_PASSWORD"));
			try (Socket peer = peerListener.accept())
			{
				peer.setSoTimeout(2000);
				STUNConnectionIdAttribute connectionId = read(control).getConnectionId();

				// A second connection to the same server port is bound to the peer's connection by
				// the id. After a success with no error code, raw bytes flow both ways without
				// STUN framing.
				try (Socket data = new Socket(_host, 3478))
				{
					data.setSoTimeout(2000);
					STUNConnectionBindRequest bind = new STUNConnectionBindRequest();
					bind.setConnectionId(connectionId);
					write(data, sign(bind, "RELAY_PASSWORD"));
					STUNMessage bound = read(data);
					assertEquals(STUNMessageType.SuccessResponse, bound.getMessageType());
					assertNull(bound.getErrorCode());

					data.getOutputStream().write(new byte[] { 1, 2, 3 });
					byte[] received = new byte[3];
					new DataInputStream(peer.getInputStream()).readFully(received);
					assertArrayEquals(new byte[] { 1, 2, 3 }, received);

					peer.getOutputStream().write(new byte[] { 7, 8 });
					InputStream input = data.getInputStream();
					// Reading one byte at a time avoids depending on both bytes arriving in a
					// single read.
					assertEquals(7, input.read());
					assertEquals(8, input.read());
				}
			}
		}
	}
}
