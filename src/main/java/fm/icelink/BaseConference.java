package fm.icelink;

import fm.Dynamic;
import fm.Holder;
import fm.IntegerHolder;

/**
 * The settings a conference hands each of its links; a link keeps its own copy.
 */
public abstract class BaseConference extends Dynamic
{
	private String[] _serverAddresses;
	private Stream[] _streams = new Stream[0];
	private String[] _relayUsernames;
	private String[] _relayRealms;
	private String[] _relayPasswords;
	private Certificate _dtlsCertificate;
	private CandidateMode _candidateMode = CandidateMode.Late;
	private int _earlyCandidatesTimeout = 1000;
	private boolean _suppressPrivateCandidates;
	private boolean _suppressPublicCandidates;
	private boolean _suppressRelayCandidates;
	private VirtualAdapter[] _virtualAdapters;
	private int _rtpPortMin = 49152;
	private int _rtpPortMax = 65535;

	/**
	 * STUN/TURN servers, each "host" or "host:port".
	 */
	public String[] getServerAddresses() { return _serverAddresses; }
	public void setServerAddresses(String[] value) { _serverAddresses = value; }

	public Stream[] getStreams() { return _streams; }
	public void setStreams(Stream[] value) { _streams = value; }

	/**
	 * TURN credentials, one entry per server address.
	 */
	public String[] getRelayUsernames() { return _relayUsernames; }
	public void setRelayUsernames(String[] value) { _relayUsernames = value; }

	public void setRelayUsername(String value) { setRelayUsernames(new String[] { value }); }

	public String[] getRelayRealms() { return _relayRealms; }
	public void setRelayRealms(String[] value) { _relayRealms = value; }

	public String[] getRelayPasswords() { return _relayPasswords; }
	public void setRelayPasswords(String[] value) { _relayPasswords = value; }

	public void setRelayPassword(String value) { setRelayPasswords(new String[] { value }); }

	/**
	 * Null lets the link generate one when DTLS is offered.
	 */
	public Certificate getDtlsCertificate() { return _dtlsCertificate; }
	public void setDtlsCertificate(Certificate value) { _dtlsCertificate = value; }

	public CandidateMode getCandidateMode() { return _candidateMode; }
	public void setCandidateMode(CandidateMode value) { _candidateMode = value; }

	/**
	 * Milliseconds an offer or answer waits for candidates in early mode.
	 */
	public int getEarlyCandidatesTimeout() { return _earlyCandidatesTimeout; }
	public void setEarlyCandidatesTimeout(int value) { _earlyCandidatesTimeout = value; }

	public boolean getSuppressPrivateCandidates() { return _suppressPrivateCandidates; }
	public void setSuppressPrivateCandidates(boolean value) { _suppressPrivateCandidates = value; }

	public boolean getSuppressPublicCandidates() { return _suppressPublicCandidates; }
	public void setSuppressPublicCandidates(boolean value) { _suppressPublicCandidates = value; }

	public boolean getSuppressRelayCandidates() { return _suppressRelayCandidates; }
	public void setSuppressRelayCandidates(boolean value) { _suppressRelayCandidates = value; }

	/**
	 * When set, links use these adapters instead of the machine's network interfaces.
	 */
	public VirtualAdapter[] getVirtualAdapters() { return _virtualAdapters; }
	public void setVirtualAdapters(VirtualAdapter[] value) { _virtualAdapters = value; }

	/**
	 * The range local RTP ports are drawn from.
	 */
	public int getRtpPortMin() { return _rtpPortMin; }
	public void setRtpPortMin(int value) { _rtpPortMin = value; }

	public int getRtpPortMax() { return _rtpPortMax; }
	public void setRtpPortMax(int value) { _rtpPortMax = value; }

	/**
	 * Copies these settings, all but the server addresses and streams, to another conference or
	 * link.
	 */
	void copySettingsTo(BaseConference target)
	{
		target.setRelayUsernames(getRelayUsernames());
		target.setRelayRealms(getRelayRealms());
		target.setRelayPasswords(getRelayPasswords());
		target.setDtlsCertificate(getDtlsCertificate());
		target.setCandidateMode(getCandidateMode());
		target.setEarlyCandidatesTimeout(getEarlyCandidatesTimeout());
		target.setSuppressPrivateCandidates(getSuppressPrivateCandidates());
		target.setSuppressPublicCandidates(getSuppressPublicCandidates());
		target.setSuppressRelayCandidates(getSuppressRelayCandidates());
		target.setVirtualAdapters(getVirtualAdapters());
		target.setRtpPortMin(getRtpPortMin());
		target.setRtpPortMax(getRtpPortMax());
	}

	/**
	 * Splits "host:port", "[IPv6]:port" or a bare host; the port defaults to 3478, STUN's.
	 */
	public static void parseAddress(String address, Holder<String> host, IntegerHolder port)
	{
		String h = address;
		int p = 3478;
		int colon = address.lastIndexOf(':');
		if (address.startsWith("["))
		{
			int close = address.indexOf(']');
			h = address.substring(1, close);
			if (colon > close)
			{
				p = Integer.parseInt(address.substring(colon + 1));
			}
		}
		else if (colon >= 0 && colon == address.indexOf(':'))
		{
			h = address.substring(0, colon);
			p = Integer.parseInt(address.substring(colon + 1));
		}
		host.setValue(h);
		port.setValue(p);
	}
}
