/*
 * Holds a compiled address pattern; with matches() it rejects lower-case hex, other separators,
 * and a pair too many or too few.
 */
package common.utility;

import java.util.regex.Pattern;

public class RegularExpression
{
	// Six upper-case hex pairs joined by colons, e.g. 00:12:F3:17:B1:9C, the form that
	// BluetoothAdapter.getRemoteDevice accepts.
	public static final Pattern BLUETOOTH_ADDRESS_FORMAT = Pattern.compile("([0-9A-F]{2}:){5}[0-9A-F]{2}");
}
