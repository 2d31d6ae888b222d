package fm.icelink.webrtc;

/**
 * How video fits its view: whole with bars (Contain), filling it cropped (Cover), or stretched.
 */
public enum LayoutScale
{
	Contain,
	Cover,
	Stretch
}
