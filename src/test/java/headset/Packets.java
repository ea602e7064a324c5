package headset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import common.utility.PrivateBuffer;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** Packets for the stand-in headset to play, and what the tests read back from a run. */
public class Packets {
	public static final String ADDRESS = "00:12:F3:17:B1:9C";
	// Two channels a packet, 24-bit big-endian: 5 and -2, then -8388608 and 66051.
	private static final int[][] CHANNELS = {{0, 0, 5, 255, 255, 254}, {128, 0, 0, 1, 2, 3}};
	public static final int[][] DECODED = {{5, -2}, {-8388608, 66051}};

	/** A sync packet (240, second, 14 bytes), then the two packets headed 240 + counter, second. */
	public static byte[] counted(int second) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		packet(out, 240, second, new int[12]);
		packet(out, 241, second, CHANNELS[0]);
		packet(out, 242, second, CHANNELS[1]);
		return out.toByteArray();
	}

	/** The two packets, each headed first, second. */
	public static byte[] headed(int first, int second) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		packet(out, first, second, CHANNELS[0]);
		packet(out, first, second, CHANNELS[1]);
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
		for (int i = 0; i < n && System.currentTimeMillis() < end; ) {
			samples[i] = buffer.popOneSample();
			if (samples[i] == null) Thread.sleep(5);
			else i++;
		}
		return samples;
	}

	/** The channel slots of each sample. */
	public static int[][] channels(int[][] samples) {
		int[][] out = new int[samples.length][];
		for (int i = 0; i < samples.length; i++) out[i] = Arrays.copyOfRange(samples[i], 1, samples[i].length);
		return out;
	}

	/**
	 * Starts the reader on the packets played, then checks the two samples it decodes, the two
	 * configuration frames it wrote for the sampling-rate code, and that stop ends it.
	 */
	public static void decodes(Thread reader, PrivateBuffer buffer, int code, Runnable stop) throws Exception {
		reader.start();
		assertArrayEquals(DECODED, channels(take(buffer, 2)));
		assertArrayEquals(new byte[] {-2, 5, (byte) code, 18, -1, -2, 7, (byte) code, 18, -1},
				StandInHeadset.written().readNBytes(10));
		stops(reader, stop);
	}

	/** Calls stop and checks that the reader's thread then ends. */
	public static void stops(Thread reader, Runnable stop) throws InterruptedException {
		stop.run();
		reader.join(2000);
		assertFalse(reader.isAlive());
	}
}
