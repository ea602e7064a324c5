/*
 * Runs MainActivity under Robolectric while the headset plays two packets. It then polls the log
 * tag main until the second sample is logged. The messages reach the log through the main looper,
 * so the looper is idled after each wait.
 */
package android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import headset.StandInHeadset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void readerThreadLogsWhatTheHandlerReceives() throws Exception {
		// two packets of 255, a counter byte, 64 channels of 3 bytes and 2 trailing bytes
		byte[] packets = new byte[2 * 196];
		// Each packet is 1 + 1 + 64 × 3 + 2 = 196 bytes. Only the two header bytes are set, so
		// every other byte is 0.
		packets[0] = packets[196] = (byte) 255;
		StandInHeadset.play(packets);
		Robolectric.setupActivity(MainActivity.class);
		List<String> lines = new ArrayList<String>();
		// There are at most 100 polls of 50 ms, about 5 s, and the loop ends early once "Samples
		// read: 2" appears.
		for (int i = 0; i < 100 && !lines.contains("Samples read: 2"); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			// The lines are rebuilt from the whole log on each pass, so the assertion sees the
			// complete log in order.
			lines.clear();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("main")) lines.add(item.msg);
		}
		// The list must match exactly, so an extra, missing or reordered line fails the test.
		assertEquals(Arrays.asList("Cognionics64: IN THE RUN", "Cognionics64: Waiting for connection.",
				"Cognionics64: BT connection established, data transfer link open.",
				"Cognionics64: INPUTSTREAM OPENED.", "Samples read: 1", "Samples read: 2"), lines);
	}

	@Test
	public void exitButtonFinishes() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		activity.findViewById(R.id.exit_btn).performClick();
		assertTrue(activity.isFinishing());
	}
}
