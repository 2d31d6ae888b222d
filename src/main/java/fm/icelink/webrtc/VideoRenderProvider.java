package fm.icelink.webrtc;

/**
 * A provider of rendered video frames.
 */
public abstract class VideoRenderProvider extends RenderProvider
{
	/**
	 * The control (an Android View) that shows the video, or null.
	 */
	public abstract Object getControl();

	/**
	 * Render a video frame.
	 */
	public abstract void render(VideoBuffer frame) throws Exception;

	/**
	 * Destroy the provider.
	 */
	public abstract void destroy() throws Exception;
}
