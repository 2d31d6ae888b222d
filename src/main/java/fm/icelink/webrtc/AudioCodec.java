package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.IntegerExtensions;
import fm.Log;
import fm.MathAssistant;
import fm.StringExtensions;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.RTPPacket;

/**
 * A WebRTC audio codec.
 *
 */
public abstract class AudioCodec extends Codec
{
	/**
	 * Captured audio is always treated as 48 kHz stereo. Packet sizes and resampling below are
	 * derived from these values.
	 */
	private static int _millisecondsPerSecond = 1000;
	private static int __captureClockRate = 48000;
	private static int __captureChannels = 2;

	private int _bytesPerSample;
	public int getBytesPerSample() { return this._bytesPerSample; }
	private void setBytesPerSample(int value) { this._bytesPerSample = value; }

	private int _channels;
	/**
	 * The number of channels in the codec.
	 */
	public int getChannels() { return this._channels; }
	private void setChannels(int value) { this._channels = value; }
	
	private byte[] _packetOverflow;
	private int _packetOverflowLength;
	
	private int _packetSize;
	/**
	 * The packet size (in bytes) for the codec.
	 */
	public int getPacketSize() { return this._packetSize; }
	private void setPacketSize(int value) { this._packetSize = value; }
    
	private int _packetTime;
	/**
	 * The packet time (in milliseconds) for the codec.
	 */
	public int getPacketTime() { return this._packetTime; }
	private void setPacketTime(int value) { this._packetTime = value; }
	
	private Resampler __resampler;
	Resampler getResampler() { return this.__resampler; }
	private void setResampler(Resampler value) { this.__resampler = value; }
	
	public AudioCodec(int packetTime)
	{
		// Defaults to 2 bytes per sample.
		this(packetTime, 2);
	}

	/**
	 * Packet size is the byte count of one packet time of captured audio. For example, 48000 Hz ×
	 * 2 channels × 2 bytes × 20 ms / 1000 = 3840 bytes. A packet time or sample size of zero or
	 * less gives a packet size of 0. That turns off repackaging and leaves the overflow buffer
	 * null.
	 */
	public AudioCodec(int packetTime, int bytesPerSample)
	{
		this._packetOverflow = null;
		this._packetOverflowLength = 0;
		
		this.setPacketTime(packetTime);
		this.setBytesPerSample(bytesPerSample);
		
		// without a packet time or sample size, frames are encoded whole
		if (this.getPacketTime() <= 0 ||
		    this.getBytesPerSample() <= 0)
		{
			this.setPacketSize(0);
		}
		else
		    {
			// compute packet size
			this.setPacketSize(AudioCodec.getCaptureClockRate() * AudioCodec.getCaptureChannels() * this.getBytesPerSample() * this.getPacketTime() / AudioCodec._millisecondsPerSecond);
			
			// initialize packet overflow buffer
			this._packetOverflow = new byte[this.getPacketSize()];
		}
	}
		
	/**
	 * The encoding name is upper-cased, so "opus", 48000, 2 gives "OPUS:48000:2".
	 */
	public static String createKey(String encodingName, int clockRate, int channels)
	{
		return StringExtensions.format("{0}:{1}:{2}", StringExtensions.toUpper(encodingName), IntegerExtensions.toString(clockRate), IntegerExtensions.toString(channels));
	}
	
	/**
	 * Decode an audio frame.
	 * @param encodedFrame The encoded audio frame.
	 * @return The decoded audio frame.
	 */
	public abstract AudioBuffer decode(byte[] encodedFrame);
	
	/**
	 * Returns null instead of throwing when the codec is being destroyed or decode fails, and logs
	 * the failure. The decoding flag is cleared in every case.
	 */
	AudioBuffer decodeInternal(byte[] encodedFrame)
	{
		this.__decoding = true;
		try
		    {
			if (this.__destroying)
			{
				return null;
			}
			
			// decode
			return this.decode(encodedFrame);
		}
		catch (Exception exception)
		{
			Log.error(StringExtensions.format("Could not decode audio frame ({0}).", this.getKey()), exception);
			return null;
		}
		finally
		{
			this.__decoding = false;
		}
	}
	
	/**
	 * Depacketize an RTP packet.
	 * @param packet The packet.
	 * @return A encoded audio frame.
	 */
	public abstract byte[] depacketize(RTPPacket packet);
	
	/**
	 * Encode an audio frame.
	 * @param audioBuffer The audio frame to encode.
	 * @return The encoded audio frame.
	 */
	public abstract byte[] encode(AudioBuffer audioBuffer);
	
