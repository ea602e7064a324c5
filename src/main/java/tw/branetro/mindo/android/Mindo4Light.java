package tw.branetro.mindo.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import common.utility.PrivateBuffer;
import common.utility.RegularExpression;

import configuration.bluetooth.Setting;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Thread that opens an RFCOMM link to one device, writes two configuration frames, then parses
 * fixed-length packets into the shared PrivateBuffer until setSTOP() is called or a stream error
 * occurs.
 */
public class Mindo4Light extends Thread {
	// Log tag;
	private final String TAG = "Mindo4Light";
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
	// Handler receiving debug messages;
	private Handler mHandler;
	// Message display id
	private final static int PRINTMESSAGE = 0;

	/**
	 * Constructor
	 * @param macAddress: Bluetooth MAC address of mindo4
	 * @param numOfChannel: Number of channels
	 * @param sampleRate:	Sampling rate
	 * @param threadName:	Thread name (Identifier)
	 * @param debug:	Debug or not
	 * @param handler:	Handler receiving debug messages, required when debugging
	 * @param pbuffer:	Shared data buffer, created when null
	 * @throws Exception: when mac address format wrong
	 */
	public Mindo4Light(String macAddress, int numOfChannel, int sampleRate, 
			String threadName , boolean debug, Handler handler, PrivateBuffer pbuffer) throws Exception {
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
		// If the attribute is null, then initial the attribute.
		
		if(pbuffer != null) {
			this.myBuffer = pbuffer;
		} else {
			// Must follow the sRate and numChannel assignments above, because the new buffer is
			// sized from them.
			this.myBuffer = new PrivateBuffer(numChannel, sRate, address);
		}
		
		// If the local Bluetooth adapter is offline, turn it up.
		Setting.TURN_ON_BLUETOOTH();
		
		isDebug = debug;
		// mHandler is set only in debug mode. Every use of it below is guarded by isDebug, so it
		// may stay null otherwise.
		if(isDebug) {
			if(handler == null)
				throw new NullPointerException("===handler can't be null===");
			mHandler = handler;
			
		}
			
	}
	
	/**
	 * After constructor, invoke the method to set the signal for thread.
	 */
	public synchronized void setSTOP() {
		// run() checks this flag once per loop pass. The thread ends only after the current
		// blocking read returns.
		this.isStop = true;
	}
	
	/**
	 * Shared data buffer for getting data
	 * @return  PrivateBuffer
	 */
	public PrivateBuffer getPrivateBuffer() {
		return this.myBuffer;
	}

