/*
 * Switches on the default Bluetooth adapter when it is off. enable() only starts the switch, so
 * the adapter may still be off when this returns.
 */
package configuration.bluetooth;

import android.bluetooth.BluetoothAdapter;

public class Setting
{
	// If the local Bluetooth adapter is offline, turn it up.
	public static void TURN_ON_BLUETOOTH()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (!adapter.isEnabled())
		{
			adapter.enable();
		}
	}
}
