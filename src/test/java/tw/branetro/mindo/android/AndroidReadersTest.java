/*
 * Runs each Android reader on played packets and checks the decoded channels, the two
 * configuration frames carrying the rate code, and that its stop call ends the thread. Each test
 * also builds a second reader of the same class for OTHER and never starts it. Because decodes()
 * checks that the last socket went to ADDRESS, the started reader must use its own address even
 * when another instance is built after it.
 */
package tw.branetro.mindo.android;

import static headset.Packets.ADDRESS;
import static headset.Packets.OTHER;
import static headset.Packets.counted;
import static headset.Packets.decodes;
import static headset.Packets.headed;
import static headset.Packets.stops;
import static headset.Packets.take;
import static org.junit.Assert.assertArrayEquals;

import headset.StandInHeadset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidReadersTest {

	@Test
	public void mindo4LightDecodesCountedPackets() throws Exception {
		StandInHeadset.play(counted(114));
		Mindo4Light reader = new Mindo4Light(ADDRESS, 2, 128, "light", false, null, null);
		new Mindo4Light(OTHER, 2, 128, "light", false, null, null);
		// The rate codes seen in these tests are 128 Hz to 7, 256 to 8 and 512 to 9.
		decodes(reader, reader.getPrivateBuffer(), 7, reader::setSTOP);
	}

	@Test
	public void mindo4GrayDecodesCountedPackets() throws Exception {
		StandInHeadset.play(counted(114));
		Mindo4Gray reader = new Mindo4Gray(ADDRESS, 2, 256, "gray", false, null, null);
		new Mindo4Gray(OTHER, 2, 256, "gray", false, null, null);
		decodes(reader, reader.getPrivateBuffer(), 8, reader::setSTOP);
	}

	@Test
	public void mindo4AquamarineDecodesHeadedPackets() throws Exception {
		// Aquamarine is fed headed packets, each starting 255, 114, instead of the counted ones.
		StandInHeadset.play(headed(255, 114));
		Mindo4Aquamarine reader = new Mindo4Aquamarine(ADDRESS, 2, 512, "aquamarine", false, null, null);
		new Mindo4Aquamarine(OTHER, 2, 512, "aquamarine", false, null, null);
		decodes(reader, reader.getPrivateBuffer(), 9, reader::setSTOP);
	}

	@Test
	public void mindo4LSDDecodesCountedPackets() throws Exception {
		StandInHeadset.play(counted(2));
		// a rate with no code of its own is sent as 128 Hz
		Mindo4LSD reader = new Mindo4LSD(ADDRESS, 2, 250, "lsd", false, null, null);
		new Mindo4LSD(OTHER, 2, 250, "lsd", false, null, null);
		decodes(reader, reader.getPrivateBuffer(), 7, reader::setSTOP);
	}

	@Test
	public void sinWaveGeneratorPushesItsFormula() throws Exception {
		// a quarter of the rate: sin at 0, pi/2, pi, 3pi/2, at the full scale of a 24-bit sample
		SinWaveGenerator generator = new SinWaveGenerator(32, 2, 128, "sin", false, null, null);
		generator.start();
		// Slot 0 is 0 in every sample here, unlike the Bluetooth readers' millisecond stamp, and
		// both channels carry the same value.
		assertArrayEquals(new int[][] {{0, 0, 0}, {0, 8388607, 8388607}, {0, 0, 0}, {0, -8388607, -8388607}},
				take(generator.getPrivateBuffer(), 4));
		stops(generator, generator::setSTOP);
	}
}
