/*
 * Reads multichannel samples from a Bluetooth device on its own thread and queues them in a
 * PrivateBuffer. The constructor checks the address and picks or makes the buffer. In debug mode
 * it also requires a Handler, which gets every status line as a code-0 message. run connects an
 * RFCOMM socket, sends two framed commands carrying the sampling-rate code, then parses packets
 * until setSTOP, an I/O error or an interrupt, and closes the link on the way out.
 * getPrivateBuffer lets other threads read the buffer being filled.
 */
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

public class Mindo4Aquamarine extends Thread {
	/**
	 * The device that this instance connects to.
	 */
	private String address = "";
	private final String TAG = "Mindo4Aquamarine";
	private int sRate;
	private int numChannel;
	/**
	 * Volatile so the loop in run sees a stop request from another thread on its next pass.
	 */
	private volatile boolean isStop;
	private Handler mHandler;
	/**
	 * Debug flag; when false, mHandler stays null and every message send is skipped.
	 */
	private boolean D;
	private PrivateBuffer myBuffer;
	
	private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice device;
    private BluetoothSocket btSPPSocket;
    private InputStream inStream;
    private OutputStream outStream;
    
    private static final int PRINTMESSAGE = 0;
 
    public Mindo4Aquamarine(String macAddress, int numOfChannel, int sampleRate, String threadName, boolean debug, Handler handler,
    		PrivateBuffer pbuffer)
		 throws Exception {
    	// The address is checked first, so a malformed one throws before the adapter or buffer is
    	// touched.
    	if( RegularExpression.BLUETOOTH_ADDRESS_FORMAT.matcher(macAddress).matches() ) {
    		address = macAddress;
    	} else {
    		throw new Exception("===Bluetooth address format is wrong===");
    	}
    	sRate = sampleRate;
    	numChannel = numOfChannel;
    	isStop = false;
    	
    	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	// A caller-supplied buffer is shared as is; otherwise one is sized from channel count,
    	// rate and address.
    	if(null != pbuffer) {
    		myBuffer = pbuffer;
    	} else {
    		myBuffer = new PrivateBuffer(numChannel, sRate, address);
    	}
    	
    	Setting.TURN_ON_BLUETOOTH();
    	D = debug;
    	// The handler is required only in debug mode, since every send is guarded by D.
    	if(D) {
    		if(null != handler) {
    			mHandler = handler;
    		} else {
    			throw new NullPointerException("===handler can't be null===");
    		}
    	}
    }
    
    /**
     * Only sets the flag; a read already blocked waiting for data returns before the loop can see
     * it.
     */
    public synchronized void setSTOP() {
    	isStop = true;
    }
    
    /**
     * Returns the buffer run fills, which is the caller's buffer if one was given.
     */
    public PrivateBuffer getPrivateBuffer() {
    	return myBuffer;
    }
    
