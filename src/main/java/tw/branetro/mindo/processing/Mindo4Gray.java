package tw.branetro.mindo.processing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import common.utility.PrivateBuffer;
import common.utility.RegularExpression;

import configuration.bluetooth.Setting;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reads packets whose first header byte follows a cycling sequence counter, logging through Log
 * under the tag "Mindo4Aquamarine".
 */
public class Mindo4Gray extends Thread {
	// Log tag;
	private final String TAG = "Mindo4Aquamarine";
	// Is debug???
	private boolean isDebug;
	// Bluetooth Adapter;
	private BluetoothAdapter mBluetoothAdapter;
	// MAC address;
	private String address = "";
	// Device;
	private BluetoothDevice device;
	// Bluetooth serial port socket;
	private BluetoothSocket btSPPSocket;
	// OutputStream;
	private OutputStream outStream;
	// InputStream;
	private InputStream inStream;
	// Sampling Rate;
	private int sRate;
	// Number of channels;
	private int numChannel;
	// Is stop??
	private volatile boolean isStop;
	// Shared data buffer;
	private PrivateBuffer myBuffer;

	// Message display id
	private final static int PRINTMESSAGE = 0;

	/**
	 * Constructor
	 * 
	 * @param macAddress
	 *            : Bluetooth MAC address of mindo4
	 * @param numOfChannel
	 *            : Number of channels
	 * @param sampleRate
	 *            : Sampling rate
	 * @param threadName
	 *            : Thread name (Identifier)
	 * @param debug
	 *            : Debug or not
	 * @throws Exception
	 *             : when mac address format wrong
	 */
	public Mindo4Gray(String macAddress, int numOfChannel, int sampleRate, String threadName, boolean debug)
			throws Exception {
		// If bluetooth MAC address format is mistake, throw the exception.
		if (!RegularExpression.BLUETOOTH_ADDRESS_FORMAT.matcher(macAddress).matches()) {
			throw new Exception("===Bluetooth address format is wrong===");
		} else { // Correct, store the address
			address = macAddress;
		}
		sRate = sampleRate;
		numChannel = numOfChannel;
		isStop = false;
		// Get the local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		this.myBuffer = new PrivateBuffer(numChannel, sRate, address);

		// If the local Bluetooth adapter is offline, turn it up.
		Setting.TURN_ON_BLUETOOTH();

		isDebug = debug;

	}

	/**
	 * After constructor, invoke the method to set the signal for thread.
	 */
	public synchronized void setSTOP() {
		this.isStop = true;
	}

	/**
	 * Shared data buffer for getting data
	 * 
	 * @return PrivateBuffer
	 */
	public PrivateBuffer getPrivateBuffer() {
		return this.myBuffer;
	}

