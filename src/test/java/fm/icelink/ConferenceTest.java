/*
 * Runs two conferences against each other in one process, each with one audio stream, through
 * signal providers that hand offers, answers and candidates straight to the other side. Each side
 * counts link-init, link-up, RTP and link-down events with latches that the tests wait on. The
 * first test links, sends one RTP packet and unlinks; the second has both sides link at once and
 * checks that each ends up with a single link.
 */
package fm.icelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fm.SingleAction;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

public class ConferenceTest
{
	/**
	 * Hands what one side sends to the other side's provider, in order, on a thread of its own.
	 */
	static class LoopbackSignalProvider extends SignalProvider
	{
		private final String _localId;
		/**
		 * A single thread delivers the messages in the order they were sent and keeps the
		 * receiving side's handlers off the sending thread.
		 */
		private final ExecutorService _executor = Executors.newSingleThreadExecutor();
		/**
		 * Set by the test constructor once both providers exist, because each one needs the other.
		 */
		LoopbackSignalProvider _remote;

		LoopbackSignalProvider(String localId)
		{
			super("/test");
			_localId = localId;
		}

		public void sendOfferAnswer(final SendOfferAnswerArgs args)
		{
			// The message is raised on the peer with this side's id as the sender, which is how
			// each side learns its peer id ("a" or "b").
			_executor.execute(new Runnable() { public void run() { _remote.raiseOfferAnswer(new ReceiveOfferAnswerArgs(_localId, args.getOfferAnswer())); } });
		}

		public void sendCandidate(final SendCandidateArgs args)
		{
			_executor.execute(new Runnable() { public void run() { _remote.raiseCandidate(new ReceiveCandidateArgs(_localId, args.getCandidate())); } });
		}

		public void start(StartArgs args) { }

		/**
		 * shutdownNow drops any messages still queued, so nothing reaches the peer after stop.
		 */
		public void stop(StopArgs args) { _executor.shutdownNow(); }
	}

	/**
	 * A conference with one audio stream, counting what its handlers hear.
	 */
	static class Side
	{
		final Stream stream = new Stream(StreamType.Audio, new StreamFormat[] { new StreamFormat("opus", 48000, "2") });
		final Conference conference = new Conference(null, new Stream[] { stream });
		final LoopbackSignalProvider provider;
		/**
		 * Each latch opens on the first event of its kind; ups keeps counting later link-ups, so a
		 * duplicate link can be detected.
		 */
		final CountDownLatch streamInit = new CountDownLatch(1);
		final CountDownLatch streamUp = new CountDownLatch(1);
		final CountDownLatch up = new CountDownLatch(1);
		final CountDownLatch down = new CountDownLatch(1);
		final CountDownLatch rtp = new CountDownLatch(1);
		final AtomicInteger ups = new AtomicInteger();
		volatile String initPeerId;
		volatile byte[] payload;

		Side(String id)
		{
			provider = new LoopbackSignalProvider(id);
			conference.setSignalProvider(provider);
			stream.addOnLinkInit(new SingleAction<StreamLinkInitArgs>() { public void invoke(StreamLinkInitArgs e) { initPeerId = e.getPeerId(); streamInit.countDown(); } });
			stream.addOnLinkUp(new SingleAction<StreamLinkUpArgs>() { public void invoke(StreamLinkUpArgs e) { streamUp.countDown(); } });
			stream.addOnLinkReceiveRTP(new SingleAction<LinkReceiveRTPArgs>() { public void invoke(LinkReceiveRTPArgs e) { payload = e.getPacket().getPayload(); rtp.countDown(); } });
			conference.addOnLinkUp(new SingleAction<LinkUpArgs>() { public void invoke(LinkUpArgs e) { ups.incrementAndGet(); up.countDown(); } });
			conference.addOnLinkDown(new SingleAction<LinkDownArgs>() { public void invoke(LinkDownArgs e) { down.countDown(); } });
		}
	}

	private final Side _a = new Side("a");
	private final Side _b = new Side("b");

	public ConferenceTest()
	{
		// The two providers are cross-wired so that whatever a sends is raised on b and the
		// reverse.
		_a.provider._remote = _b.provider;
		_b.provider._remote = _a.provider;
	}

	@After
	public void tearDown() throws Exception
	{
		// Links are torn down before the providers stop, so unlink messages can still be delivered
		// before the executors shut down.
		_a.conference.unlinkAll();
		_b.conference.unlinkAll();
		_a.provider.stop(new StopArgs());
		_b.provider.stop(new StopArgs());
	}

	private static void await(CountDownLatch latch, String what) throws InterruptedException
	{
		assertTrue(what, latch.await(20, TimeUnit.SECONDS));
	}

	@Test
	public void linkCarriesRtpAndUnlinkBringsBothDown() throws Exception
	{
		_a.conference.link("b");
		for (Side side : new Side[] { _a, _b })
		{
			await(side.streamInit, "stream init");
			await(side.streamUp, "stream up");
			await(side.up, "conference link up");
		}
		assertEquals("b", _a.initPeerId);
		assertEquals("a", _b.initPeerId);
		// Each side records the other's id as the peer of its stream.
		assertEquals(1, _a.conference.getLinks().length);

		Link link = _a.conference.getLinks()[0];
		byte[] payload = new byte[] { 1, 2, 3, 4, 5 };
		// sendRTP returns more than zero when bytes were sent, and the payload must reach b's
		// stream unchanged.
		assertTrue(link.sendRTP(_a.stream, _a.stream.getFormat(), new RTPPacket(payload)) > 0);
		await(_b.rtp, "RTP on the other stream");
		assertArrayEquals(payload, _b.payload);

		_a.conference.unlink("b");
		await(_a.down, "down on the unlinking side");
		await(_b.down, "down on the peer");
		assertEquals(0, _a.conference.getLinks().length);
		assertEquals(0, _b.conference.getLinks().length);
	}

	@Test
	public void offersCrossingLeaveOneLinkEachSide() throws Exception
	{
		_a.conference.link("b");
		_b.conference.link("a");
		await(_a.up, "link up on a");
		await(_b.up, "link up on b");
		assertEquals(1, _a.conference.getLinks().length);
		assertEquals(1, _b.conference.getLinks().length);
		// Both sides started linking at once, but the test expects each conference to raise
		// link-up just once and keep a single link.
		assertEquals(1, _a.ups.get());
		assertEquals(1, _b.ups.get());
	}
}
