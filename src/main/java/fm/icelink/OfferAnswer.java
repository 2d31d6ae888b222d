/*
 * Carries an offer or answer between peers as JSON with three keys: isOffer, sdpMessage and
 * tieBreaker. toJson writes all three, and fromJson rebuilds the object from them, treating absent
 * keys leniently.
 */
package fm.icelink;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * An SDP offer or answer as it travels between peers, with the sender's tie breaker. Its text
 * form is JSON.
 */
public class OfferAnswer
{
	private boolean _isOffer;
	private String _sdpMessage;
	private String _tieBreaker;

	public boolean getIsOffer()
	{
		return _isOffer;
	}
	public void setIsOffer(boolean value)
	{
		_isOffer = value;
	}

	public String getSdpMessage()
	{
		return _sdpMessage;
	}
	public void setSdpMessage(String value)
	{
		_sdpMessage = value;
	}

	public String getTieBreaker()
	{
		return _tieBreaker;
	}
	public void setTieBreaker(String value)
	{
		_tieBreaker = value;
	}

	public String toJson()
	{
		JSONObject json = new JSONObject();
		// Stored as a Boolean so fromJson's Boolean.TRUE check reads it back as true.
		json.put("isOffer", Boolean.valueOf(_isOffer));
		json.put("sdpMessage", _sdpMessage);
		json.put("tieBreaker", _tieBreaker);
		return json.toJSONString();
	}

	public static OfferAnswer fromJson(String offerAnswerJson) throws Exception
	{
		Object parsed = JSONValue.parse(offerAnswerJson);
		// JSONValue.parse gives null for malformed text, so both that and valid JSON that is not
		// an object, such as an array or number, end here.
		if (!(parsed instanceof JSONObject))
		{
			throw new Exception("Invalid offer/answer JSON.");
		}
		JSONObject json = (JSONObject)parsed;
		OfferAnswer offerAnswer = new OfferAnswer();
		// A missing or non-boolean isOffer reads as false rather than failing.
		offerAnswer.setIsOffer(Boolean.TRUE.equals(json.get("isOffer")));
		// An absent key gives null; a value that is not a string makes the cast throw
		// ClassCastException.
		offerAnswer.setSdpMessage((String)json.get("sdpMessage"));
		offerAnswer.setTieBreaker((String)json.get("tieBreaker"));
		return offerAnswer;
	}
}