	// Thread start running, and you have to call it ASAP.
	public void run() {
		// Get the local Bluetooth device
		device = mBluetoothAdapter.getRemoteDevice(address);
		// #############################################
		// ### create rfcomm socket by reflaction (begin)
		// #############################################
		Method m = null;
		try {
			m = device.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
		} catch (SecurityException e) {
			if(isDebug)
				Log.e(TAG, e.getMessage());
		} catch (NoSuchMethodException e) {
			if(isDebug)
				Log.e(TAG, e.getMessage());
		}
		if (m == null) return; // no socket can be made; the error is reported above

		try {
			btSPPSocket = (BluetoothSocket) m.invoke(device, 1);
		} catch (IllegalArgumentException e) {
			if(isDebug)
				Log.e(TAG, e.getMessage());
		} catch (IllegalAccessException e) {
			if(isDebug)
				Log.e(TAG, e.getMessage());
		} catch (InvocationTargetException e) {
			if(isDebug)
				Log.e(TAG, e.getMessage());
		}
		if (btSPPSocket == null) return; // the socket was not made; the error is reported above
		// #############################################
		// ### create rfcomm socket by reflaction (end)
		// #############################################

		try {
			// #############################################
			// ### connect SPP with mindo(begin)
			// #############################################
			if(isDebug)
				Log.i(TAG, "===Waiting for Bluetooth connection===");
			// Establish the connection. This will block until connected or an
			// exception
			// occurred.
			this.btSPPSocket.connect();
			if(isDebug)
				Log.i(TAG, "===BT connection established, data transfer link opened.===");
			// #############################################
			// ### connect SPP with mindo(end)
			// #############################################
		} catch (IOException e) {
			closeAllSocket();
			if(isDebug)
				Log.e(TAG, e.getMessage());
			return; // the thread ends without a connection
		}
		mBluetoothAdapter.cancelDiscovery();
		try {
			// #############################################
			// ### Get input/output stream (begin)
			// #############################################
			inStream = btSPPSocket.getInputStream();
			outStream = btSPPSocket.getOutputStream();
			if(isDebug)
				Log.i(TAG, "===INPUTSTREAM OPENED===");
			// #############################################
			// ### Get input/output stream (end)
			// #############################################

			// #############################################
			// ### write some commands (begin)
			// #############################################
			byte[] start = new byte[] { (byte) 0xfe };
			byte[] behavior = new byte[] { 0x05 };
			byte[] frequency = this.getSamplingRateCode(this.sRate);
			byte[] mode = new byte[] { 0x12 };
			byte[] end = new byte[] { (byte) 0xff };
			outStream.write(start);
			outStream.write(behavior);
			outStream.write(frequency);
			outStream.write(mode);
			outStream.write(end);

			byte[] start2 = new byte[] { (byte) 0xfe };
			byte[] behavior2 = new byte[] { 0x07 };
			byte[] frequency2 = this.getSamplingRateCode(this.sRate);
			byte[] mode2 = new byte[] { 0x12 };
			byte[] end2 = new byte[] { (byte) 0xff };
			outStream.write(start2);
			outStream.write(behavior2);
			outStream.write(frequency2);
			outStream.write(mode2);
			outStream.write(end2);
			// #############################################
			// ### write some commands (end)
			// #############################################
		} catch (IOException e) {
			if(isDebug)
				Log.e(TAG, e.getMessage());
		}

		// buffer store for the stream
		int[] data = new int[numChannel + 1];
		// #############################################
		// ### data transmit. (begin)
		// #############################################
		try {
			int counter = 1;
			boolean mySynchronized = false;
			long currentTime = System.currentTimeMillis();
			// TIME_START_STAMP is static, so this start time is shared by every PrivateBuffer.
			PrivateBuffer.TIME_START_STAMP = System.currentTimeMillis();
			if(isDebug)
				Log.i(TAG, "===Start receiving data===");
			// Sync waits for the pair 240, 114; a mismatch consumes the byte or bytes and retries
			// on the next pass, after a 10 ms sleep only when no byte waits. Each pass handles at
			// most one packet.
			while (!this.isStop) {
				// #############################################
				// ### to wait for the syschrnized. (begin)
				// #############################################
				while (!mySynchronized && inStream.read() == 240 && inStream.read() == 114) {
					mySynchronized = true;
					// Skips the rest of the sync packet: 14 bytes is 4 channels × 3 bytes + 2
					// trailing bytes.
					for (int i = 0; i < 14; i++)
						inStream.read();
				}
				// #############################################
				// ### syschrnized the data. (end)
				// #############################################
				// #############################################
				// ### read one packet data of mindo (begin)
				// #############################################
				if (mySynchronized) {
					// The expected header is 240 + counter: 241 through 255, then 240. On a
					// mismatch the byte is dropped and counter stays unchanged.
					if (inStream.read() == (240 + counter)) {
						if (inStream.read() == 114) {
							// Each channel is a 24-bit big-endian signed value, sign-extended by
							// the arithmetic >>8. For example, FF FF FE gives -2, and 00 00 05
							// gives 5.
							for (int i = 1; i < numChannel + 1; i++)
								data[i] = (inStream.read() << 24 | inStream.read() << 16 | inStream.read() << 8) >> 8;
							// skip the last two bytes of the packet
							inStream.read();
							// Both trailing bytes are discarded without any check.
							inStream.read();
							counter++;
							// Wraps 15 to 0 so the next header after 255 is 240, matching the sync
							// packet value.
							if (counter == 16)
								counter = 0;
							data[0] = (int) (System.currentTimeMillis() - currentTime);
							// data[0] is elapsed milliseconds since the loop started. The buffer
							// receives a copy because data is reused for every packet.
							myBuffer.pushOneMQTTSample(data.clone());
						}
					}
				}
				// #############################################
				// ### read one packet data of mindo (end)
				// #############################################
				if (inStream.available() == 0) this.sleep(10);
			}
		} catch (IOException e) {
			if(isDebug)
				Log.e(TAG, e.getMessage());
		} catch (InterruptedException e) {
			if(isDebug)
				Log.e(TAG, e.getMessage());
		} finally {
			closeAllSocket();
		}
	}// run()

	/**
	 * close all socket, inputStream, outputStream, after thread stop.<br>
	 * Otherwise, the device need to restart to make the bluetooth work again.
	 */
	public void closeAllSocket() {
		// input stream close.
		if (inStream != null) {
			try {
				inStream.close();
			} catch (IOException e) {
				if(isDebug)
					Log.e(TAG, "IOException in inStream.close()" + e.getMessage());
			}
		} // closing bluetooth inputStream

		// This method is public, so another thread may call it. Closing the Bluetooth socket
		// aborts a read blocked in run(), and the resulting IOException ends the loop through its
		// finally block.
		if (btSPPSocket != null) {
			try {
				btSPPSocket.close();
			} catch (IOException e) {
				if(isDebug)
					Log.e(TAG, "IOException in btSPPSocket.close()" + e.getMessage());
			}
		} // closing bluetooth socket.
	}// closeAllSocket

	/**
	 * Get sample rate code for mindo4 device.
	 * 
	 * @param srate:
	 *            Sampling rate
	 * @return Code of sampling rate
	 */
	private byte[] getSamplingRateCode(int srate) {
		// Only 128, 256 and 512 are mapped; any other rate sends 0x07, the 128 Hz code.
		byte[] out = new byte[] { 0x07 };// default 128Hz
		if (srate == 128)
			out = new byte[] { 0x07 };
		else if (srate == 256)
			out = new byte[] { 0x08 };
		else if (srate == 512)
			out = new byte[] { 0x09 };
		return out;
	}
}
