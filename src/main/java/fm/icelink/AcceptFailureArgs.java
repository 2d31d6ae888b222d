/*
 * Event arguments for a failed accept, holding the offer or answer involved and the exception that
 * caused the failure.
 */
package fm.icelink;

public class AcceptFailureArgs extends LinkArgs
{
	private OfferAnswer _offerAnswer;
	private Exception _exception;

	public OfferAnswer getOfferAnswer() { return _offerAnswer; }
	public void setOfferAnswer(OfferAnswer value) { _offerAnswer = value; }

	public Exception getException() { return _exception; }
	public void setException(Exception value) { _exception = value; }
}
