/*
 * Base for audio output providers, with package-level wrappers around the abstract hooks.
 * initializeInternal and destroyInternal each run their hook at most once, under their own locks.
 * renderInternal zeroes the frame while muted and then calls render. mute and unmute keep the flag
 * under a third lock and raise their events only when the state actually changes.
 */
package fm.icelink.webrtc;

import fm.BitAssistant;
import fm.Delegate;
import fm.SingleAction;

/**
 * A provider of rendered audio data.
 * 
 */
public abstract class AudioRenderProvider extends RenderProvider
{
	private SingleAction<AudioRenderMutedArgs> _onMuted;
	public void addOnMuted(SingleAction<AudioRenderMutedArgs> value)
	{
		this._onMuted = Delegate.combine(this._onMuted, value);
	}
	public void removeOnMuted(SingleAction<AudioRenderMutedArgs> value)
	{
		this._onMuted = Delegate.remove(this._onMuted, value);
	}
	
	private SingleAction<AudioRenderUnmutedArgs> _onUnmuted;
	public void addOnUnmuted(SingleAction<AudioRenderUnmutedArgs> value)
	{
		this._onUnmuted = Delegate.combine(this._onUnmuted, value);
	}
	public void removeOnUnmuted(SingleAction<AudioRenderUnmutedArgs> value)
	{
		this._onUnmuted = Delegate.remove(this._onUnmuted, value);
	}
	
	private int __channels;
	/**
	 * The channel count for the data that will be rendered.
	 */
	public int getChannels() { return this.__channels; }
	
	private int __clockRate;
	/**
	 * The clock rate for the data that will be rendered.
	 */
	public int getClockRate() { return this.__clockRate; }
	
	/**
	 * This starts false, so a new provider is unmuted; reads and writes go through __mutedLock.
	 */
	private boolean __isMuted;
	/**
	 * Whether the provider is currently muted.
	 */
	public boolean getIsMuted()
	{
		synchronized (this.__mutedLock)
		{
			return this.__isMuted;
		}
	}
	
	private Object __mutedLock;
	
	
	/**
	 * This is true only while renderInternal is inside render, and the finally block clears it
	 * even if render throws.
	 */
	private boolean __isRendering;
	/**
	 * Whether the provider is currently rendering.
	 */
	public boolean getIsRendering() { return this.__isRendering; }
	
	private boolean __initialized;
	/**
	 * Whether the render provider has been initialized.
	 */
	public boolean getIsInitialized()
	{
		synchronized (this.__initializedLock)
		{
			return this.__initialized;
		}
	}
	
	private Object __initializedLock;
	
	private boolean __destroyed;
	/**
	 * Whether the render provider was destroyed.
	 */
	public boolean getIsDestroyed()
	{
		synchronized (this.__destroyedLock)
		{
			return this.__destroyed;
		}
	}
	
	private Object __destroyedLock;
	
	protected AudioRenderProvider()
	{
		this.__mutedLock = new Object();
		this.__initialized = false;
		this.__destroyed = false;
		this.__initializedLock = new Object();
		this.__destroyedLock = new Object();
	}
	
	/**
	 * Destroy the provider.
	 */
	public abstract void destroy() throws Exception;
	
	/**
	 * The flag is set before destroy runs, so if destroy throws, the provider still reports
	 * destroyed and later calls return false. The lock is held during destroy, so getIsDestroyed
	 * waits until it finishes.
	 */
	boolean destroyInternal() throws Exception
	{
		synchronized (this.__destroyedLock)
		{
			if (this.__destroyed)
			{
				return false;
			}
			this.__destroyed = true;
			this.destroy();
		}
		return true;
	}
	
	/**
	 * Initialize the provider.
	 * @param renderArgs The initialization arguments.
	 */
	public abstract void initialize(AudioRenderInitializeArgs renderArgs) throws Exception;
	
	/**
	 * The clock rate and channels are stored before the initialize hook runs, so a subclass can
	 * read getClockRate and getChannels inside initialize. A second call returns false and keeps
	 * the first values.
	 */
	boolean initializeInternal(AudioRenderInitializeArgs renderArgs) throws Exception
	{
		synchronized (this.__initializedLock)
		{
			if (this.__initialized)
			{
				return false;
			}
			this.__initialized = true;
			
			this.__clockRate = renderArgs.getClockRate();
			this.__channels = renderArgs.getChannels();
			
			this.initialize(renderArgs);
		}
		return true;
	}
	
	/**
	 * Mute the provider.
	 */
	public boolean mute()
	{
		synchronized (this.__mutedLock)
		{
			if (this.__isMuted)
			{
				return false;
			}
			this.__isMuted = true;
		}
		// The handler is copied to a local and invoked after the lock is released, and only on a
		// real change, so a repeated mute returns false without an event.
		SingleAction<AudioRenderMutedArgs> onMuted = this._onMuted;
		if (onMuted != null)
		{
			AudioRenderMutedArgs args = new AudioRenderMutedArgs();
			args.setRenderProvider(this);
			onMuted.invoke(args);
		}
		return true;
	}
	
	/**
	 * Render audio data.
	 * @param frame The audio data to render.
	 */
	public abstract void render(AudioBuffer frame) throws Exception;
	
	void renderInternal(AudioBuffer frame) throws Exception
	{
		try
		{
			this.__isRendering = true;
			
			// Muting overwrites the caller's bytes from index to index plus length with zeros in
			// place, so render still runs and outputs silence rather than being skipped.
			if (this.getIsMuted())
			{
				BitAssistant.set(frame.getData(), frame.getIndex(), frame.getLength(), (byte)0);
			}
			
			this.render(frame);
		}
		finally
		{
			this.__isRendering = false;
		}
	}
	
	/**
	 * Unmute the provider.
	 */
	public boolean unmute()
	{
		synchronized (this.__mutedLock)
		{
			if (this.__isMuted == false)
			{
				return false;
			}
			this.__isMuted = false;
		}
		// Same as mute: the event is raised outside the lock and only on a real transition from
		// muted to unmuted.
		SingleAction<AudioRenderUnmutedArgs> onUnmuted = this._onUnmuted;
		if (onUnmuted != null)
		{
			AudioRenderUnmutedArgs args = new AudioRenderUnmutedArgs();
			args.setRenderProvider(this);
			onUnmuted.invoke(args);
		}
		return true;
	}
}
