/*
 * Checks under Robolectric that MainActivity's help button opens the discovery list, and that the
 * list shows a paired device with its cached UUID and a found device whose UUID arrives later. The
 * paired device is set on the shadow adapter before any activity is created, because onCreate
 * reads the bonded devices only once.
 */
package android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiscoverDevicesAndServicesTest {

	@Test
	public void helpListsPairedAndFoundDevicesWithTheirServices() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice paired = adapter.getRemoteDevice("00:12:F3:17:B1:9C");
		shadowOf(paired).setName("Paired");
		shadowOf(paired).setUuids(new ParcelUuid[] {ParcelUuid.fromString("00001101-0000-1000-8000-00805f9b34fb")});
		shadowOf(adapter).setBondedDevices(Collections.singleton(paired));

		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.help_btn).performClick();
		Intent help = shadowOf(main).getNextStartedActivity();
		assertEquals(DiscoverDevicesAndServices.class.getName(), help.getComponent().getClassName());
		// setup() runs onCreate on the intent that MainActivity started, so discovery must already
		// be running when it returns.
		DiscoverDevicesAndServices discover = Robolectric.buildActivity(DiscoverDevicesAndServices.class, help).setup().get();
		assertTrue(adapter.isDiscovering());

		BluetoothDevice found = adapter.getRemoteDevice("00:12:F3:17:B1:9D");
		shadowOf(found).setName("Found");
		discover.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		// Broadcasts are delivered on the main looper, so the receiver runs only when the looper
		// is idled.
		shadowOf(Looper.getMainLooper()).idle();
		// One ACTION_FOUND must lead to exactly one SDP lookup.
		assertEquals(1, shadowOf(found).getFetchUuidsWithSdpCount());
		discover.sendBroadcast(new Intent(BluetoothDevice.ACTION_UUID).putExtra(BluetoothDevice.EXTRA_DEVICE, found)
				.putExtra(BluetoothDevice.EXTRA_UUID, new ParcelUuid[] {ParcelUuid.fromString("0000110a-0000-1000-8000-00805f9b34fb")}));
		shadowOf(Looper.getMainLooper()).idle();

		// The content view's first child is the ListView, since setContentView was given it
		// directly.
		ListView list = (ListView) ((ViewGroup) discover.findViewById(android.R.id.content)).getChildAt(0);
		// A count of two shows that the ACTION_UUID report replaced the found device's row and did
		// not add a third.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Paired\n00:12:F3:17:B1:9C\n00001101-0000-1000-8000-00805f9b34fb", list.getAdapter().getItem(0));
		// This row was first written with no UUID and was then rewritten in place, so it stays
		// second.
		assertEquals("Found\n00:12:F3:17:B1:9D\n0000110a-0000-1000-8000-00805f9b34fb", list.getAdapter().getItem(1));
	}
}
