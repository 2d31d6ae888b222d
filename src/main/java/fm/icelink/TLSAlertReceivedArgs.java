package fm.icelink;

/**
 * An alert: level 1 = warning, 2 = fatal; description as in RFC 5246 (0 = close_notify).
 */
class TLSAlertReceivedArgs {
	private int _alertLevel;
	public int getAlertLevel() { return _alertLevel; }
	public void setAlertLevel(int value) { _alertLevel = value; }

	private int _alertDescription;
	public int getAlertDescription() { return _alertDescription; }
	public void setAlertDescription(int value) { _alertDescription = value; }
}
