/*
 * The readers as a library, on the stand-in headset: a caller starts
 * tw.branetro.mindo.android.Mindo4Light with a Handler, prints the samples that it takes from the
 * reader's buffer, then stops it. Run by JUnit under Robolectric, as
 * mvn -q test -Dtest=Example
 */
package headset;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.branetro.mindo.android.Mindo4Light;

@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void readMindo4Light() throws Exception {
		// A sync packet, then two packets headed 240 + counter, 114: four channels of three bytes,
		// a spare byte and 255.
		int[] packets = {0xF0, 0x72, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xFF,
				0xF1, 0x72, 0, 0, 1, 0, 0, 2, 0xFF, 0xFF, 0xFF, 0x80, 0, 0, 0, 0xFF,
				0xF2, 0x72, 0, 0, 3, 0, 0, 4, 0xFF, 0xFF, 0xFE, 0x7F, 0xFF, 0xFF, 0, 0xFF};
		byte[] bytes = new byte[packets.length];
		for (int i = 0; i < packets.length; i++) bytes[i] = (byte) packets[i];
		StandInHeadset.play(bytes);

		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				System.out.println(msg.obj);
			}
		};
		Mindo4Light reader = new Mindo4Light("00:12:F3:17:B1:9C", 4, 128, "example", true, handler, null);
		reader.start();
		for (int taken = 0; taken < 2; ) {
			int[] sample = reader.getPrivateBuffer().popOneSample();
			if (sample == null) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			} else {
				System.out.println("sample (ms, channels): " + Arrays.toString(sample));
				taken++;
			}
		}
		reader.setSTOP();
		reader.join();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
