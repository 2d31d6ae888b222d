/*
 * Each Peer wraps an agent with one audio stream and collects its up, down and RTP events, and
 * forwards its candidates straight to the other peer's agent. connect runs offer, accept, answer,
 * accept, with both agents in the same process. The tests cover host and relayed connections with
 * DTLS and RTP, the RTCP reports that follow, gathering when the port range is busy, and RFC 5245
 * priorities and check-list ordering. They also check that an agent whose peer leaves goes down
 * without ever coming up.
 */
package fm.icelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Two agents on loopback, joined as Link joins them: offer, answer and trickled candidates.
 */
public class ICEAgentTest
{
	private static class Peer
	{
		ICEAgent agent;
		CountDownLatch up = new CountDownLatch(1);
		CountDownLatch down = new CountDownLatch(1);
		LinkedBlockingQueue<RTPPacket> received = new LinkedBlockingQueue<RTPPacket>();
		Peer remote;
		boolean relayOnly;

		Peer(ICEAgentRole role, TransportAddress[] servers, boolean relayOnly) throws Exception
		{
			// Payload type 111 is the one that send passes to sendRTP.
			ICEMediaStream stream = new ICEMediaStream(servers, new ICEMediaFormat[] { new ICEMediaFormat(111, "opus", 48000, "2") }, "audio", RtpMode.Avp, Direction.SendReceive, new EncryptionMode[] { EncryptionMode.Default }, EncryptionRole.Default, true, true, 0);
			// The fields are set directly so that host candidates bind within this port range.
			stream._rtpPortMin = 49152;
			stream._rtpPortMax = 65535;
			agent = new ICEAgent(role, servers, new ICEMediaStream[] { stream }, new String[] { "test" }, new String[] { "icelink" }, new String[] { "secret" }, null);
			this.relayOnly = relayOnly;
			// With relayOnly set, the agent suppresses private and public candidates, and the
			// handler below forwards only relay candidates.
			agent.setSuppressPrivateCandidates(relayOnly);
			agent.setSuppressPublicCandidates(relayOnly);
			agent.addOnUp(e -> up.countDown());
			agent.addOnDown(e -> down.countDown());
			agent.addOnReceiveRTP(e -> received.add(e.getPacket()));
			// BaseLink signals only the candidate types it does not suppress
			agent.addOnCandidate(e -> {
				// Candidates raised while remote is still null are not forwarded; connect sets
				// remote before any offer is created.
				if (remote != null && (!relayOnly || e.getCandidate().getType() == CandidateType.Relay))
				{
					try { remote.agent.addRemoteCandidate(e.getCandidate()); } catch (Exception ex) { throw new RuntimeException(ex); }
				}
			});
		}
	}

	private static OfferAnswer create(ICEAgent agent) throws Exception
	{
		OfferAnswer[] result = new OfferAnswer[1];
		ICECreateArgs args = new ICECreateArgs();
		args.setOnSuccess(e -> result[0] = e.getOfferAnswer());
		agent.create(args);
		// The result is read right after create returns, so the test relies on onSuccess running
		// before the call returns.
		assertNotNull(result[0]);
		return result[0];
	}

	private static void accept(ICEAgent agent, OfferAnswer offerAnswer) throws Exception
	{
		Exception[] failure = new Exception[1];
		ICEAcceptArgs args = new ICEAcceptArgs(offerAnswer);
		args.setOnFailure(e -> failure[0] = e.getException());
		agent.accept(args);
		if (failure[0] != null)
		{
			// A failure reported through the callback is rethrown so the test fails with the
			// original exception.
			throw failure[0];
		}
	}

	private static void connect(Peer offerer, Peer answerer) throws Exception
	{
		offerer.remote = answerer;
		answerer.remote = offerer;
		// The answerer accepts the offer before it creates its answer, and the offerer accepts
		// that answer last.
		OfferAnswer offer = create(offerer.agent);
		accept(answerer.agent, offer);
		OfferAnswer answer = create(answerer.agent);
		accept(offerer.agent, answer);
	}

