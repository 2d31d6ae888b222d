package fm.icelink;

import java.util.ArrayList;

/**
 * Puts received RTP packets back in sequence order. A packet is given back once it is the next in
 * sequence; across a gap (a packet lost or still on its way) the buffer waits until it holds its
 * maximum depth of packets, then skips ahead. The first packet also waits for a full buffer, so
 * that packets overtaken at the start still come out in order. Packets at or before the last one
 * given back are late and dropped, as are duplicates.
 */
public class JitterBuffer
{
	private int _maxDepth;
	private String _name;
	private ArrayList<JitterBufferPacket> _packets = new ArrayList<JitterBufferPacket>();
	private int _lastSequenceNumber = -1;

	public JitterBuffer(int maxDepth)
	{
		_maxDepth = maxDepth;
	}

	public int getMaxDepth()
	{
		return _maxDepth;
	}

	public void setName(String value)
	{
		_name = value;
	}

	/**
	 * How far b comes after a in the 16-bit sequence space: positive when after, negative when
	 * before, 0 when equal.
	 */
	private static int distance(int a, int b)
	{
		return (short)(b - a);
	}

	public synchronized void addPacket(JitterBufferPacket packet)
	{
		int sequenceNumber = packet.getPacket().getSequenceNumber();
		if (_lastSequenceNumber >= 0 && distance(_lastSequenceNumber, sequenceNumber) <= 0)
		{
			fm.Log.debugFormat("Jitter buffer {0} dropped late packet {1}.", new String[] { _name, Integer.toString(sequenceNumber) });
			return;
		}
		int i = _packets.size();
		while (i > 0)
		{
			int d = distance(_packets.get(i - 1).getPacket().getSequenceNumber(), sequenceNumber);
			if (d == 0)
			{
				return;
			}
			if (d > 0)
			{
				break;
			}
			i--;
		}
		_packets.add(i, packet);
	}

	/**
	 * Null when the next packet is not due yet.
	 */
	public synchronized JitterBufferPacket removePacket()
	{
		if (_packets.size() == 0)
		{
			return null;
		}
		JitterBufferPacket packet = _packets.get(0);
		boolean next = _lastSequenceNumber >= 0 && distance(_lastSequenceNumber, packet.getPacket().getSequenceNumber()) == 1;
		if (!next && _packets.size() < _maxDepth)
		{
			return null;
		}
		_packets.remove(0);
		_lastSequenceNumber = packet.getPacket().getSequenceNumber();
		return packet;
	}
}
