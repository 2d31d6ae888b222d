package fm.icelink;

import org.bouncycastle.crypto.tls.DatagramTransport;

/**
 * The datagrams a DTLS handshake is carried over.
 */
interface DTLSDatagramTransport extends DatagramTransport {
}
