package fm.icelink;

import fm.ArrayExtensions;
import fm.Delegate;
import fm.EmptyAction;
import fm.IntegerExtensions;
import fm.Log;
import fm.SingleAction;

import java.util.ArrayList;

/**
 * Represents the default DTLS client.
 */
class DTLSClient extends TLSPeer {
	/**
	 * Events.
	 */

	private SingleAction<TLSCipherSuiteReceivedArgs> _cipherSuiteReceived;
	/**
	 * Raised when a cipher suite is received.
	 *
	 * @param value The delegate.
	 */
	public void addCipherSuiteReceived(SingleAction<TLSCipherSuiteReceivedArgs> value) { _cipherSuiteReceived = Delegate.combine(_cipherSuiteReceived, value); }
	/**
	 * Raised when a cipher suite is received.
	 *
	 * @param value The delegate.
	 */
	public void removeCipherSuiteReceived(SingleAction<TLSCipherSuiteReceivedArgs> value) { _cipherSuiteReceived = Delegate.remove(_cipherSuiteReceived, value); }

	private SingleAction<TLSCompressionMethodReceivedArgs> _compressionMethodReceived;
	/**
	 * Raised when a compression method is received.
	 *
	 * @param value The delegate.
	 */
	public void addCompressionMethodReceived(SingleAction<TLSCompressionMethodReceivedArgs> value) { _compressionMethodReceived = Delegate.combine(_compressionMethodReceived, value); }
	/**
	 * Raised when a compression method is received.
	 *
	 * @param value The delegate.
	 */
	public void removeCompressionMethodReceived(SingleAction<TLSCompressionMethodReceivedArgs> value) { _compressionMethodReceived = Delegate.remove(_compressionMethodReceived, value); }

	private EmptyAction _handshakeCompleted;
	/**
	 * Raised after the handshake is completed.
	 *
	 * @param value The delegate.
	 */
	public void addHandshakeCompleted(EmptyAction value) { _handshakeCompleted = Delegate.combine(_handshakeCompleted, value); }
	/**
	 * Raised after the handshake is completed.
	 *
	 * @param value The delegate.
	 */
	public void removeHandshakeCompleted(EmptyAction value) { _handshakeCompleted = Delegate.remove(_handshakeCompleted, value); }

	private SingleAction<TLSNewSessionTicketReceivedArgs> _newSessionTicketReceived;
	/**
	 * Raised when a new session ticket is received.
	 *
	 * @param value The delegate.
	 */
	public void addNewSessionTicketReceived(SingleAction<TLSNewSessionTicketReceivedArgs> value) { _newSessionTicketReceived = Delegate.combine(_newSessionTicketReceived, value); }
	/**
	 * Raised when a new session ticket is received.
	 *
	 * @param value The delegate.
	 */
	public void removeNewSessionTicketReceived(SingleAction<TLSNewSessionTicketReceivedArgs> value) { _newSessionTicketReceived = Delegate.remove(_newSessionTicketReceived, value); }

	private SingleAction<TLSSecureRenegotiationReceivedArgs> _secureRenegotiationReceived;
	/**
	 * Raised when secure renegotiation is received.
	 *
	 * @param value The delegate.
	 */
	public void addSecureRenegotiationReceived(SingleAction<TLSSecureRenegotiationReceivedArgs> value) { _secureRenegotiationReceived = Delegate.combine(_secureRenegotiationReceived, value); }
	/**
	 * Raised when secure renegotiation is received.
	 *
	 * @param value The delegate.
	 */
	public void removeSecureRenegotiationReceived(SingleAction<TLSSecureRenegotiationReceivedArgs> value) { _secureRenegotiationReceived = Delegate.remove(_secureRenegotiationReceived, value); }

	private SingleAction<TLSServerVersionReceivedArgs> _serverVersionReceived;
	/**
	 * Raised when a server version is received.
	 *
	 * @param value The delegate.
	 */
	public void addServerVersionReceived(SingleAction<TLSServerVersionReceivedArgs> value) { _serverVersionReceived = Delegate.combine(_serverVersionReceived, value); }
	/**
	 * Raised when a server version is received.
	 *
	 * @param value The delegate.
	 */
	public void removeServerVersionReceived(SingleAction<TLSServerVersionReceivedArgs> value) { _serverVersionReceived = Delegate.remove(_serverVersionReceived, value); }