	// Thread start running, and you have to call it ASAP.
	public void run() {
		if(isDebug)
			mHandler.obtainMessage(PRINTMESSAGE, TAG+": IN THE RUN").sendToTarget();
		// Get the local Bluetooth device
		device = mBluetoothAdapter.getRemoteDevice(address);
		// #############################################
		// ### create rfcomm socket by reflaction (begin)
		// #############################################
		Method m = null;
		try {
			m = device.getClass().getMethod("createRfcommSocket",new Class[] { int.class });
		} catch (SecurityException e) {
			if (isDebug)
				mHandler.obtainMessage(PRINTMESSAGE,TAG+":SecurityException, "+e.getMessage()).sendToTarget();
		} catch (NoSuchMethodException e) {
			if (isDebug)
				mHandler.obtainMessage(PRINTMESSAGE,TAG+":NoSuchMethodException, "+e.getMessage()).sendToTarget();
		}
		if (m == null) return; // no socket can be made; the error is reported above

		try {
			// The argument 1 is the RFCOMM channel passed to createRfcommSocket(int).
			btSPPSocket = (BluetoothSocket) m.invoke(device, 1);
		} catch (IllegalArgumentException e) {
			if (isDebug)
				mHandler.obtainMessage(PRINTMESSAGE,TAG+":IllegalArgumentException, "+e.getMessage()).sendToTarget();
		} catch (IllegalAccessException e) {
			if (isDebug)
				mHandler.obtainMessage(PRINTMESSAGE,TAG+":IllegalAccessException, "+e.getMessage()).sendToTarget();
		} catch (InvocationTargetException e) {
			if (isDebug)
				mHandler.obtainMessage(PRINTMESSAGE,TAG+":InvocationTargetException, "+e.getMessage()).sendToTarget();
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
				mHandler.obtainMessage(PRINTMESSAGE, TAG+": Waiting for connection.").sendToTarget();
			// Establish the connection. This will block until connected or an
			// exception occurred.
			btSPPSocket.connect();
			if(isDebug)
				mHandler.obtainMessage(PRINTMESSAGE, TAG+": BT connection established, data transfer link open.").sendToTarget();
			// #############################################
			// ### connect SPP with mindo(end)
			// #############################################
		} catch (IOException e) {
			// A failed connect closes the socket and ends the thread.
			closeAllSocket();
			if(isDebug)
				mHandler.obtainMessage(PRINTMESSAGE,TAG+": IOException1. "+e.getMessage()).sendToTarget();
			return;
		}
		mBluetoothAdapter.cancelDiscovery();
		try {
			// #############################################
			// ### Get input/output stream (begin)
			// #############################################
			inStream = btSPPSocket.getInputStream();
			outStream = btSPPSocket.getOutputStream();
			if(isDebug)
				mHandler.obtainMessage(PRINTMESSAGE, TAG+": INPUTSTREAM OPENED.").sendToTarget();
			// #############################################
			// ### Get input/output stream (end)
			// #############################################

			// #############################################
			// ### write some commands (begin)
			// #############################################
			byte[] start = new byte[]{-2};
			byte[] behavior = new byte[]{5};
			byte[] frequency = this.getSamplingRateCode(this.sRate);
			byte[] mode = new byte[]{18};
			byte[] end = new byte[]{-1};
			// Frame layout: start 0xFE (-2), command byte, rate code, 0x12 (18), end 0xFF (-1).
			// Each frame is five single-byte writes.
			outStream.write(start);
			outStream.write(behavior);
			outStream.write(frequency);
			outStream.write(mode);
			outStream.write(end);
			
			// Second frame is identical except for command byte 7 instead of 5; both are sent on
			// every connection.
			byte[] start2 = new byte[]{-2};
			byte[] behavior2 = new byte[]{7};
			byte[] frequency2 = this.getSamplingRateCode(this.sRate);
			byte[] mode2 = new byte[]{18};
			byte[] end2 = new byte[]{-1};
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
				mHandler.obtainMessage(PRINTMESSAGE, TAG+": getInputStream."+e.getMessage()).sendToTarget();
		}

		// buffer store for the stream
		int[] data = new int[numChannel+1];
		// #############################################
		// ### data transmit. (begin)
		// #############################################
		try {
			// Expected first header byte is 240 + counter. After sync it runs 241, 242, ... 255,
			// 240, 241, and so on.
			int counter = 1;
			boolean mySynchronized = false;
			long currentTime = System.currentTimeMillis();
			// data[0] holds milliseconds since this point; data[1..numChannel] hold channel
			// values. Each pass handles at most one packet, and sleeps 10 ms only when no byte
			// waits, so the loop keeps up with the device.
			while (!this.isStop) {
				// #############################################
				// ### syschrnized the data. (begin)
				// #############################################
				while (!mySynchronized && inStream.read() == 240 && inStream.read() == 114) {
					// Sync needs the pair 240, 114; a mismatch on either byte consumes it and
					// retries on the next pass. Once set, mySynchronized is never cleared.
					mySynchronized = true;
					// Skips the rest of the sync packet. 14 bytes equals 4 channels × 3 bytes + 2
					// trailing bytes.
					for(int i=0;i<14;i++) inStream.read();
				}
				// #############################################
				// ### syschrnized the data. (end)
				// #############################################
				// #############################################
				// ### read one packet data of mindo (begin)
				// #############################################
				if(mySynchronized) {
					int tmp = inStream.read();
					// On a header mismatch the byte is dropped and counter is unchanged, so the
					// stream is scanned byte by byte until the expected value appears.
					if(tmp==240+counter) {
						int tmp2 = inStream.read();
						if(tmp2==114) {
							// Each channel is a 24-bit big-endian signed value. It is placed in
							// bits 31..8, and the arithmetic >>8 sign-extends it: FF FF FE gives
							// -2, and 00 00 05 gives 5.
							for(int i=1;i<numChannel+1;i++)
								data[i] = (inStream.read()<<24 | inStream.read()<<16 | inStream.read()<<8)>>8;
							// The byte after the channel data is ignored. The next byte is
							// expected to be 255, but a mismatch only logs and the sample is still
							// stored.
							inStream.read();
							int header1 = inStream.read();
							if(header1!=255){
								if(isDebug)
									mHandler.obtainMessage(PRINTMESSAGE, "Header1 != 240"+counter).sendToTarget();
							}
							counter++;
							// Wraps 15 to 0, so header 255 is followed by 240.
							if(counter==16)
								counter = 0;
							// Elapsed milliseconds are cast to int.
							data[0] = (int)(System.currentTimeMillis()-currentTime);
							// data is reused for every packet, so the buffer receives a copy.
							myBuffer.pushOneMQTTSample(data.clone());
							if(isDebug)
								mHandler.obtainMessage(PRINTMESSAGE, "Samples read: "+myBuffer.getQueueSize()).sendToTarget();
						}
					}
				}
				// #############################################
				// ### read one packet data of mindo (end)
				// #############################################
				if (inStream.available() == 0) this.sleep(10);
			}// while loop (!this.isStop)
		} catch (IOException e) {
			if(isDebug)
				mHandler.obtainMessage(PRINTMESSAGE, TAG+": IOException, "+e.getMessage()).sendToTarget();
		} catch (InterruptedException e) {
			if(isDebug)
				mHandler.obtainMessage(PRINTMESSAGE, TAG+": InterruptedException, "+e.getMessage()).sendToTarget();
		} finally {
			// Runs on every exit, including a normal stop, so the socket is released each time.
			closeAllSocket();
			if(isDebug)
				mHandler.obtainMessage(PRINTMESSAGE, TAG+" IS DONE!").sendToTarget();
			if(isDebug)
				mHandler.obtainMessage(PRINTMESSAGE, "***************\r\n").sendToTarget();
		}
	}// run()
	
