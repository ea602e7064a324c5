/*
 * Builds the byte streams that the headset plays to the readers, and holds the checks that the
 * reader tests share. A test plays counted() or headed() bytes and starts the reader through
 * reads() or decodes(). These pull samples from the reader's buffer with take(), compare the
 * channel slots with DECODED and the written bytes with the configuration frames, and finally end
 * the reader with stops(). With two channels, every packet is 10 bytes: two header bytes, six
 * channel bytes, then 0 and 255.
 */
package headset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import common.utility.PrivateBuffer;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** Packets for the stand-in headset to play, and what the tests read back from a run. */
public class Packets {
	public static final String ADDRESS = "00:12:F3:17:B1:9C";
	public static final String OTHER = "00:12:F3:17:B1:9D";
	// More than 100 packets, to tell a reader that keeps up from one that takes one packet each 10 ms
	private static final int PACKETS = 120;
	// Two channels a packet, in turns, 24-bit big-endian: 5 and -2, then -8388608 and 66051.
	private static final int[][] CHANNELS = {{0, 0, 5, 255, 255, 254}, {128, 0, 0, 1, 2, 3}};
	public static final int[][] DECODED = {{5, -2}, {-8388608, 66051}};

	/** A sync packet (240, second, 14 bytes), then the PACKETS packets headed 240 + counter, second. */
	public static byte[] counted(int second) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The sync packet is 16 bytes: 240, second, twelve zero channel bytes, then 0 and 255.
		packet(out, 240, second, new int[12]);
		// Headers cycle 241 … 255, then 240 at i = 16. Channels alternate, starting with
		// CHANNELS[0] at i = 1, so the first two samples decode to DECODED in order.
		for (int i = 1; i <= PACKETS; i++) packet(out, 240 + i % 16, second, CHANNELS[(i - 1) % 2]);
		return out.toByteArray();
	}

	/** A stray byte, then the PACKETS packets, each headed first, second. */
	public static byte[] headed(int first, int second) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The tests still expect DECODED from these bytes, so the reader must pass over this byte
		// to find the first header.
		out.write(0);
		for (int i = 0; i < PACKETS; i++) packet(out, first, second, CHANNELS[i % 2]);
		return out.toByteArray();
	}

	// Every packet ends in the two bytes 0, 255.
	private static void packet(ByteArrayOutputStream out, int first, int second, int[] channels) {
		out.write(first);
		out.write(second);
		for (int b : channels) out.write(b);
		out.write(0);
		out.write(255);
	}

	/** The first n samples of the buffer, waiting up to 5 s for them. */
	public static int[][] take(PrivateBuffer buffer, int n) throws InterruptedException {
		int[][] samples = new int[n][];
		long end = System.currentTimeMillis() + 5000;
		// The loop ends after n samples or 5 s. On a timeout, the slots not filled stay null, so a
		// later samples[i][0] throws and the test fails.
		for (int i = 0; i < n && System.currentTimeMillis() < end; ) {
			samples[i] = buffer.popOneSample();
			// A null means the buffer is empty for now, so poll again 5 ms later without counting
			// it.
			if (samples[i] == null) Thread.sleep(5);
			else i++;
		}
		return samples;
	}

	/** The channel slots of each sample. */
	public static int[][] channels(int[][] samples) {
		int[][] out = new int[samples.length][];
		// Slot 0, the millisecond stamp, is dropped, leaving only the channel values.
		for (int i = 0; i < samples.length; i++) out[i] = Arrays.copyOfRange(samples[i], 1, samples[i].length);
		return out;
	}

	/**
	 * Starts the reader on the packets played and takes them all. Checks that it read them as fast
	 * as they came, from the device at ADDRESS, and gives the channels of the first two samples.
	 */
	public static int[][] reads(Thread reader, PrivateBuffer buffer) throws InterruptedException {
		reader.start();
		int[][] samples = take(buffer, PACKETS);
		// all were there at once; at one packet each 10 ms the last would come after more than a second
		assertTrue(samples[PACKETS - 1][0] < 500);
		assertEquals(ADDRESS, StandInHeadset.opened());
		// Two samples are enough, because the packets alternate between just two channel patterns.
		return channels(Arrays.copyOf(samples, 2));
	}

	/**
	 * Checks what reads() gives, the two configuration frames that the reader wrote for the
	 * sampling-rate code, and that stop ends it.
	 */
	public static void decodes(Thread reader, PrivateBuffer buffer, int code, Runnable stop) throws Exception {
		assertArrayEquals(DECODED, reads(reader, buffer));
		// Two five-byte frames that differ only in their second byte, each with the rate code
		// third. readNBytes blocks until all 10 bytes arrive or the pipe ends.
		assertArrayEquals(new byte[] {-2, 5, (byte) code, 18, -1, -2, 7, (byte) code, 18, -1},
				StandInHeadset.written().readNBytes(10));
		stops(reader, stop);
	}

	/** Calls stop and checks that the reader's thread then ends. */
	public static void stops(Thread reader, Runnable stop) throws InterruptedException {
		stop.run();
		// join(2000) waits no more than 2 s, so a reader that ignores stop fails here instead of
		// hanging the test.
		reader.join(2000);
		assertFalse(reader.isAlive());
	}
}