    public void run() {
    	if(D) mHandler.obtainMessage(PRINTMESSAGE, TAG + ": IN THE RUN").sendToTarget();
    	
    	device = mBluetoothAdapter.getRemoteDevice(address);
    	// open an RFCOMM socket on channel 1 through the hidden createRfcommSocket method
    	Method m = null;
    	try {
			m = device.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
		} catch (SecurityException e1) {
			if(D) mHandler.obtainMessage(PRINTMESSAGE, TAG + ":SecurityException, " + e1.getMessage()).sendToTarget();
		} catch (NoSuchMethodException e1) {
			if(D) mHandler.obtainMessage(PRINTMESSAGE, TAG + ":NoSuchMethodException, " + e1.getMessage()).sendToTarget();
		}
		if (m == null) return; // no socket can be made; the error is reported above
		try {
			// Channel 1 is passed as the int argument; a failed invoke leaves btSPPSocket null.
			btSPPSocket = (BluetoothSocket) m.invoke(device, 1);
		} catch (IllegalArgumentException e) {
			if(D) mHandler.obtainMessage(PRINTMESSAGE, TAG + ":IllegalArgumentException, " + e.getMessage()).sendToTarget();
		} catch (IllegalAccessException e) {
			if(D) mHandler.obtainMessage(PRINTMESSAGE, TAG + ":IllegalAccessException, " + e.getMessage()).sendToTarget();
		} catch (InvocationTargetException e) {
			if(D) mHandler.obtainMessage(PRINTMESSAGE, TAG + ":InvocationTargetException, " + e.getMessage()).sendToTarget();
		}
		if (btSPPSocket == null) return; // the socket was not made; the error is reported above
		
    	try {
    		if(D) mHandler.obtainMessage(PRINTMESSAGE, TAG + ": Waiting for connection.").sendToTarget();
            // Blocks until the link is up or fails; on failure the socket is closed and the thread
            // ends without reading.
            btSPPSocket.connect();
            if(D) mHandler.obtainMessage(PRINTMESSAGE, TAG + ": BT connection established, data transfer link open.").sendToTarget();
        } catch (IOException e) {
        	closeAllSocket();
        	if(D) mHandler.obtainMessage(PRINTMESSAGE, TAG + ": IOException1. " + e.getMessage()).sendToTarget();
        	return;
        }
    	
    	// Discovery is cancelled once connected, since ongoing discovery slows an open link.
    	mBluetoothAdapter.cancelDiscovery();
        
        try {
        	inStream = btSPPSocket.getInputStream();
        	outStream = btSPPSocket.getOutputStream();
        	if(D) mHandler.obtainMessage(PRINTMESSAGE, TAG + ": INPUTSTREAM OPENED.").sendToTarget();
        	
        	// send two framed commands (0xFE ... 0xFF) carrying the sampling-rate code
    		byte[] start = {-2};
    		byte[] behavior = {5};
    		// Maps rate 128, 256 and 512 to codes 7, 8 and 9; any other rate, such as 250, gets 7.
    		byte[] frequency = getSamplingRateCode(sRate);
    		byte[] mode = {18};
    		byte[] end = {-1};
    		outStream.write(start);
    		outStream.write(behavior);
    		outStream.write(frequency);
    		outStream.write(mode);
    		outStream.write(end);

    		// This frame differs from the first only in its behavior byte, 7 instead of 5.
    		byte[] start2 = {-2};
    		byte[] behavior2 = {7};
    		byte[] frequency2 = getSamplingRateCode(sRate);
    		byte[] mode2 = {18};
    		byte[] end2 = {-1};
    		outStream.write(start2);
    		outStream.write(behavior2);
    		outStream.write(frequency2);
    		outStream.write(mode2);
    		outStream.write(end2);
        } catch (IOException e) {
        	if(D) mHandler.obtainMessage(PRINTMESSAGE, TAG + ": getInputStream." + e.getMessage()).sendToTarget();
        }
        // Slot 0 holds elapsed milliseconds, and slots 1 to numChannel hold one sample each.
        int[] data = new int[numChannel + 1];
        try {
        	// Timestamps are measured from this moment, just before the first packet is read.
        	long currentTime = System.currentTimeMillis();
        	while (false == isStop) {// Read from the InputStream
        		// a packet starts with 255, 114, followed by one 24-bit signed sample per channel
	    		if(255 == inStream.read()) {
	    			// Both header bytes are already consumed when this test fails, so scanning
	    			// resumes at the next byte on the next pass; a non-255 first byte is likewise
	    			// dropped, which realigns the reader on the next header.
	    			if(114 == inStream.read()) {
	    				for(int i = 1 ; i < numChannel + 1 ; i++) {
	    					// The three bytes fill the top 24 bits, and the arithmetic shift right
	    					// by 8 sign-extends bit 23. For example, 0xFF, 0xFF, 0xFE gives
	    					// 0xFFFFFE00 >> 8 = -2, and 0x00, 0x01, 0x00 gives 256.
	    					data[i] = (
	    							inStream.read() << 24 |
	    							inStream.read() << 16 |
	    							inStream.read() << 8) >> 8;
	    				}
	    				// Two trailing bytes per packet are read and ignored, so a packet spans 4
	    				// + 3 × numChannel bytes, 196 for 64 channels.
	    				inStream.read();
	    				inStream.read();
	    				// Elapsed milliseconds fit in an int for about 24.8 days of running.
	    				data[0] = (int)(System.currentTimeMillis() - currentTime);
	    				// The array is reused for each packet, so the buffer receives a copy.
	    				myBuffer.pushOneMQTTSample(data.clone());
	    				// In debug mode, one status message is posted per packet.
	    				if(D) mHandler.obtainMessage(PRINTMESSAGE, "Samples read: " + myBuffer.getQueueSize()).sendToTarget();
	    			}
	    		}
	    		// Sleeps 10 ms when no byte waits. An interrupt ends the loop through the finally block.
	    		if (inStream.available() == 0) sleep(10);
	        }

        } catch (IOException e) {
        	if(D) mHandler.obtainMessage(PRINTMESSAGE, TAG + ": IOException2, " + e.getMessage()).sendToTarget();
        } catch (InterruptedException e) {
			if(D) mHandler.obtainMessage(PRINTMESSAGE, TAG + ": InterruptedException, " + e.getMessage()).sendToTarget();
		} finally {
			// Runs on every exit from the read loop, including a stop request, so the socket
			// closes whichever way reading ends.
			closeAllSocket();
			if(D) mHandler.obtainMessage(PRINTMESSAGE, TAG + " IS DONE!").sendToTarget();
			if(D) mHandler.obtainMessage(PRINTMESSAGE, "***************\r\n").sendToTarget();
		}
    }

    /**
     * Closes the input stream, then the socket. A failed close is only reported, so the second
     * close still runs. Also called when connect fails, while inStream is still null.
     */
    private void closeAllSocket() {
    	if(null != inStream) {
			try {
				inStream.close();
			} catch (IOException e) {
				if(D) mHandler.obtainMessage(PRINTMESSAGE, TAG + ": IOException in inStream.close()").sendToTarget();
			}
		}
		if(null != btSPPSocket) {
			try {
				btSPPSocket.close();
			} catch (IOException e) {
				if(D) mHandler.obtainMessage(PRINTMESSAGE, TAG + ": IOException in btSPPSocket.close()").sendToTarget();
			}
		}
		if(D) mHandler.obtainMessage(PRINTMESSAGE, TAG + ": ALL STREAM CLOSED").sendToTarget();
    }
    
    private byte[] getSamplingRateCode(int srate) {
    	// 7 is the default code for any rate not matched below.
    	byte[] out = {7};
    	
    	if(srate == 128) {
			out = new byte[]{7};
		} else if(srate == 256) {
			out = new byte[]{8};
		} else if(srate == 512) {
			out = new byte[]{9};
		}
    	
    	return out;
    }
}
