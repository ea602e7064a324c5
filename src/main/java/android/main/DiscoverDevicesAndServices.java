/*
 * Builds one list row per Bluetooth device: the paired devices when the activity is created, then
 * each device that discovery reports, with its UUIDs added when the SDP lookup answers. Every
 * report goes through show(), which keys the row by address, so a later report for the same device
 * replaces that row and keeps its place. The receiver is registered before discovery starts and is
 * unregistered in onDestroy after discovery is cancelled.
 */
package android.main;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import configuration.bluetooth.Setting;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lists the paired Bluetooth devices and those that discovery finds, each with its name, its
 * address and the service UUIDs known for it.
 */
public class DiscoverDevicesAndServices extends Activity {

	private BluetoothAdapter mBluetoothAdapter;
	private ArrayAdapter<String> mDevicesAdapter;
	// One row per device address, in the order the devices were first seen.
	private final Map<String, String> rows = new LinkedHashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Setting.TURN_ON_BLUETOOTH();
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		mDevicesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView devices = new ListView(this);
		devices.setAdapter(mDevicesAdapter);
		setContentView(devices);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_UUID);
		// Registering before startDiscovery below means every ACTION_FOUND sent after discovery
		// begins reaches the receiver.
		registerReceiver(mReceiver, filter);

		for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
			// getUuids gives only the UUIDs already cached for a paired device, and it can be
			// null; show() then writes just the name and address.
			show(device, device.getUuids());
		}
		mBluetoothAdapter.startDiscovery();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBluetoothAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				show(device, device.getUuids());
				// its services arrive later, as ACTION_UUID
				device.fetchUuidsWithSdp();
			} else {
				// When EXTRA_UUID is null, show() rewrites the row with just the name and address,
				// so a device's UUIDs appear only once a lookup returns some.
				show(device, intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID));
			}
		}
	};

	private void show(BluetoothDevice device, Parcelable[] uuids) {
		// A device with no name shows the text null here, because string concatenation turns a
		// null into "null".
		StringBuilder row = new StringBuilder(device.getName() + "\n" + device.getAddress());
		if (uuids != null) {
			for (Parcelable uuid : uuids) {
				row.append("\n").append(uuid);
			}
		}
		// put on an address that is already there keeps its first position in the LinkedHashMap.
		// For example: paired A, found B, then UUIDs for B leaves the rows as A, B.
		rows.put(device.getAddress(), row.toString());
		// Clearing and refilling the adapter from the map keeps the list equal to the map, with no
		// duplicate rows.
		mDevicesAdapter.clear();
		mDevicesAdapter.addAll(rows.values());
	}
}
