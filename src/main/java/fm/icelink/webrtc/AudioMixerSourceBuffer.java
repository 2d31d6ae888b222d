/*
 * Holds at most one frame under a lock; get returns it and clears it, so each frame that is put is
 * read at most once.
 */
package fm.icelink.webrtc;

class AudioMixerSourceBuffer
{
	private Object __lock;
	
	private byte[] __buffer;
	
	public AudioMixerSourceBuffer()
	{
		this.__lock = new Object();
		
		this.__buffer = null;
	}
	
	public byte[] get()
	{
		synchronized (this.__lock)
		{
			byte[] result = this.__buffer;
			this.__buffer = null;
			return result;
		}
	}
	
	public void put(byte[] buffer)
	{
		synchronized (this.__lock)
		{
			this.__buffer = buffer;
		}
	}
}
