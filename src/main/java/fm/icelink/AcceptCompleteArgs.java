/*
 * Event arguments naming the offer or answer whose acceptance has finished.
 */
package fm.icelink;

public class AcceptCompleteArgs extends LinkArgs
{
	private OfferAnswer _offerAnswer;

	public OfferAnswer getOfferAnswer() { return _offerAnswer; }
	public void setOfferAnswer(OfferAnswer value) { _offerAnswer = value; }
}
