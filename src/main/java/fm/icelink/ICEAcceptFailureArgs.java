/*
 * Passed to an accept's failure callback, pairing the raised exception with the offer or answer;
 * its setters are package-private.
 */
package fm.icelink;

class ICEAcceptFailureArgs extends fm.Dynamic
{
	private Exception _exception;
	public Exception getException()
	{
		return _exception;
	}
	void setException(Exception value)
	{
		_exception = value;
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
