/*
 * Hands the offer or answer to an accept's completion callback; only package code can set it.
 */
package fm.icelink;

class ICEAcceptCompleteArgs extends fm.Dynamic
{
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
