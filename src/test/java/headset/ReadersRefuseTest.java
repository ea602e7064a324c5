/*
 * Checks the ways every reader refuses to run. A lower-case address is rejected at construction
 * with a fixed message, and debug without a Handler throws NullPointerException. With Bluetooth
 * off, or with the headset refusing the connection, the thread ends without writing anything.
 * readers() wraps each constructor in a Callable, so each check builds fresh readers for the
 * address it passes.
 */
package headset;

import static headset.Packets.ADDRESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.bluetooth.BluetoothAdapter;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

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
		for (Callable<Thread> reader : readers("00:12:f3:17:b1:9c")) {
			// Exception.class accepts any exception type, so only the message is held fixed.
			assertEquals("===Bluetooth address format is wrong===", assertThrows(Exception.class, reader::call).getMessage());
		}
	}

	@Test
	public void debugWithoutHandlerIsRefused() {
		// Only constructors that take a Handler are listed; the processing readers' constructors
		// have no Handler or buffer parameter.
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
		for (Callable<Thread> reader : readers(ADDRESS)) {
			Thread built = reader.call();
			// with Bluetooth off no socket is made
			BluetoothAdapter.getDefaultAdapter().disable();
			// run() is called on the test's own thread, so it must return by itself once the
			// reader finds no socket; reaching the next pass is the check.
			built.run();
		}
		// off() lasts until the next play(), so every reader in the loop below meets it.
		StandInHeadset.off();
		for (Callable<Thread> reader : readers(ADDRESS)) {
			// the headset refuses the connection, and nothing is sent to it
			Thread built = reader.call();
			built.start();
			built.join(2000);
			assertFalse(built.isAlive());
			// written() is the sink of the last socket made, so this shows that the reader just
			// run sent no configuration frame.
			assertEquals(0, StandInHeadset.written().available());
		}
	}

	/** Each Bluetooth reader, built for the address when called. */
	private static List<Callable<Thread>> readers(String address) {
		return Arrays.<Callable<Thread>>asList(
				() -> new RenrozoHeadset(address, 2, 128, "t", false, null, null),
				() -> new Mindo4Light(address, 2, 128, "t", false, null, null),
				() -> new Mindo4Gray(address, 2, 128, "t", false, null, null),
				() -> new Mindo4Aquamarine(address, 2, 128, "t", false, null, null),
				() -> new Mindo4LSD(address, 2, 128, "t", false, null, null),
				() -> new tw.branetro.mindo.processing.Mindo4Light(address, 2, 128, "t", false),
				() -> new tw.branetro.mindo.processing.Mindo4Gray(address, 2, 128, "t", false),
				() -> new tw.branetro.mindo.processing.Mindo4Aquamarine(address, 2, 128, "t", false));
	}
}
