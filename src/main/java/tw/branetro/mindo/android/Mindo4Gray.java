package tw.branetro.mindo.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import common.utility.PrivateBuffer;
import common.utility.RegularExpression;

import configuration.bluetooth.Setting;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Mindo4Gray extends Thread
{
	private final String TAG = "Mindo4Aquamarine";
	private boolean D;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothSocket btSPPSocket;
	private BluetoothDevice device;
	private OutputStream outStream;
	private InputStream inStream; // data input stream
	/**
	 * The device that this instance connects to in run.
	 */
	private String address = "";
	private int sRate, numChannel;
	private volatile boolean isStop;
    private Handler mHandler;
    private static final int PRINTMESSAGE = 0;
	private PrivateBuffer myBuffer;
	/*
	 * Mindo4Gray constructor
	 */
	public Mindo4Gray(String macAddress, int numOfChannel, int sampleRate, String threadName, boolean debug, Handler handler, PrivateBuffer pbuffer) throws Exception
	{
		// The address is checked before any field is set, so a malformed address throws without
		// turning Bluetooth on or creating a buffer.
		if (RegularExpression.BLUETOOTH_ADDRESS_FORMAT.matcher(macAddress).matches()) {
			address = macAddress;
			sRate = sampleRate; 
			numChannel = numOfChannel;
			isStop = false;
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// A buffer passed in is used as is, so several readers can share one. Otherwise a new
			// buffer is sized from the channel count, rate and address.
			if (pbuffer!=null){
				myBuffer = pbuffer;
			}
			else{
				myBuffer = new PrivateBuffer(numChannel, sRate, address);
			}
			Setting.TURN_ON_BLUETOOTH(); // open Bluetooth System
			D = debug;
			// The handler is required only in debug mode. With debug off, mHandler stays null and
			// every message send is guarded by D.
			if (D){
				if (handler == null){
					throw new NullPointerException("===handler can't be null===");
				}
				else{
					mHandler = handler; // get the handler from outside
				}
			}

		}
		else{
			throw new Exception("===Bluetooth address format is wrong===");
		}
	}
    public synchronized void setSTOP() {
    	isStop = true;
    }
	
    public PrivateBuffer getPrivateBuffer(){
    	return myBuffer;
    }
	
    /*
     * Open the bluetooth serial port socket connection, configure the device and read the incoming samples
     *
     */   	
	@Override
	public void run()
	{
		// D is the boolean authorization to let the message print on the screen 
		if(D) mHandler.obtainMessage(PRINTMESSAGE, TAG + ": IN THE RUN").sendToTarget();
		device = mBluetoothAdapter.getRemoteDevice(address);
		Method createSocketMethod = null;
		try {
			// createRfcommSocket(int) is reached through reflection so the socket opens a fixed
			// RFCOMM channel rather than looking up a service UUID.
			createSocketMethod = device.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
		} catch (SecurityException securityEx) {
			if(D) mHandler.obtainMessage(PRINTMESSAGE,TAG + ":SecurityException, " + securityEx.getMessage()).sendToTarget();
		}catch (NoSuchMethodException noSuchMethodEx) {
			if(D) mHandler.obtainMessage(PRINTMESSAGE, TAG + ":NoSuchMethodException, " + noSuchMethodEx.getMessage()).sendToTarget();
		}
		if (createSocketMethod == null) return; // no socket can be made; the error is reported above
		
		try {
			btSPPSocket = (BluetoothSocket) createSocketMethod.invoke(device, 1); // RFCOMM channel 1
		} catch (IllegalArgumentException e) {
			if(D) mHandler.obtainMessage(PRINTMESSAGE, TAG + ":IllegalArgumentException, " + e.getMessage()).sendToTarget();
		} catch (IllegalAccessException e) {
			if(D) mHandler.obtainMessage(PRINTMESSAGE, TAG + ":IllegalAccessException, " + e.getMessage()).sendToTarget();
		} catch (InvocationTargetException e) {
			if(D) mHandler.obtainMessage(PRINTMESSAGE, TAG + ":InvocationTargetException, " + e.getMessage()).sendToTarget();
		} 
		if (btSPPSocket == null) return; // the socket was not made; the error is reported above

		try{
			if(D) mHandler.obtainMessage(PRINTMESSAGE, TAG + ": Waiting for connection.").sendToTarget();
			btSPPSocket.connect();
			if(D) mHandler.obtainMessage(PRINTMESSAGE, TAG + ": BT connection established, data transfer link open.").sendToTarget();
		}catch(IOException e ) {
			closeAllSocket();
			if(D) mHandler.obtainMessage(PRINTMESSAGE, TAG + ": IOException1. " + e.getMessage()).sendToTarget();
			return;
		}
		mBluetoothAdapter.cancelDiscovery();
		try {
			inStream = btSPPSocket.getInputStream();
			outStream = btSPPSocket.getOutputStream();
			if(D) mHandler.obtainMessage(PRINTMESSAGE, TAG + ": INPUTSTREAM OPENED.").sendToTarget();
			// configuration commands: 0xFE, command, sampling rate code, 0x12, 0xFF
            byte []front;
            byte [] behavior;
            byte [] end;
            byte [] frequency;
            byte [] mode;  
            front =  new byte[]{(byte) 0xFE};//254
            behavior = new byte[]{ 5};
            frequency = getSamplingRateCode(sRate); // set the sampling rate
            mode = new byte[] {0x12};
            end = new byte[]{(byte) 0xFF};//-1
            // Each command goes out as five single-byte writes: 0xFE, the command byte, the rate
            // code, 0x12, 0xFF. Command 5 is sent first, then command 7, both with the same rate
            // code.
            outStream.write(front);
            outStream.write(behavior);
            outStream.write(frequency);
            outStream.write(mode);
            outStream.write(end);
            
            front =  new byte[]{(byte) 0xFE};//254
            behavior = new byte[]{ 7};
            frequency = getSamplingRateCode(sRate); // set the sampling rate
            mode = new byte[] {0x12};
            end = new byte[]{(byte) 0xFF};//-1
            outStream.write(front);
            outStream.write(behavior);
            outStream.write(frequency);
            outStream.write(mode);
            outStream.write(end);
			
		}catch(IOException e){  
			if(D) mHandler.obtainMessage(PRINTMESSAGE, TAG + ": getInputStream." + e.getMessage()).sendToTarget();
		}
		
		// Keep listening to the InputStream while connected, e.g., the mindo sends the packet
		int[] data= new int[numChannel+1];
		try {
			boolean mySynchronized = false;
            int counter = 1;
            long currentTime = System.currentTimeMillis(); 
            // The local start time and the shared buffer start stamp are both taken just before
            // reading begins, so data[0] counts from here.
            PrivateBuffer.TIME_START_STAMP = System.currentTimeMillis();
            if (D) Log.i(TAG, "===Start receiving data===");
			while(!isStop){//Stop if user push the stop button
                // 0xF0 followed by 0x72 (114) marks a packet start; the synchronization of the data transfer is then done
                while (!mySynchronized && inStream.read()==240 && inStream.read()==114){
                    mySynchronized = true;
                    for (int i=0; i< 14; i++)
                            inStream.read(); // ignore the rest 14 bytes
                }          
                // Packets must arrive in order with a first byte of 0xF0 + counter: 0xF1 to 0xFF,
                // then 0xF0, then 0xF1 again. A mismatching byte is consumed and dropped, and the
                // next pass tests the following byte against the same counter.
                if(mySynchronized&&(inStream.read() ==  0xF0+counter)){  //240=0xF0
	                if(inStream.read()==114){//if the data transfer is sync, be able to read data
		                for (int i=1; i< numChannel+1; i++)
		                {
		                	// Three bytes are packed into the top 24 bits, then shifted right
		                	// arithmetically to sign-extend a 24-bit value. Example: 0xFF 0xFF
		                	// 0xFE gives 0xFFFFFE00 >> 8 = -2, and 0x00 0x01 0x00 gives 256.
		                	data[i] = (inStream.read() << 24 | (inStream.read() << 16 | inStream.read() << 8)) >> 8; // main data part
		                }
		                inStream.read(); // Checksum
		                inStream.read();// End Byte 2
	                	counter++;
	                    // Wrapping at 16 keeps 0xF0 + counter within one byte value (0xF0 to
	                    // 0xFF).
	                    if (counter == 16) counter = 0;
	                	data[0] = (int) (System.currentTimeMillis()-currentTime);	
	                	// data is reused for every packet, so the buffer receives a copy.
	                	myBuffer.pushOneMQTTSample(data.clone());	
	                	if (D) mHandler.obtainMessage(PRINTMESSAGE, "Samples read: " + myBuffer.getQueueSize()).sendToTarget();
                    }
                }
	        	// The 10 ms pause follows a byte test or packet only when no byte waits, and isStop
	        	// is checked only once per pass.
	        	if (inStream.available() == 0) sleep(10);
			}
		} catch (IOException e) {
			if(D) mHandler.obtainMessage(PRINTMESSAGE, TAG + ": IOException2, " + e.getMessage()).sendToTarget();
		} catch( InterruptedException e){
			if(D) mHandler.obtainMessage(PRINTMESSAGE, TAG + ": InterruptedException, " + e.getMessage()).sendToTarget();
		} finally {
			closeAllSocket();
			if(D) mHandler.obtainMessage(PRINTMESSAGE, TAG + " IS DONE!").sendToTarget();
			if(D) mHandler.obtainMessage(PRINTMESSAGE, "***************" + "\r\n").sendToTarget();
		}
	}
	
	/**
	 * In this reader, packets start with 0xFF, 0x72 and no sequence counter is checked.
	 */
	public void run_ori()
	{
		int[] data= new int[numChannel+1];
		int temp = 0;      
		try {
            long currentTime = System.currentTimeMillis(); 
			while(!isStop){//Stop if user push the stop button
				temp = inStream.read();
				if(temp==255){ //0xFF
					temp = inStream.read();
                    if(temp == 114){ // 0x72
                            for (int i=1; i< numChannel+1; i++)
                            {
                            	data[i] = (inStream.read() << 24 | (inStream.read() << 16 | inStream.read() << 8)) >> 8; // main data part
                            }
                            inStream.read(); // Checksum
                            inStream.read();// End Byte 2
                            // A sample is pushed only for a packet whose header matched.
                            data[0]  = (int) (System.currentTimeMillis()-currentTime);
                            myBuffer.pushOneMQTTSample(data.clone());	
                            if (D) mHandler.obtainMessage(PRINTMESSAGE, "Samples read: " + myBuffer.getQueueSize()).sendToTarget();
					}
				}

	        	if (inStream.available() == 0) sleep(10);
			}
		} catch (IOException e) {
			if(D) mHandler.obtainMessage(PRINTMESSAGE, TAG + ": IOException2, " + e.getMessage()).sendToTarget();
		} catch( InterruptedException e){
			if(D) mHandler.obtainMessage(PRINTMESSAGE, TAG + ": InterruptedException, " + e.getMessage()).sendToTarget();
		} finally {
			closeAllSocket();
			if(D) mHandler.obtainMessage(PRINTMESSAGE, TAG + " IS DONE!").sendToTarget();
			if(D) mHandler.obtainMessage(PRINTMESSAGE, "***************" + "\r\n").sendToTarget();
		}
	}
    /*
     * Close the data stream and bluetooth socket
     */
    private void closeAllSocket(){
        // Either may be null when setup stopped early. Close failures are only reported, never
        // rethrown.
        if(inStream!=null){
                try {     inStream.close();      } 
                catch (IOException e) {     if(D) mHandler.obtainMessage(PRINTMESSAGE, TAG + ": IOException in inStream.close()").sendToTarget();     }
        }
        if(btSPPSocket != null)
        {
        	try {     btSPPSocket.close();      } 
        	catch (IOException e) {     if(D) mHandler.obtainMessage(PRINTMESSAGE, TAG + ": IOException in btSPPSocket.close()").sendToTarget();     }
        }
        if(D) mHandler.obtainMessage(PRINTMESSAGE, TAG + ": ALL STREAM CLOSED").sendToTarget();

    }
    
    /*
     * Acceptable sampling rate is 128, 256, 512 (Hz)
     * 
     */
    private byte[] getSamplingRateCode(int srate) {
    	// Any rate other than 256 or 512 falls back to code 7, the same as 128.
    	byte [] out = new byte[]{7};
    	if (srate == 128) out = new byte[]{7}; // Bluetooth format
    	else if (srate == 256) out = new byte[]{8};
    	else if (srate == 512) out = new byte[]{9};
    	return out;
    }

}