	private SingleAction<TLSSessionIdReceivedArgs> _sessionIdReceived;
	/**
	 * Raised when a session ID is received.
	 *
	 * @param value The delegate.
	 */
	public void addSessionIdReceived(SingleAction<TLSSessionIdReceivedArgs> value) { _sessionIdReceived = Delegate.combine(_sessionIdReceived, value); }
	/**
	 * Raised when a session ID is received.
	 *
	 * @param value The delegate.
	 */
	public void removeSessionIdReceived(SingleAction<TLSSessionIdReceivedArgs> value) { _sessionIdReceived = Delegate.remove(_sessionIdReceived, value); }

	/**
	 * Properties.
	 */

	private TLSClientContext _context;
	/**
	 * The context.
	 *
	 * @return The context.
	 */
	public TLSClientContext getContext() { return _context; }
	private void setContext(TLSClientContext value) { _context = value; }

	private TLSAuthentication _authentication;
	/**
	 * The authentication.
	 *
	 * @return The authentication.
	 */
	public TLSAuthentication getAuthentication() {	return _authentication; }
	private void setAuthentication(TLSAuthentication value) { _authentication = value; }

	private TLSCipherFactory _cipherFactory;
	/**
	 * The cipher factory.
	 *
	 * @return The cipher factory.
	 */
	public TLSCipherFactory getCipherFactory() { return _cipherFactory; }
	private void setCipherFactory(TLSCipherFactory value) { _cipherFactory = value; }

	private boolean _closed;
	/**
	 * Indicates whether the peer is closed.
	 *
	 * @return Whether the peer is closed.
	 */
	public boolean getClosed() { return _closed; }
	/**
	 * Indicates whether the peer is closed.
	 *
	 * @param value Whether the peer is closed.
	 */
	public void setClosed(boolean value) { _closed = value; }

	private int __selectedCipherSuite;
	/**
	 * The cipher suites offered by the client.
	 *
	 * @return The cipher suites.
	 */
	public int[] getCipherSuites() {
		// TLS_RSA_WITH_AES_128_CBC_SHA
		return new int[] { 47 };
	}

	private int __selectedCompressionMethod;
	/**
	 * The compression methods offered by the client.
	 *
	 * @return The compression methods.
	 */
	public int[] getCompressionMethods() {
		// null compression only
		return new int[] { 0 };
	}

	private int[] _supportedSrtpProtectionProfiles;
	/**
	 * The supported SRTP protection profiles.
	 *
	 * @return The protection profiles.
	 */
	public int[] getSupportedSrtpProtectionProfiles() { return _supportedSrtpProtectionProfiles; }
	/**
	 * The supported SRTP protection profiles.
	 *
	 * @param value The protection profiles.
	 */
	public void setSupportedSrtpProtectionProfiles(int[] value) { _supportedSrtpProtectionProfiles = value; }

	private int __selectedSrtpProtectionProfile;
	/**
	 * The selected SRTP protection profile.
	 *
	 * @return The protection profile.
	 */
	public int getSelectedSrtpProtectionProfile() { return __selectedSrtpProtectionProfile; }

	private TLSSignatureAndHashAlgorithm[] __supportedSignatureAlgorithms;

	private TLSFatalAlert __serverVersionAlert;

	private void checkServerVersion() throws TLSFatalAlert {
		if (__serverVersionAlert != null) {
			throw __serverVersionAlert;
		}
	}

	/**
	 * Gets the client version.
	 *
	 * @return The client version.
	 */
	public TLSProtocolVersion getClientVersion() {
		return TLSProtocolVersion.getDtls10();
	}

	/**
	 * Gets the client hello record layer version.
	 *
	 * @return The client hello record layer version.
	 */
	public TLSProtocolVersion getClientHelloRecordLayerVersion() {
		return getClientVersion();
	}

	/**
	 * Gets the minimum version.
	 *
	 * @return The minimum version.
	 */
	public TLSProtocolVersion getMinimumVersion() {
		return TLSProtocolVersion.getDtls10();
	}

