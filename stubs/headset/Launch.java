/*
 * Starts the app as its host would, with Robolectric as the host and the stand-in headset playing
 * the packet file named by -Dpackets: MainActivity is built and set up, Logcat goes to the
 * terminal, and the main looper is idled while the reader works. Run by JUnit, as
 * mvn -q test -Dtest=Launch -Dpackets=FILE
 */
package headset;

import static org.robolectric.Shadows.shadowOf;

import android.main.MainActivity;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		StandInHeadset.play(Files.readAllBytes(Paths.get(System.getProperty("packets"))));
		Robolectric.setupActivity(MainActivity.class);
		do {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		} while (StandInHeadset.playing());
		// the last packet's messages, posted just after its bytes were taken
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
