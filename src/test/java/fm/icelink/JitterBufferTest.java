package fm.icelink;

import static org.junit.Assert.*;

import java.util.ArrayList;
import org.junit.Test;

public class JitterBufferTest
{
	private static ArrayList<Integer> _out = new ArrayList<Integer>();

	// as Link.onAgentReceiveRTP feeds and drains it
	private static void receive(JitterBuffer buffer, int sequenceNumber)
	{
		RTPPacket packet = new RTPPacket();
		packet.setSequenceNumber(sequenceNumber);
		JitterBufferPacket bufferPacket = new JitterBufferPacket();
		bufferPacket.setPacket(packet);
		buffer.addPacket(bufferPacket);
		for (int i = 0; i < buffer.getMaxDepth(); i++)
		{
			JitterBufferPacket removed = buffer.removePacket();
			if (removed == null)
			{
				break;
			}
			_out.add(removed.getPacket().getSequenceNumber());
		}
	}

	@Test
	public void packetsComeOutInOrderAndLateOnesAreDropped()
	{
		_out.clear();
		JitterBuffer buffer = new JitterBuffer(3);
		for (int sequenceNumber : new int[] { 65534, 0, 65535, 1, 65535, 3, 4, 2, 6, 6, 7, 8, 5, 9 })
		{
			receive(buffer, sequenceNumber);
		}
		// 2 fills its gap before the buffer is full; 5 comes after a full buffer gave up on it,
		// the second 65535 after 65535 was given back, the second 6 while 6 is held
		assertEquals("[65534, 65535, 0, 1, 2, 3, 4, 6, 7, 8, 9]", _out.toString());
	}
}
