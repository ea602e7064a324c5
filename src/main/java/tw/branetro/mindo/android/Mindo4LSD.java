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

public class Mindo4LSD extends Thread
{
	private final String TAG = "Mindo4LSD";
	private boolean D;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothSocket btSPPSocket;
	private BluetoothDevice device;
	private OutputStream outStream;
	private InputStream inStream; // data input stream
	/**
	 * The device that this instance connects to.
	 */
	private String address = "";
	private int sRate, numChannel;
	private volatile boolean isStop;
    public Handler mHandler;
    private static final int PRINTMESSAGE = 0;
	private PrivateBuffer myBuffer;
	/*
	 * Mindo4LSD constructor
	 */
	public Mindo4LSD(String macAddress, int numOfChannel, int sampleRate, String threadName, boolean debug, Handler handler, PrivateBuffer pbuffer) throws Exception
	{
		// A malformed address throws before any field is set or Bluetooth is turned on.
		if (RegularExpression.BLUETOOTH_ADDRESS_FORMAT.matcher(macAddress).matches()) {
			address = macAddress;
			sRate = sampleRate; 
			numChannel = numOfChannel;
			isStop = false;
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (pbuffer!=null){
				myBuffer = pbuffer;
			}
			else{
				myBuffer = new PrivateBuffer(numChannel, sRate, address);
			}
			Setting.TURN_ON_BLUETOOTH(); // open Bluetooth System
			D = debug;
			// The handler is needed only with debug on. All sends are guarded by D, so mHandler
			// may otherwise stay null.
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
			createSocketMethod = device.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
		} catch (SecurityException securityEx) {
			if(D) mHandler.obtainMessage(PRINTMESSAGE,TAG + ":SecurityException, " + securityEx.getMessage()).sendToTarget();
		}catch (NoSuchMethodException noSuchMethodEx) {
			if(D) mHandler.obtainMessage(PRINTMESSAGE, TAG + ":NoSuchMethodException, " + noSuchMethodEx.getMessage()).sendToTarget();
		}
		if (createSocketMethod == null) return; // no socket can be made; the error is reported above
		
		try {
			// Channel 1 is opened directly through the reflected createRfcommSocket(int), not by
			// service UUID.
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
            // Each command is five single-byte writes (0xFE, command, rate code, 0x12, 0xFF).
            // Command 5 goes first, then command 7, with the same rate code.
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
			while(!isStop){//Stop if user push the stop button
	            
				// 0xF0 followed by 0x02 marks a packet start; the synchronization of the data transfer is then done
				while (!mySynchronized && inStream.read()==240 && inStream.read()==2){
				    mySynchronized = true;
				    for (int i=0; i< 14; i++)
				            inStream.read(); // ignore the rest 14 bytes
				}          
		        // The first byte must be 0xF0 + counter, so headers cycle 0xF1 to 0xFF, then 0xF0.
		        // A mismatch drops that one byte and the next pass retries with the same counter.
		        if(mySynchronized&&(inStream.read() ==  0xF0+counter)){  //240
				if(inStream.read()==2){//if the data transfer is sync, be able to read data
		            for (int i=1; i< numChannel+1; i++)
		            {
		            	// Decodes a signed 24-bit big-endian value. Example: 0x80 0x00 0x00 gives
		            	// 0x80000000 >> 8 = -8388608.
		            	data[i] = (inStream.read() << 24 | (inStream.read() << 16 | inStream.read() << 8)) >> 8; // main data part
		            }
		            inStream.read(); // Checksum
		                    inStream.read();// End Byte 2
		                	counter++;
		                    // Wraps after 15 so the expected byte stays within 0xF0 to 0xFF.
		                    if (counter == 16) counter = 0;
		                	data[0] = (int) (System.currentTimeMillis()-currentTime);	
		                	// The array is reused for each packet, so a copy is pushed.
		                	myBuffer.pushOneSampleData_sleep(data.clone(), true);	
                    }
                }
	        	// isStop is checked once per pass, after a 10 ms pause taken only when no byte waits.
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
        // Either may be null if setup stopped early. Close errors are only reported.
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
    	// Rates not listed fall back to code 7, as for 128.
    	byte [] out = new byte[]{7};
    	if (srate == 128) out = new byte[]{7}; // Bluetooth format
    	else if (srate == 256) out = new byte[]{8};
    	else if (srate == 512) out = new byte[]{9};
    	return out;
    }

}
