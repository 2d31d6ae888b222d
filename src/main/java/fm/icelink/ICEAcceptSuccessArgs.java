/*
 * Passed to an accept's success callback with the resulting media streams and the offer or answer;
 * handlers can only read both.
 */
package fm.icelink;

class ICEAcceptSuccessArgs extends fm.Dynamic
{
	private ICEMediaStream[] _mediaStreams;
	public ICEMediaStream[] getMediaStreams()
	{
		return _mediaStreams;
	}
	void setMediaStreams(ICEMediaStream[] value)
	{
		_mediaStreams = value;
	}

	private OfferAnswer _offerAnswer;
	public OfferAnswer getOfferAnswer()
	{
		return _offerAnswer;
	}
	void setOfferAnswer(OfferAnswer value)
	{
		_offerAnswer = value;
	}
}