	/**
	 * Splits captured audio into packet-sized chunks and encodes each one. Bytes that do not fill
	 * a whole packet are held in the overflow buffer and used first on the next call. Returns null
	 * while still accumulating, while destroying, or after a logged failure, so callers must
	 * handle null. Example with 3840-byte packets: 1000 held bytes plus a 5000-byte buffer give
	 * floor(6000 / 3840) = 1 packet (1000 held + 2840 new bytes), and 2160 bytes are held for next
	 * time.
	 */
	byte[][] encodeInternal(AudioBuffer audioBuffer) throws Exception
	{
		this.__encoding = true;
		try
		    {
			if (this.__destroying)
			{
				return null;
			}
			
			// compute output buffer size
			int packetSize = this.getPacketSize();
			// With a packet size of 0 the overflow buffer is never touched.
			if (packetSize == 0)
			{
				// repackaging is not required, encode whole buffer
				return new byte[][] {this.resampleAndEncode(audioBuffer)};
			}
	        
			// repackaging required
			byte[] bufferData = audioBuffer.getData();
			int bufferIndex = audioBuffer.getIndex();
			int bufferLength = audioBuffer.getLength();
	        
			// check packet overflow
			if (this._packetOverflowLength + bufferLength < packetSize)
			{
				// copy, then expect more data
				BitAssistant.copy(bufferData, bufferIndex, this._packetOverflow, this._packetOverflowLength, bufferLength);
				this._packetOverflowLength += bufferLength;
				return null;
			}
	        
			// determine number of packets for this audio buffer
			int bufferPackets = (int)MathAssistant.floor((float)(this._packetOverflowLength + bufferLength) / this.getPacketSize());
			
			// create packets
			byte[][] bufferPacketArr = new byte[bufferPackets][];
			int packetIndex = 0;
	
			// check packet overflow
			if (this._packetOverflowLength > 0)
			{
				// copy overflow
				byte[] overflowBuffer = null;
				// Always positive, because the held bytes are fewer than one packet.
				int overflowBufferSize = this._packetOverflowLength;
				int overflowRequiredSize = packetSize - overflowBufferSize;
	            
				// copy and encode
				overflowBuffer = new byte[this.getPacketSize()];
				BitAssistant.copy(this._packetOverflow, 0, overflowBuffer, 0, overflowBufferSize);
				BitAssistant.copy(bufferData, bufferIndex, overflowBuffer, overflowBufferSize, overflowRequiredSize);
				// The first packet gets its own array because its bytes come from both the
				// overflow and the new buffer.
				AudioBuffer packetAudioBuffer = audioBuffer.clone(overflowBuffer, 0, ArrayExtensions.getLength(overflowBuffer));
				bufferPacketArr[packetIndex++] = this.resampleAndEncode(packetAudioBuffer);
				
				// continue
				bufferIndex += overflowRequiredSize;
				bufferLength -= overflowRequiredSize;
				
				// indicate that the overflow was used
				this._packetOverflowLength = 0;
			}
			
			// encode segments
			while (bufferLength >= packetSize)
			{
				// Each remaining full packet is taken from the caller's array at the running
				// offset.
				AudioBuffer packetAudioBuffer = audioBuffer.clone(bufferData, bufferIndex, packetSize);
				bufferPacketArr[packetIndex++] = this.resampleAndEncode(packetAudioBuffer);
	            
				// continue
				bufferIndex += packetSize;
				bufferLength -= packetSize;
			}
			
			// copy overflow
			if (bufferLength > 0)
			{
				// copy
				BitAssistant.copy(bufferData, bufferIndex, this._packetOverflow, 0, bufferLength);
				
				// continue
				this._packetOverflowLength = bufferLength;
			}
			
			return bufferPacketArr;
		}
		catch (Exception exception)
		{
			Log.error(StringExtensions.format("Could not encode audio frame ({0}).", this.getKey()), exception);
			return null;
		}
		finally
		{
			this.__encoding = false;
		}
	}
	
	/**
	 * The resampler is created on first use, and only when the codec clock rate differs from 48
	 * kHz. Otherwise it stays null. Channel conversion from the capture channel count runs on
	 * every call. A failed conversion throws, and encodeInternal logs it and returns null.
	 */
	byte[] resampleAndEncode(AudioBuffer audioBuffer) throws Exception
	{
		// resample if needed
		if (this.getResampler() == null && super.getClockRate() != AudioCodec.getCaptureClockRate())
		{
			Log.info(StringExtensions.format("Captured audio will be resampled from {0}Hz to {1}Hz for {2}.", IntegerExtensions.toString(AudioCodec.getCaptureClockRate()), IntegerExtensions.toString(super.getClockRate()), this.getKey()));
			this.setResampler(new Resampler(AudioCodec.getCaptureClockRate(), super.getClockRate()));
		}
		
		// resample and convert
		if (Resampler.resampleAndConvert(audioBuffer, this.getResampler(), AudioCodec.getCaptureChannels(), this.getChannels()))
		{
			// encode
			return this.encode(audioBuffer);
		}
		else
		{
			// conversion failed
			throw new Exception("Could not resample/convert captured audio.");
		}
	}
	
	/**
	 * Same format as createKey, so it equals AudioRegistration.getKey for the same encoding, clock
	 * rate and channels.
	 */
	public String getKey()
	{
		return AudioCodec.createKey(super.getEncodingName(), super.getClockRate(), this.getChannels());
	}
	
	/**
	 * Packetize some audio data.
	 * @param frameData The encoded frame.
	 * @return The packets.
	 */
	public abstract RTPPacket[] packetize(byte[] frameData);
	
	/**
	 * Initialize the codec.
	 * @param usage The usage of the codec.
	 * @param conference The conference to which the codec belongs.
	 * @param link The link that the codec should associate with.
	 * @param peerId The ID of the peer.
	 * @param peerState The state of the peer.
	 * @param encodingName The encoding name.
	 * @param clockRate The decoding clock rate.
	 * @param channels The number of channels.
	 */
	public boolean initialize(CodecUsage usage, Conference conference, Link link, String peerId, Object peerState, String encodingName, int clockRate, int channels) throws Exception
	{
		// initialize base
		if (super.initializeBase(usage, conference, link, peerId, peerState, encodingName, clockRate))
		{
			// validate
			if (channels <= 0)
			{
				// This check runs only after base initialization succeeded, so an invalid count
				// throws with the base already set up.
				throw new Exception("Invalid channel count.");
			}
			
			// set channel count
			this.setChannels(channels);
			
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public String toString()
	{
		return StringExtensions.format("{0}, {1}Hz, {2}-channel", super.getEncodingName(), IntegerExtensions.toString(super.getClockRate()), IntegerExtensions.toString(this.getChannels()));
	}
	
	public static int getCaptureChannels() { return __captureChannels; }
	
	/**
	 * The captured audio sampling rate.
	 */
	public static int getCaptureClockRate() { return __captureClockRate; }
}
