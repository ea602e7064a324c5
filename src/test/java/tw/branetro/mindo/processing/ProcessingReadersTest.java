/*
 * Runs the same checks for the processing readers, which take no Handler or buffer and expose the
 * buffer they make through getPrivateBuffer(). The rate codes match the Android readers': 128 to
 * 7, 256 to 8, 512 to 9.
 */
package tw.branetro.mindo.processing;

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
public class ProcessingReadersTest {

	@Test
	public void mindo4LightDecodesCountedPackets() throws Exception {
		StandInHeadset.play(counted(114));
		// Debug is true here without any Handler, which the Android readers refuse.
		Mindo4Light reader = new Mindo4Light(ADDRESS, 2, 256, "light", true);
		new Mindo4Light(OTHER, 2, 256, "light", true);
		decodes(reader, reader.getPrivateBuffer(), 8, reader::setSTOP);
	}

	@Test
	public void mindo4GrayDecodesCountedPackets() throws Exception {
		StandInHeadset.play(counted(114));
		Mindo4Gray reader = new Mindo4Gray(ADDRESS, 2, 512, "gray", false);
		new Mindo4Gray(OTHER, 2, 512, "gray", false);
		decodes(reader, reader.getPrivateBuffer(), 9, reader::setSTOP);
	}

	@Test
	public void mindo4AquamarineDecodesHeadedPackets() throws Exception {
		StandInHeadset.play(headed(255, 114));
		Mindo4Aquamarine reader = new Mindo4Aquamarine(ADDRESS, 2, 128, "aquamarine", false);
		new Mindo4Aquamarine(OTHER, 2, 128, "aquamarine", false);
		decodes(reader, reader.getPrivateBuffer(), 7, reader::setSTOP);
	}

	@Test
	public void sinWaveGeneratorPushesItsFormula() throws Exception {
		SinWaveGenerator generator = new SinWaveGenerator(32, 2, 128, "sin", false);
		generator.start();
		assertArrayEquals(new int[][] {{0, 0, 0}, {0, 8388607, 8388607}, {0, 0, 0}, {0, -8388607, -8388607}},
				take(generator.getPrivateBuffer(), 4));
		// setSTOP on this generator takes a boolean, while the readers above are stopped through a
		// setSTOP with no argument.
		stops(generator, () -> generator.setSTOP(true));
	}
}