	public DTLSClient (Certificate certificate) throws TLSFatalAlert {
		TLSSecurityParameters securityParameters = new TLSSecurityParameters();
		securityParameters.setClientRandom(TLSPeer.createRandomBlock());
		// client entity
		securityParameters.setEntity(1);
		setContext(new TLSClientContext(securityParameters, certificate));
		setCipherFactory(new TLSCipherFactory());
		setAuthentication(new TLSAuthentication(getContext()));
		setSupportedSrtpProtectionProfiles(new int[0]);

		final DTLSClient client = this;
		super.addAlertRaised(new SingleAction<TLSAlertRaisedArgs>() { public void invoke(TLSAlertRaisedArgs e) { try { client.onAlertRaised(e); } catch (Exception ex) { } } });
		super.addAlertReceived(new SingleAction<TLSAlertReceivedArgs>() { public void invoke(TLSAlertReceivedArgs e) { try { client.onAlertReceived(e); } catch (Exception ex) { } } });
		addServerVersionReceived(new SingleAction<TLSServerVersionReceivedArgs>() { public void invoke(TLSServerVersionReceivedArgs e) { try { client.onServerVersionReceived(e); } catch (TLSFatalAlert ex) { client.__serverVersionAlert = ex; } catch (Exception ex) { } } });
		addSessionIdReceived(new SingleAction<TLSSessionIdReceivedArgs>() { public void invoke(TLSSessionIdReceivedArgs e) { try { client.onSessionIdReceived(e); } catch (Exception ex) { } } });
		addCipherSuiteReceived(new SingleAction<TLSCipherSuiteReceivedArgs>() { public void invoke(TLSCipherSuiteReceivedArgs e) { try { client.onCipherSuiteReceived(e); } catch (Exception ex) { } } });
		addCompressionMethodReceived(new SingleAction<TLSCompressionMethodReceivedArgs>() { public void invoke(TLSCompressionMethodReceivedArgs e) { try { client.onCompressionMethodReceived(e); } catch (Exception ex) {  } } });
		addSecureRenegotiationReceived(new SingleAction<TLSSecureRenegotiationReceivedArgs>() { public void invoke(TLSSecureRenegotiationReceivedArgs e) { try { client.onSecureRenegotiationReceived(e); } catch (Exception ex) {  } } });
	}

	public void notifyCipherSuiteReceived(int cipherSuite) {
		SingleAction<TLSCipherSuiteReceivedArgs> handlers = _cipherSuiteReceived;
		if (handlers != null) {
			TLSCipherSuiteReceivedArgs args = new TLSCipherSuiteReceivedArgs();
			args.setCipherSuite(cipherSuite);
			handlers.invoke(args);
		}
	}

	public void notifyCompressionMethodReceived(int compressionMethod) {
		SingleAction<TLSCompressionMethodReceivedArgs> handlers = _compressionMethodReceived;
		if (handlers != null) {
			TLSCompressionMethodReceivedArgs args = new TLSCompressionMethodReceivedArgs();
			args.setCompressionMethod(compressionMethod);
			handlers.invoke(args);
		}
	}

	public void notifyHandshakeCompleted() {
		EmptyAction handlers = _handshakeCompleted;
		if (handlers != null) {
			handlers.invoke();
		}
	}

	public void notifyNewSessionTicketReceived(TLSNewSessionTicket newSessionTicket) {
		SingleAction<TLSNewSessionTicketReceivedArgs> handlers = _newSessionTicketReceived;
		if (handlers != null) {
			TLSNewSessionTicketReceivedArgs args = new TLSNewSessionTicketReceivedArgs();
			args.setNewSessionTicket(newSessionTicket);
			handlers.invoke(args);
		}
	}

	public void notifySecureRenegotiationReceived(boolean secureRenegotiation) {
		SingleAction<TLSSecureRenegotiationReceivedArgs> handlers = _secureRenegotiationReceived;
		if (handlers != null) {
			TLSSecureRenegotiationReceivedArgs args = new TLSSecureRenegotiationReceivedArgs();
			args.setSecureRenegotiation(secureRenegotiation);
			handlers.invoke(args);
		}
	}

	public void notifyServerVersionReceived(TLSProtocolVersion serverVersion) {
		SingleAction<TLSServerVersionReceivedArgs> handlers = _serverVersionReceived;
		if (handlers != null) {
			TLSServerVersionReceivedArgs args = new TLSServerVersionReceivedArgs();
			args.setServerVersion(serverVersion);
			handlers.invoke(args);
		}
	}