	/**
	 * close all socket, inputStream, outputStream, after thread stop.<br>
	 * Otherwise, the device need to restart to make the bluetooth work again.
	 */
	private void closeAllSocket() {
		// input stream close.
		if(inStream != null) {
			try {
				inStream.close();
			} catch (IOException e) {
				if(isDebug)
					mHandler.obtainMessage(PRINTMESSAGE, TAG+": IOException in inStream.close()").sendToTarget();
			}
		}// closing bluetooth inputStream
		
		// May run twice for one connection: once after a failed connect and again from the finally
		// block in run(). The null checks cover a socket that was never created.
		if(btSPPSocket != null) {
			try {
				btSPPSocket.close();
			} catch (IOException e) {
				if(isDebug)
					mHandler.obtainMessage(PRINTMESSAGE, TAG+": IOException in btSPPSocket.close()").sendToTarget();
			}
		}// closing bluetooth socket.
		
		if(isDebug)
			mHandler.obtainMessage(PRINTMESSAGE, TAG+": ALL STREAM CLOSED").sendToTarget();
	}// closeAllSocket
	
	/**
	 * Get sample rate code for mindo4 device.
	 * @param srate: Sampling rate
	 * @return Code of sampling rate
	 */
	private byte[] getSamplingRateCode(int srate) {
		byte[] out = new byte[]
				{0x07};//default 128Hz
		// Only 128, 256 and 512 are mapped. Any other rate sends code 0x07, the same as 128 Hz,
		// while sRate keeps the requested value.
		if(srate==128) 
			out =  new byte[]{0x07};
		else if(srate==256) 
			out =  new byte[]{0x08};
		else if(srate==512) 
			out =  new byte[]{0x09};
		return out;
	}
}
