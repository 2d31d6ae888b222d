/*
 * Checks a STUN server by finding the public address it reports for this device. check() opens a
 * UDP socket on the first local IP address, binds it to the first free port from 1024 upward,
 * starts a timeout watchdog and sends a STUN binding request. Once the send succeeds, a receive is
 * issued, and the parsed response yields the public IP address and port. Every send, receive and
 * setup outcome ends in raiseFailure or raiseSuccess only when _timer.stop() returns true, while
 * the watchdog's own callback goes straight to raiseFailure.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.BooleanHolder;
import fm.Holder;
import fm.IntegerExtensions;
import fm.Log;
import fm.SingleAction;
import fm.TimeoutTimer;
import fm.UdpReceiveArgs;
import fm.UdpReceiveCompleteArgs;
import fm.UdpReceiveFailureArgs;
import fm.UdpReceiveSuccessArgs;
import fm.UdpSendArgs;
import fm.UdpSendFailureArgs;
import fm.UdpSendSuccessArgs;
import fm.UdpSocket;

class ServerCheck {
	/**
	 * Set once by the constructor. It supplies the address family, server endpoint, timeout,
	 * dynamic properties and result handlers for one check.
	 */
	private CheckServerArgs _checkArgs = null;
	private UdpSocket _socket = null;
	private TimeoutTimer _timer = null;
	
	// Methods
	public void check() throws Exception {
		// Any exception during setup or sending lands in the catch below, so check() reports setup
		// errors through the failure handler as well.
		try {
			_socket = new UdpSocket(_checkArgs.getIpv6());
			
			// bind socket
			String[] localIpAddresses = LocalNetwork.getIPAddresses(_checkArgs.getIpv6());
			// At least one local address is needed, and only the first is used for binding.
			if (ArrayExtensions.getLength(localIpAddresses) == 0) {
				throw new Exception("Could not retrieve local device IP addresses.");
			}
			String ipAddress = localIpAddresses[0];
			Log.debugFormat("Using local IP address {0}...", new String[] { ipAddress });
			
            boolean bound = false;
            // A port counts as taken when bind sets the holder to true or throws. The break skips
            // the increment, so port keeps the bound value: if 1024 is busy and 1025 is free, the
            // log shows 1025.
            int port = 1024; while (port < 65536) { try {
                BooleanHolder isInUseHolder = new BooleanHolder(false);
                _socket.bind(ipAddress, port, isInUseHolder);
                if (!isInUseHolder.getValue()) {
                    bound = true;
                    break;
                }
            }
            catch (Exception ex) { }
			
			port++; }
			
			// If every port fails, the loop ends with port at 65536 and bound still false.
			if (!bound) {
				throw new Exception("Could not bind. All ports are in use.");
			}
			
			Log.debugFormat("Using local port {0}...", new String[] { IntegerExtensions.toString(port) });
			
			// start timeout watchdog
			_timer = new TimeoutTimer(
				new SingleAction<Object>() { public void invoke(Object state) { try { checkTimeoutCallback(state); } catch (Exception ex) { } } },
				null
				);
			// The watchdog starts before the request is sent, so the timeout covers both the send
			// and the wait for a reply.
			_timer.start(_checkArgs.getTimeout());
						
			// send binding request
			Log.debugFormat("Sending binding request to {0}:{1}...", new String[] { _checkArgs.getServerIPAddress(), IntegerExtensions.toString(_checkArgs.getServerPort()) });
			STUNBindingRequest serverMessage = new STUNBindingRequest();
			UdpSendArgs sendArgs = new UdpSendArgs(serverMessage.getBytes(), _checkArgs.getServerIPAddress(), _checkArgs.getServerPort(), null);
			// The callbacks swallow any exception thrown by the handler methods, so errors only
			// surface through raiseFailure.
			sendArgs.setOnFailure(new SingleAction<UdpSendFailureArgs>() { public void invoke(UdpSendFailureArgs sendFailureArgs) { try { checkSendFailure(sendFailureArgs); } catch (Exception ex) { } } });
			sendArgs.setOnSuccess(new SingleAction<UdpSendSuccessArgs>() { public void invoke(UdpSendSuccessArgs sendSuccessArgs) { try { checkSendSuccess(sendSuccessArgs); } catch (Exception ex) { } } });
			_socket.sendAsync(sendArgs);
		} catch (Exception ex) {
			// A null _timer means the error came before the watchdog existed, so the failure is
			// raised directly. Otherwise it uses the same _timer.stop() gate as the handlers.
			if (_timer == null || _timer.stop()) {
				raiseFailure(ex);
			}
		}
	}
	
	/**
	 * The receive failed, so the socket's exception is passed on as the check's failure.
	 */
	private void checkReceiveFailure(UdpReceiveFailureArgs receiveFailureArgs) {
		if (_timer.stop()) {
			raiseFailure(receiveFailureArgs.getException());
		}
	}
	
	private void checkReceiveSuccess(UdpReceiveSuccessArgs receiveSuccessArgs) throws Exception {
		Log.debugFormat("Received binding response from {0}:{1}.", new String[] { receiveSuccessArgs.getRemoteIPAddress(), IntegerExtensions.toString(receiveSuccessArgs.getRemotePort()) });
		try {
			// parse response
			STUNMessage responseMessage = STUNMessage.parseBytes(receiveSuccessArgs.getBuffer());
			// A reply that cannot be parsed as a STUN message is turned into a failure by the
			// catch below.
			if (responseMessage == null) {
				throw new Exception("Could not parse server response.");
			}
			
			// get public ip and port
			String publicIPAddress = null;
			int publicPort = 0;
			// The XOR-mapped address is preferred. The plain mapped address is the fallback, and a
			// reply with neither is a failure.
			STUNXorMappedAddressAttribute xorMappedAddress = responseMessage.getXorMappedAddress();
			if (xorMappedAddress != null) {
				publicIPAddress = xorMappedAddress.getIPAddress();
				publicPort = xorMappedAddress.getPort();
			} else {
				STUNMappedAddressAttribute mappedAddress = responseMessage.getMappedAddress();
				if (mappedAddress == null) {
					throw new Exception("Server response did not contain public IP address.");
				} else {
					publicIPAddress = mappedAddress.getIPAddress();
					publicPort = mappedAddress.getPort();
				}
			}
			
			// The result is reported only when stopping the watchdog returns true, and the same
			// gate applies in the catch.
			if (_timer.stop()) {
				raiseSuccess(publicIPAddress, publicPort);
			}
		} catch (Exception ex) {
			if (_timer.stop()) {
				raiseFailure(ex);
			}
		}
	}
	
	/**
	 * A failed send ends the check with the send's exception.
	 */
	private void checkSendFailure(UdpSendFailureArgs sendFailureArgs) {
		if (_timer.stop()) {
			raiseFailure(sendFailureArgs.getException());
		}
	}
	
	/**
	 * Runs after the request is sent and issues one receive on the same socket.
	 */
	private void checkSendSuccess(UdpSendSuccessArgs sendSuccessArgs) throws Exception {
		Log.debugFormat("Waiting for binding response...", new String[0]);
				
		UdpReceiveSuccessArgs receiveSuccessArgs = null;
		UdpReceiveFailureArgs receiveFailureArgs = null;
		UdpReceiveCompleteArgs receiveCompleteArgs = null;
		UdpReceiveArgs receiveArgs = new UdpReceiveArgs(null);
		receiveArgs.setOnFailure(new SingleAction<UdpReceiveFailureArgs>() { public void invoke(UdpReceiveFailureArgs receiveFailureArgs) { try { checkReceiveFailure(receiveFailureArgs); } catch (Exception ex) { } } });
		receiveArgs.setOnSuccess(new SingleAction<UdpReceiveSuccessArgs>() { public void invoke(UdpReceiveSuccessArgs receiveSuccessArgs) { try { checkReceiveSuccess(receiveSuccessArgs); } catch (Exception ex) { } } });
	
		Holder<UdpReceiveSuccessArgs> successArgsHolder = new Holder<UdpReceiveSuccessArgs>(receiveSuccessArgs);
		Holder<UdpReceiveFailureArgs> failureArgsHolder = new Holder<UdpReceiveFailureArgs>(receiveFailureArgs);
		Holder<UdpReceiveCompleteArgs> completeArgsHolder = new Holder<UdpReceiveCompleteArgs>(receiveCompleteArgs);
		// When receiveAsync returns true, the result comes back through the holders and is handled
		// below. When it returns false, nothing more happens here and the outcome is left to the
		// callbacks set on receiveArgs.
		boolean done = _socket.receiveAsync(receiveArgs, successArgsHolder, failureArgsHolder, completeArgsHolder);
		receiveSuccessArgs = successArgsHolder.getValue();
		receiveFailureArgs = failureArgsHolder.getValue();
		receiveCompleteArgs = completeArgsHolder.getValue();
	
		if (done) {
			// Failure args take precedence. Without them, the success args are parsed.
			if (receiveFailureArgs != null) {
				checkReceiveFailure(receiveFailureArgs);
			}
			else {
				checkReceiveSuccess(receiveSuccessArgs);
			}
		}
	}
	
	/**
	 * The watchdog path calls raiseFailure without consulting _timer.stop().
	 */
	private void checkTimeoutCallback(Object state) {
		raiseFailure(new Exception("Check timed out."));
	}
	
	/**
	 * Beyond closing the socket, does nothing when no failure handler is set. The args echo the
	 * server, timeout and dynamic properties so the handler can tell which check failed.
	 */
	private void raiseFailure(Exception exception) {
		// Every check ends here or in raiseSuccess, so the socket is let go in both.
		_socket.close();
		// The handler is read when the failure is raised, not when the check starts.
		SingleAction<CheckServerFailureArgs> onFailure = _checkArgs.getOnFailure();
		if (onFailure != null) {
			CheckServerFailureArgs failureArgs = new CheckServerFailureArgs();
			failureArgs.setServerIPAddress(_checkArgs.getServerIPAddress());
			failureArgs.setServerPort(_checkArgs.getServerPort());
			failureArgs.setTimeout(_checkArgs.getTimeout());
			failureArgs.setDynamicProperties(_checkArgs.getDynamicProperties());
			failureArgs.setException(exception);
			onFailure.invoke(failureArgs);
		}
	}
	
	/**
	 * Mirrors raiseFailure: it closes the socket and echoes the same request fields, then adds the
	 * public address and port found in the reply.
	 */
	private void raiseSuccess(String publicIPAddress, int publicPort) {
		_socket.close();
		SingleAction<CheckServerSuccessArgs> onSuccess = _checkArgs.getOnSuccess();
		if (onSuccess != null) {
			CheckServerSuccessArgs successArgs = new CheckServerSuccessArgs();
			successArgs.setServerIPAddress(_checkArgs.getServerIPAddress());
			successArgs.setServerPort(_checkArgs.getServerPort());
			successArgs.setTimeout(_checkArgs.getTimeout());
			successArgs.setDynamicProperties(_checkArgs.getDynamicProperties());
			successArgs.setPublicIPAddress(publicIPAddress);
			successArgs.setPublicPort(publicPort);
			onSuccess.invoke(successArgs);
		}
	}
	
	// Constructors
	public ServerCheck(CheckServerArgs checkArgs) throws Exception {
		// Construction only stores the args, and nothing is sent until check() is called.
		if (checkArgs == null) {
			throw new Exception("checkArgs cannot be null.");
		} 
		
		_checkArgs = checkArgs;
	}
}