	public void notifySessionIdReceived(byte[] sessionId) {
		SingleAction<TLSSessionIdReceivedArgs> handlers = _sessionIdReceived;
		if (handlers != null) {
			TLSSessionIdReceivedArgs args = new TLSSessionIdReceivedArgs();
			args.setSessionId(sessionId);
			handlers.invoke(args);
		}
	}

	private void onAlertRaised(TLSAlertRaisedArgs e) {
		if (!getClosed()) {
			String detail;
			if (e.getMessage() == null) {
				detail = fm.StringExtensions.empty;
			}
			else {
				detail = fm.StringExtensions.format(" {0}", e.getMessage());
			}

			String message = fm.StringExtensions.format("DTLS client raised alert. (AlertLevel.{0}, AlertDescription.{1}){2}", IntegerExtensions.toString(e.getAlertLevel()), IntegerExtensions.toString(e.getAlertDescription()), detail);
			// level 1 = warning, level 2 = fatal, description 0 = close_notify
			if (e.getAlertLevel() == 1) {
				if (e.getAlertDescription() == 0) {
					Log.debug(message);
				}
				else {
					Log.warn(message);
				}
			}
			else if (e.getAlertLevel() == 2) {
				Log.error(message);
			}
			else {
				Log.debug(message);
			}
		}
	}

	private void onAlertReceived(TLSAlertReceivedArgs e) {
		if (!getClosed()) {
			String message = fm.StringExtensions.format("DTLS client received alert. (AlertLevel.{0}, AlertDescription.{1})", IntegerExtensions.toString(e.getAlertLevel()), IntegerExtensions.toString(e.getAlertDescription()));
			// level 1 = warning, level 2 = fatal, description 0 = close_notify
			if (e.getAlertLevel() == 1) {
				if (e.getAlertDescription() == 0) {
					Log.debug(message);
				}
				else {
					Log.warn(message);
				}
			}
			else if (e.getAlertLevel() == 2) {
				Log.error(message);
			}
			else {
				Log.debug(message);
			}
		}
	}

	private void onCipherSuiteReceived(TLSCipherSuiteReceivedArgs e) {
		__selectedCipherSuite = e.getCipherSuite();
	}

	private void onCompressionMethodReceived(TLSCompressionMethodReceivedArgs e) {
		__selectedCompressionMethod = e.getCompressionMethod();
	}

	private void onSecureRenegotiationReceived(TLSSecureRenegotiationReceivedArgs e) {
		if (!e.getSecureRenegotiation()) {
		}
	}

	private void onServerVersionReceived(TLSServerVersionReceivedArgs e) throws TLSFatalAlert {
		if (!getMinimumVersion().isEqualOrEarlierVersionOf(e.getServerVersion())) {
			// protocol_version
			throw new TLSFatalAlert(70);
		}
	}

	private void onSessionIdReceived(TLSSessionIdReceivedArgs e) {
	}

	public TLSCipher getCipher() throws TLSFatalAlert {
		checkServerVersion();
		TLSCipher cipher;
		switch (__selectedCipherSuite) {
			// TLS_RSA_WITH_AES_128_CBC_SHA
			case 47:
				cipher = getCipherFactory().createCipher(getContext(), 8, 2);
				break;
			// TLS_RSA_WITH_AES_256_CBC_SHA
			case 53:
				cipher = getCipherFactory().createCipher(getContext(), 9, 2);
				break;
			default:
				// internal_error
				throw new TLSFatalAlert(80);
		}

		return cipher;
	}

	public TLSCompression getCompression() throws TLSFatalAlert {
		checkServerVersion();
		if (__selectedCompressionMethod != 0) {
			// internal_error
			throw new TLSFatalAlert(80);
		}
		else {
			return new TLSNullCompression();
		}
	}

	protected TLSKeyExchange createRSAKeyExchange () throws Exception {
		return new TLSRsaKeyExchange(getContext(), __supportedSignatureAlgorithms);
	}

	public TLSKeyExchange getKeyExchange() throws Exception, TLSFatalAlert {
		checkServerVersion();
		switch (__selectedCipherSuite) {
			case 47:
			case 53:
				return createRSAKeyExchange();
			default:
				// internal_error
				throw new TLSFatalAlert(80);
		}
	}

