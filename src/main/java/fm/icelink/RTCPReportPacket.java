package fm.icelink;

/**
 * A sender or receiver report: the reporter's synchronization source, what comes before the report
 * blocks (sender information for a sender report), and up to 31 report blocks.
 */
public abstract class RTCPReportPacket extends RTCPPacket
{
	private long _synchronizationSource;
	private RTCPReportBlock[] _reportBlocks = new RTCPReportBlock[0];

	public long getSynchronizationSource()
	{
		return _synchronizationSource;
	}
	public void setSynchronizationSource(long value)
	{
		_synchronizationSource = value;
	}

	public RTCPReportBlock[] getReportBlocks()
	{
		return _reportBlocks;
	}
	public void setReportBlocks(RTCPReportBlock[] value)
	{
		_reportBlocks = (value == null) ? new RTCPReportBlock[0] : value;
	}

	/**
	 * The bytes between the synchronization source and the report blocks.
	 */
	abstract int getInfoLength();

	abstract void writeInfo(byte[] bytes, int offset);

	abstract void readInfo(byte[] bytes, int offset);

	@Override
	int getFirstByteValue()
	{
		return _reportBlocks.length;
	}

	@Override
	byte[] getBodyBytes()
	{
		byte[] bytes = new byte[4 + getInfoLength() + 24 * _reportBlocks.length];
		writeInt(bytes, 0, _synchronizationSource, 4);
		writeInfo(bytes, 4);
		for (int i = 0; i < _reportBlocks.length; i++)
		{
			_reportBlocks[i].write(bytes, 4 + getInfoLength() + 24 * i);
		}
		return bytes;
	}

	@Override
	void readBody(int firstByteValue, byte[] bytes, int offset, int length) throws Exception
	{
		if (length < 4 + getInfoLength() + 24 * firstByteValue)
		{
			throw new Exception("RTCP report is too short.");
		}
		_synchronizationSource = readInt(bytes, offset, 4);
		readInfo(bytes, offset + 4);
		_reportBlocks = new RTCPReportBlock[firstByteValue];
		for (int i = 0; i < firstByteValue; i++)
		{
			_reportBlocks[i] = RTCPReportBlock.read(bytes, offset + 4 + getInfoLength() + 24 * i);
		}
	}
}
