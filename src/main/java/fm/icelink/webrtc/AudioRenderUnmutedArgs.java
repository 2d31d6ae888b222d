/*
 * Names the audio render provider that was unmuted.
 */
package fm.icelink.webrtc;

public class AudioRenderUnmutedArgs
{
	private AudioRenderProvider _renderProvider;
	public AudioRenderProvider getRenderProvider() { return this._renderProvider; }
	public void setRenderProvider(AudioRenderProvider value) { this._renderProvider = value; }
}