	/**
	 * Gets the client extensions.
	 *
	 * @return The client extensions.
	 */
	public TLSDictionary<byte[]> getClientExtensions() throws Exception {
		TLSDictionary<byte[]> clientExtensions = null;

		if (TLSProtocol.isSignatureAlgorithmsExtensionAllowed(getContext().getClientVersion())) {
			// Advertise support for the SignatureAlgorithms extension
			// hash algorithms SHA-512, SHA-384, SHA-256, SHA-224, SHA-1
      		int[] clientSigAlgs = new int[] 
      		{ 
      			6, 
      			5,
      			4, 
      			3,
      			2, 
      		};

			// signature algorithm RSA
	      	int[] clientCertSigAlgs = new int[] 
	      	{ 
	      		1 
	      	};

	     	__supportedSignatureAlgorithms = new TLSSignatureAndHashAlgorithm[
	     		(ArrayExtensions.getLength(clientSigAlgs) * ArrayExtensions.getLength(clientCertSigAlgs)) 
	     		+ 1];

	     	int count = 0;
			for (int i = 0; i < ArrayExtensions.getLength(clientSigAlgs); ++i) {
				for (int j = 0; j < ArrayExtensions.getLength(clientCertSigAlgs); ++j) {
					__supportedSignatureAlgorithms[count++] = new TLSSignatureAndHashAlgorithm(clientSigAlgs[i], clientCertSigAlgs[j]);
				}
			}

			// SHA-1 with DSA
			__supportedSignatureAlgorithms[ArrayExtensions.getLength(__supportedSignatureAlgorithms) - 1] = new TLSSignatureAndHashAlgorithm(
				2,
				2);

			if (clientExtensions == null) {
				clientExtensions = new TLSDictionary<byte[]>();
			}

			TLSProtocol.addSignatureAlgorithmsExtension(clientExtensions, __supportedSignatureAlgorithms);
		}

		if (getSupportedSrtpProtectionProfiles() != null && ArrayExtensions.getLength(getSupportedSrtpProtectionProfiles()) > 0) {
			if (clientExtensions == null) {
				clientExtensions = new TLSDictionary<byte[]>();
			}

			TLSSrtpUtils.addUseSrtpExtension(clientExtensions, new TLSUseSrtpData(getSupportedSrtpProtectionProfiles(), null));
		}

		return clientExtensions;
	}

	/**
	 * Gets the client supplemental data.
	 *
	 * @return The client supplemental data.
	 */
	public ArrayList<TLSSupplementalDataEntry> getClientSupplementalData() { 
		return null; 
	}

	/**
	 * Processes the server extensions.
	 *
	 * @param serverExtensions The server extensions.
	 * @throws TLSFatalAlert
	 */
	public void processServerExtensions(TLSDictionary<byte[]> serverExtensions)
			throws TLSFatalAlert, Exception {
		checkServerVersion();
		if (serverExtensions != null) {
			// The server must not send a signature_algorithms (13) extension
			if (serverExtensions.containsKey(IntegerExtensions.toString(13))) {
				// illegal_parameter
				throw new TLSFatalAlert(47);
			}

			// Check the SRTP extension response
			TLSUseSrtpData useSrtp = TLSSrtpUtils.getUseSrtpExtension(serverExtensions);
			if (useSrtp != null) {
				if (useSrtp.getProtectionProfiles() == null || ArrayExtensions.getLength(useSrtp.getProtectionProfiles()) == 0) {
					// decode_error
					throw new TLSFatalAlert(50);
				}

				__selectedSrtpProtectionProfile = useSrtp.getProtectionProfiles()[0];

				if (!TLSProtocol.arrayContains(getSupportedSrtpProtectionProfiles(), __selectedSrtpProtectionProfile)) {
					// illegal_parameter
					throw new TLSFatalAlert(47);
				}
			}
		}
	}

	/**
	 * Processes the server supplemental data.
	 *
	 * @param serverSupplementalData The server supplemental data.
	 * @throws TLSFatalAlert
	 */
	public void processServerSupplementalData(ArrayList<TLSSupplementalDataEntry> serverSupplementalData)
			throws TLSFatalAlert {
		if (serverSupplementalData != null) {
			// unexpected_message
			throw new TLSFatalAlert(10);
		}
	}
}
