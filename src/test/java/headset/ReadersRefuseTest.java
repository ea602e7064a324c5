package headset;

import static headset.Packets.ADDRESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.branetro.mindo.android.Mindo4Aquamarine;
import tw.branetro.mindo.android.Mindo4Gray;
import tw.branetro.mindo.android.Mindo4LSD;
import tw.branetro.mindo.android.Mindo4Light;
import tw.branetro.mindo.android.SinWaveGenerator;
import us.renrozo.RenrozoHeadset;

@RunWith(RobolectricTestRunner.class)
public class ReadersRefuseTest {

	@Test
	public void malformedAddressIsRefused() {
		String bad = "00:12:f3:17:b1:9c";
		for (ThrowingRunnable reader : new ThrowingRunnable[] {
				() -> new RenrozoHeadset(bad, 2, 128, "t", false, null, null),
				() -> new Mindo4Light(bad, 2, 128, "t", false, null, null),
				() -> new Mindo4Gray(bad, 2, 128, "t", false, null, null),
				() -> new Mindo4Aquamarine(bad, 2, 128, "t", false, null, null),
				() -> new Mindo4LSD(bad, 2, 128, "t", false, null, null),
				() -> new tw.branetro.mindo.processing.Mindo4Light(bad, 2, 128, "t", false),
				() -> new tw.branetro.mindo.processing.Mindo4Gray(bad, 2, 128, "t", false),
				() -> new tw.branetro.mindo.processing.Mindo4Aquamarine(bad, 2, 128, "t", false)}) {
			assertEquals("===Bluetooth address format is wrong===", assertThrows(Exception.class, reader).getMessage());
		}
	}

	@Test
	public void debugWithoutHandlerIsRefused() {
		for (ThrowingRunnable reader : new ThrowingRunnable[] {
				() -> new RenrozoHeadset(ADDRESS, 2, 128, "t", true, null, null),
				() -> new Mindo4Light(ADDRESS, 2, 128, "t", true, null, null),
				() -> new Mindo4Gray(ADDRESS, 2, 128, "t", true, null, null),
				() -> new Mindo4Aquamarine(ADDRESS, 2, 128, "t", true, null, null),
				() -> new Mindo4LSD(ADDRESS, 2, 128, "t", true, null, null),
				() -> new SinWaveGenerator(32, 2, 128, "t", true, null, null)}) {
			assertEquals("===handler can't be null===", assertThrows(NullPointerException.class, reader).getMessage());
		}
	}

	@Test
	public void readersEndWhenNoConnectionOpens() throws Exception {
		for (Thread reader : readers()) {
			// with Bluetooth off no socket is made
			BluetoothAdapter.getDefaultAdapter().disable();
			reader.run();
		}
		StandInHeadset.off();
		for (Thread reader : readers()) {
			// the headset refuses the connection, and nothing is sent to it
			reader.start();
			reader.join(2000);
			assertFalse(reader.isAlive());
			assertEquals(0, StandInHeadset.written().available());
		}
	}

	private static Thread[] readers() throws Exception {
		return new Thread[] {
				new RenrozoHeadset(ADDRESS, 2, 128, "t", false, null, null),
				new Mindo4Light(ADDRESS, 2, 128, "t", false, null, null),
				new Mindo4Gray(ADDRESS, 2, 128, "t", false, null, null),
				new Mindo4Aquamarine(ADDRESS, 2, 128, "t", false, null, null),
				new Mindo4LSD(ADDRESS, 2, 128, "t", false, null, null),
				new tw.branetro.mindo.processing.Mindo4Light(ADDRESS, 2, 128, "t", false),
				new tw.branetro.mindo.processing.Mindo4Gray(ADDRESS, 2, 128, "t", false),
				new tw.branetro.mindo.processing.Mindo4Aquamarine(ADDRESS, 2, 128, "t", false)};
	}
}
