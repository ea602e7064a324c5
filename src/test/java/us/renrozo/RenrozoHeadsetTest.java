/*
 * Checks that RenrozoHeadset fills a buffer supplied by the caller, decodes with its own bit
 * layout, and ends after setIsStop(true).
 */
package us.renrozo;

import static headset.Packets.ADDRESS;
import static headset.Packets.OTHER;
import static headset.Packets.headed;
import static headset.Packets.reads;
import static headset.Packets.stops;
import static org.junit.Assert.assertArrayEquals;

import common.utility.PrivateBuffer;

import headset.StandInHeadset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenrozoHeadsetTest {

	@Test
	public void decodesPacketsIntoTheBufferGiven() throws Exception {
		// 255, a counter byte, two channels of three bytes, two trailing bytes
		StandInHeadset.play(headed(255, 1));
		PrivateBuffer buffer = new PrivateBuffer(2, 250, ADDRESS);
		// without debug, no Handler is needed
		RenrozoHeadset reader = new RenrozoHeadset(ADDRESS, 2, 250, "renrozo", false, null, buffer);
		new RenrozoHeadset(OTHER, 2, 250, "other", false, null, null);
		// b0 << 16 | b1 << 9 | b2 << 1, signed by b0's top bit
		assertArrayEquals(new int[][] {{10, -4}, {-8388608, 66566}}, reads(reader, buffer));
		stops(reader, () -> reader.setIsStop(true));
	}
}
