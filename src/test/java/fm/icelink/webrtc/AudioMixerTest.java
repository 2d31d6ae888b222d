/*
 * Checks that AudioMixer adds the samples of its sources and clamps the sums to the 16-bit range.
 * Also checks that a mixer whose frame handler throws can be started again.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class AudioMixerTest
{
	/**
	 * One 20 ms mono frame at 8 kHz of 16-bit little-endian samples.
	 */
	private static AudioBuffer frame(int... samples)
	{
		// 8000 Hz × 20 ms gives 160 samples of 2 bytes each; samples not given stay zero.
		byte[] data = new byte[320];
		for (int i = 0; i < samples.length; i++)
		{
			data[2 * i] = (byte)samples[i];
			data[2 * i + 1] = (byte)(samples[i] >> 8);
		}
		return new AudioBuffer(data, 0, data.length);
	}

	@Test
	public void samplesOfTwoSourcesAreAddedAndHeldToTheirRange() throws Exception
	{
		AudioMixer mixer = new AudioMixer(8000, 1, 20);
		LinkedBlockingQueue<byte[]> mixed = new LinkedBlockingQueue<byte[]>();
		mixer.addOnFrame(frame -> mixed.add(frame.getData().clone()));
		mixer.addSource("a", 8000, 1);
		mixer.addSource("b", 8000, 1);
		mixer.addSourceFrame("a", frame(200, 100, 30000, -30000));
		mixer.addSourceFrame("b", frame(200, -50, 30000, -30000));
		mixer.start();
		try
		{
			// 200 + 200 = 400 and 100 − 50 = 50, while 30000 + 30000 clamps to 32767 and −60000
			// clamps to −32768. poll waits up to 5 s for the first mixed frame.
			assertArrayEquals(frame(400, 50, 32767, -32768).getData(), mixed.poll(5, TimeUnit.SECONDS));
		}
		finally
		{
			mixer.stop();
		}
	}

	@Test
	public void mixerWhoseHandlerThrowsCanBeStartedAgain() throws Exception
	{
		AudioMixer mixer = new AudioMixer(8000, 1, 20);
		CountDownLatch thrown = new CountDownLatch(1);
		mixer.addOnFrame(frame ->
		{
			thrown.countDown();
			throw new IllegalStateException("track released");
		});
		mixer.start();
		assertTrue(thrown.await(5, TimeUnit.SECONDS));
		long deadline = System.currentTimeMillis() + 5000;
		boolean started;
		// start() is retried every 10 ms until it returns true or 5 s pass. The result is asserted
		// only after stop(), so the mixer is stopped either way.
		while (!(started = mixer.start()) && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(10);
		}
		mixer.stop();
		assertTrue("started again", started);
	}
}
