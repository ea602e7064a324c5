/*
 * Checks that the address pattern accepts one well-formed address and rejects lower case, missing
 * colons, five or seven pairs, hyphens and a non-hex digit.
 */
package common.utility;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RegularExpressionTest {

	@Test
	public void bluetoothAddressFormat() {
		assertTrue(RegularExpression.BLUETOOTH_ADDRESS_FORMAT.matcher("00:12:F3:17:B1:9C").matches());
		for (String wrong : new String[] {"00:12:f3:17:b1:9c", "0012F317B19C", "00:12:F3:17:B1", "00:12:F3:17:B1:9C:00", "00-12-F3-17-B1-9C", "00:12:G3:17:B1:9C"}) {
			// Passing the wrong string as the message names the input that matched by mistake.
			assertFalse(wrong, RegularExpression.BLUETOOTH_ADDRESS_FORMAT.matcher(wrong).matches());
		}
	}
}
