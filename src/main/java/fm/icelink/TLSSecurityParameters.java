package fm.icelink;

/**
 * The security parameters of a connection: whether this side is the client (entity 1) or the
 * server (entity 0) and, once the handshake is complete, the randoms and the master secret.
 */
class TLSSecurityParameters {
	private byte[] _clientRandom;
	public byte[] getClientRandom() { return _clientRandom; }
	public void setClientRandom(byte[] value) { _clientRandom = value; }

	private byte[] _serverRandom;
	public byte[] getServerRandom() { return _serverRandom; }
	public void setServerRandom(byte[] value) { _serverRandom = value; }

	private byte[] _masterSecret;
	public byte[] getMasterSecret() { return _masterSecret; }
	public void setMasterSecret(byte[] value) { _masterSecret = value; }

	private int _entity;
	public int getEntity() { return _entity; }
	public void setEntity(int value) { _entity = value; }
}
