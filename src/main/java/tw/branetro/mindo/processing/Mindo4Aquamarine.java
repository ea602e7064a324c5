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
 * Same connection and configuration sequence as the Handler-based reader, but it logs through Log
 * and matches every packet on the fixed header 255, 114 with no sequence counter.
 */
public class Mindo4Aquamarine extends Thread {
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
	public Mindo4Aquamarine(String macAddress, int numOfChannel, int sampleRate, String threadName, boolean debug)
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

		// A new buffer is always created here, sized from the values assigned above; callers
		// obtain it through getPrivateBuffer().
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
				Log.i(TAG, "===INPUTSTREAM OPENE.===");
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
			// Frame layout: start 0xFE, command 0x05, rate code, 0x12, end 0xFF. The (byte) casts
			// are needed for values above 127.
			outStream.write(start);
			outStream.write(behavior);
			outStream.write(frequency);
			outStream.write(mode);
			outStream.write(end);

			// Second frame differs only in command byte 0x07.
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
			long currentTime = System.currentTimeMillis();
			// TIME_START_STAMP is static, so this start time is shared by every PrivateBuffer.
			PrivateBuffer.TIME_START_STAMP = System.currentTimeMillis();
			// The second header byte is read only if the first was 255. A mismatch consumes one or
			// two bytes and skips packet parsing for this pass.
			while (!this.isStop) {
				// #############################################
				// ### read one packet data of mindo (begin)
				// #############################################
				if (inStream.read() == (255) && inStream.read() == 114) {
					// 24-bit big-endian signed sample per channel, sign-extended by the arithmetic
					// >>8. For example, FF FF FE gives -2.
					for (int i = 1; i < numChannel + 1; i++)
						data[i] = (inStream.read() << 24 | inStream.read() << 16 | inStream.read() << 8) >> 8;
					// skip the last two bytes of the packet
					inStream.read();
					// Packet length is 2 header bytes + 3 × numChannel + 2 trailing bytes; with 4
					// channels that is 16.
					inStream.read();
					data[0] = (int) (System.currentTimeMillis() - currentTime);
					// A sample is pushed only for a packet whose header matched. The copy keeps
					// later overwrites of data out of the buffer.
					this.myBuffer.pushOneMQTTSample(data.clone());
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
	private void closeAllSocket() {
		// input stream close.
		if (inStream != null) {
			try {
				inStream.close();
			} catch (IOException e) {
				if(isDebug)
					Log.e(TAG, e.getMessage());
			}
		} // closing bluetooth inputStream

		if (btSPPSocket != null) {
			try {
				btSPPSocket.close();
			} catch (IOException e) {
				if(isDebug)
					Log.e(TAG, e.getMessage());
			}
		} // closing bluetooth socket.

		if(isDebug)
			Log.i(TAG, "===All stream closed===");
	}// closeAllSocket

	/**
	 * Get sample rate code for mindo4 device.
	 * 
	 * @param srate:
	 *            Sampling rate
	 * @return Code of sampling rate
	 */
	private byte[] getSamplingRateCode(int srate) {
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
