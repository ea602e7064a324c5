/*
 * Stand-in for an EEG headset, which is a device and is not rebuilt here. A Robolectric shadow of
 * BluetoothDevice: createRfcommSocket(int), the hidden call that every reader reaches by
 * reflection, returns a socket that plays the bytes given to play() into the reader's input and
 * keeps what the reader writes, for written(). It knows no packet format. Like a real device, it
 * makes no socket while Bluetooth is off, and a headset that is off() refuses the connection.
 */
package headset;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothDevice.class)
public class StandInHeadset extends ShadowBluetoothDevice {
	private static byte[] packets = new byte[0];
	private static volatile Thread feeding;
	private static InputStream input;
	private static PipedInputStream written;
	private static String opened;
	private static boolean off;
	@RealObject private BluetoothDevice device;

	/** The bytes that the next socket plays to its reader, from a headset that is on. */
	public static void play(byte[] bytes) {
		packets = bytes;
		off = false;
	}

	/** What the reader of the last socket wrote to the headset. */
	public static PipedInputStream written() {
		return written;
	}

	/** The address of the device that the last socket was opened to. */
	public static String opened() {
		return opened;
	}

	/** Until play(), makes each socket's connect() fail, as with a headset that is off or out of range. */
	public static void off() {
		off = true;
	}

	/** True until a socket has been opened and its reader has taken every byte played. */
	public static boolean playing() throws IOException {
		return feeding == null || feeding.isAlive() || input.available() > 0;
	}

	@Implementation
	protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
		if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) throw new IOException("Bluetooth is off");
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ShadowBluetoothSocket headset = Shadows.shadowOf(socket);
		if (off) {
			// Robolectric's socket throws this from connect() once it is closed
			headset.setConnectException(new IOException("headset is off"));
			socket.close();
		}
		opened = device.getAddress();
		PipedOutputStream feeder = headset.getInputStreamFeeder();
		byte[] bytes = packets;
		written = headset.getOutputStreamSink();
		input = socket.getInputStream();
		// The pipe holds 1024 bytes, so a longer recording is fed from a thread of its own. Once
		// it is all played the feeder closes, and the reader's read() gives -1.
		feeding = new Thread(() -> {
			try {
				feeder.write(bytes);
				feeder.close();
			} catch (IOException e) {
				// the reader closed its socket before taking all that was played
			}
		});
		feeding.start();
		return socket;
	}
}