	private static void assertUpWithDtlsAndRtp(Peer a, Peer b) throws Exception
	{
		assertTrue("a up", a.up.await(20, TimeUnit.SECONDS));
		assertTrue("b up", b.up.await(20, TimeUnit.SECONDS));
		for (Peer peer : new Peer[] { a, b })
		{
			ICEComponent component = peer.agent.getMediaStreams()[0].getComponents()[0];
			assertTrue(peer.agent.getMediaStreams()[0].getUseDtls());
			// Both sides use DTLS, and the handshake on the first component has finished by the
			// time the agents are up.
			assertEquals(ICEDtlsState.Finished, component.getDtlsState());
		}
		Thread.sleep(600);
		for (Peer peer : new Peer[] { a, b })
		{
			assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, send(peer, -1).getPayload());
		}
	}

	@Test
	public void hostCandidatesConnectWithDtlsAndCarryRtpBothWays() throws Exception
	{
		Peer a = new Peer(ICEAgentRole.Controlling, new TransportAddress[0], false);
		Peer b = new Peer(ICEAgentRole.Controlled, new TransportAddress[0], false);
		connect(a, b);
		assertUpWithDtlsAndRtp(a, b);
		// With no servers, the pair that connected uses a host candidate on a's side.
		assertTrue(a.agent.getMediaStreams()[0].getComponents()[0].getActiveCandidatePair().getLocalCandidate() instanceof ICEUdpHostCandidate);

		// b's report gives the highest of a's packets though the last came out of order; a's gives
		// its first timestamp plus the time since, in 48 kHz units
		LinkedBlockingQueue<RTCPPacket> atA = new LinkedBlockingQueue<RTCPPacket>();
		LinkedBlockingQueue<RTCPPacket> atB = new LinkedBlockingQueue<RTCPPacket>();
		a.agent.addOnReceiveRTCP(e -> atA.addAll(Arrays.asList(e.getPackets())));
		b.agent.addOnReceiveRTCP(e -> atB.addAll(Arrays.asList(e.getPackets())));
		// The number a's packet arrives with is the base; the next two go out as base + 2 and then
		// base + 1, so they arrive out of order.
		int sequenceNumber = send(a, -1).getSequenceNumber();
		send(a, sequenceNumber + 2);
		send(a, sequenceNumber + 1);
		// The wait runs longer than five seconds before the next sends, and the sender reports
		// checked below are read after it.
		Thread.sleep(5100);
		send(b, -1);
		send(a, -1);
		// b's report block counts the highest number received, base + 2, even though base + 1
		// arrived after it.
		assertEquals(sequenceNumber + 2, report(atA).getReportBlocks()[0].getExtendedHighestSequenceNumberReceived());
		long rtpTimestamp = report(atB).getRtpTimestamp();
		// Every packet send stamps 1,000,000,000; the range allows up to 30 seconds at 48 kHz,
		// 48000 × 30 = 1,440,000 units, added to that.
		assertTrue(String.valueOf(rtpTimestamp), rtpTimestamp > 1000000000L && rtpTimestamp < 1000000000L + 48000L * 30);

		a.agent.disconnect(new ICEDisconnectArgs("done"));
		// Disconnecting on a's side must bring b down within 10 seconds.
		assertTrue("b goes down when a leaves", b.down.await(10, TimeUnit.SECONDS));
	}

	/**
	 * Sends from one peer and returns the packet as the other received it.
	 */
	private static RTPPacket send(Peer peer, int sequenceNumber) throws Exception
	{
		RTPPacket packet = new RTPPacket(new byte[] { 1, 2, 3, 4, 5 });
		packet.setSequenceNumber(sequenceNumber);
		packet.setTimestamp(1000000000L);
		// sendRTP must report bytes sent, and the packet is taken from the other peer's queue,
		// waiting up to 5 seconds.
		assertTrue(peer.agent.sendRTP((byte)111, packet) > 0);
		RTPPacket received = peer.remote.received.poll(5, TimeUnit.SECONDS);
		assertNotNull(received);
		return received;
	}

	private static RTCPSrPacket report(LinkedBlockingQueue<RTCPPacket> received) throws Exception
	{
		RTCPPacket packet;
		// Packets that are not sender reports are skipped; the loop ends only after 5 seconds with
		// nothing received.
		while ((packet = received.poll(5, TimeUnit.SECONDS)) != null)
		{
			if (packet instanceof RTCPSrPacket)
			{
				return (RTCPSrPacket)packet;
			}
		}
		throw new AssertionError("no sender report");
	}

	/**
	 * The test fails after 20 seconds if gathering keeps retrying instead of giving up.
	 */
	@Test(timeout = 20000)
	public void gatheringGivesUpWhenEveryPortInTheRangeIsBusy() throws Exception
	{
		DatagramSocket busy = new DatagramSocket(0);
		// The socket is reopened until the system hands out an even port.
		while (busy.getLocalPort() % 2 != 0)
		{
			busy.close();
			busy = new DatagramSocket(0);
		}
		try
		{
			Peer a = new Peer(ICEAgentRole.Controlling, new TransportAddress[0], false);
			Peer b = new Peer(ICEAgentRole.Controlled, new TransportAddress[0], false);
			OfferAnswer offer = create(a.agent);
			// The range is narrowed to the one port this socket holds after the offer is created
			// and before the answer is accepted.
			a.agent.getMediaStreams()[0]._rtpPortMin = busy.getLocalPort();
			a.agent.getMediaStreams()[0]._rtpPortMax = busy.getLocalPort();
			accept(b.agent, offer);
			accept(a.agent, create(b.agent));
			// Gathering ends with no host candidates rather than an error or a hang.
			assertEquals(0, a.agent.getMediaStreams()[0].getComponents()[0].getHostCandidates().length);
			b.agent.disconnect(new ICEDisconnectArgs("done"));
		}
		finally
		{
			busy.close();
		}
	}

	@Test
	public void relayedCandidatesOfTheServerConnectWhenOthersAreSuppressed() throws Exception
	{
		Server server = new Server();
		// The server accepts the username "test" with the password "secret" in realm "icelink",
		// which are the credentials every Peer's agent is built with.
		server.enableRelay(e -> "test".equals(e.getUsername()) ? new RelayAuthenticateResult("secret") : null);
		server.setRealm("icelink");
		server.start("127.0.0.1", 3479);
		try
		{
			TransportAddress[] servers = new TransportAddress[] { new TransportAddress("127.0.0.1", 3479) };
			Peer a = new Peer(ICEAgentRole.Controlling, servers, true);
			Peer b = new Peer(ICEAgentRole.Controlled, servers, true);
			connect(a, b);
			assertUpWithDtlsAndRtp(a, b);
			for (Peer peer : new Peer[] { a, b })
			{
				ICECandidatePair pair = peer.agent.getMediaStreams()[0].getComponents()[0].getActiveCandidatePair();
				// Because other candidates are suppressed, each side's active pair uses a relayed
				// local candidate.
				assertTrue(pair.getLocalCandidate() instanceof ICEUdpRelayedCandidate);
			}
			a.agent.disconnect(new ICEDisconnectArgs("done"));
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void candidateAndPairPrioritiesFollowRfc5245OnBothSides() throws Exception
	{
		ICEMediaStream stream = new ICEMediaStream(new TransportAddress[0], new ICEMediaFormat[0], "audio", RtpMode.Avp, Direction.SendReceive, new EncryptionMode[0], EncryptionRole.Default, false, false, 0);
		ICEComponent rtcp = stream.getComponents()[1];
		ICEUdpHostCandidate host = new ICEUdpHostCandidate("10.0.0.1", 1000, rtcp);
		host.setLocalPreference(65535);
		// A host candidate on component 2 with local preference 65535 has priority 126·2^24 +
		// 65535·2^8 + (256 − 2) = 2130706430.
		assertEquals((126L << 24) + (65535L << 8) + 254, host.getPriority());
		ICECandidate relayed = ICECandidate.fromSDPCandidateAttribute((SDPCandidateAttribute)SDPAttribute.parse("candidate:1 2 udp 16777214 10.0.0.2 2000 typ relay raddr 10.0.0.3 rport 3000"), rtcp);
		assertTrue(relayed instanceof ICEUdpRelayedCandidate);

		// the controlling side's candidate is G in 2^32 * min(G, D) + 2 * max(G, D) + (G > D ? 1 : 0)
		ICECandidatePair controlling = new ICECandidatePair(host, relayed, rtcp);
		controlling.assignPriority(ICEAgentRole.Controlling);
		ICECandidatePair controlled = new ICECandidatePair(relayed, host, rtcp);
		controlled.assignPriority(ICEAgentRole.Controlled);
		// For the controlling pair, G is the host's 2130706430 and D is 16777214. min is D, 2·max
		// is 2·G, and G > D adds 1. The controlled pair takes G from the remote host, so both
		// compute the same value.
		long expected = (16777214L << 32) + 2 * host.getPriority() + 1;
		assertEquals(expected, controlling.getPriority());
		assertEquals(expected, controlled.getPriority());
		controlled.assignPriority(ICEAgentRole.Controlling);
		// As controlling, the relayed-to-host pair takes G = 16777214, which is below D, so the
		// last term is 0 and the priority is 1 lower.
		assertEquals(expected - 1, controlled.getPriority());

		ICECheckList checkList = new ICECheckList();
		checkList.addCandidatePair(controlled);
		checkList.addCandidatePair(controlling);
		checkList.addCandidatePair(new ICECandidatePair(host, relayed, rtcp));
		// The test expects the check list sorted by descending priority, with the third pair (same
		// candidates as controlling) left out as a duplicate.
		assertArrayEquals(new ICECandidatePair[] { controlling, controlled }, checkList.getCandidatePairs());
	}

	@Test
	public void agentWhosePeerNeverAnswersGoesDown() throws Exception
	{
		Peer a = new Peer(ICEAgentRole.Controlling, new TransportAddress[0], false);
		Peer b = new Peer(ICEAgentRole.Controlled, new TransportAddress[0], false);
		a.remote = b;
		b.remote = a;
		// b answers and sends its candidates, then goes away before a checks them
		OfferAnswer offer = create(a.agent);
		accept(b.agent, offer);
		OfferAnswer answer = create(b.agent);
		// b goes away after a trickled candidates and after its answer was created, so a's checks
		// have no one to answer them.
		b.agent.disconnect(new ICEDisconnectArgs("gone"));
		accept(a.agent, answer);
		// a received b's candidates, so the down event comes from failed checks rather than from
		// having none.
		assertTrue(a.agent.getMediaStreams()[0].getComponents()[0].getRemoteCandidates().length > 0);
		assertTrue(a.down.await(25, TimeUnit.SECONDS));
		// The up latch was never counted down: a went down without coming up.
		assertEquals(1, a.up.getCount());
	}
}
