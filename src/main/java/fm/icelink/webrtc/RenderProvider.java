package fm.icelink.webrtc;

/**
 * A provider that renders media: to this device, or (the Remote* ones) to a link's peer.
 */
public abstract class RenderProvider
{
}
