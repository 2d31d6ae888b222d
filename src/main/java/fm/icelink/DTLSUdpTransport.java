/*
 * Carries a DTLS handshake over datagrams that arrive and leave elsewhere. deliverReceivedPacket
 * queues incoming packets, receive takes them off the queue with a timeout, and send hands a copy
 * of each outgoing datagram to the send action. After close, send and receive throw and newly
 * delivered packets are dropped.
 */
package fm.icelink;

import fm.SingleAction;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * DTLS over the component's UDP path: packets are handed in by deliverReceivedPacket and
 * sent through the given action.
 */
class DTLSUdpTransport implements DTLSDatagramTransport {
	// IPv4 and UDP headers
	private static final int __headerLength = 28;

	private int _mtu;
	private SingleAction<byte[]> _sendPacket;
	private LinkedBlockingQueue<byte[]> _receivedPackets = new LinkedBlockingQueue<byte[]>();
	private volatile boolean _closed;

	public DTLSUdpTransport(int mtu, SingleAction<byte[]> sendPacket) {
		_mtu = mtu;
		_sendPacket = sendPacket;
	}

	public void deliverReceivedPacket(byte[] packet) {
		if (!_closed) {
			_receivedPackets.offer(packet);
		}
	}

	public int getReceiveLimit() {
		// Both limits leave room for the 28 header bytes; for example, an MTU of 1500 gives 1472.
		return _mtu - __headerLength;
	}

	public int getSendLimit() {
		return _mtu - __headerLength;
	}

	public int receive(byte[] buffer, int offset, int length, int waitMillis) throws IOException {
		if (_closed) {
			throw new IOException("Transport is closed.");
		}
		byte[] packet;
		try {
			packet = _receivedPackets.poll(waitMillis, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException ex) {
			throw new InterruptedIOException();
		}
		if (packet == null) {
			// Returns -1 when nothing arrives within waitMillis.
			return -1;
		}
		// A packet longer than the space given is cut to length, and its remaining bytes are lost.
		int received = Math.min(length, packet.length);
		System.arraycopy(packet, 0, buffer, offset, received);
		return received;
	}

	public void send(byte[] buffer, int offset, int length) throws IOException {
		if (_closed) {
			throw new IOException("Transport is closed.");
		}
		// A copy is sent, so the caller may reuse its buffer.
		_sendPacket.invoke(Arrays.copyOfRange(buffer, offset, offset + length));
	}

	public void close() {
		_closed = true;
		_receivedPackets.clear();
	}
}
