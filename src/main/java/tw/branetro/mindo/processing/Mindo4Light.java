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

/*
 * A class that handles bluetooth connection, data access of Mindo4 headset.
 * */

public class Mindo4Light extends Thread
{	
	private final String TAG="Mindo4Light";

	private boolean isDebug;

	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothSocket btSPPSocket = null;
	private BluetoothDevice device = null;
	private OutputStream outStream = null;
	private InputStream inStream = null;

	//variables related bluetooth-serial port
	private String address = ""; //record device's mac address in string

	private int sRate;
	private int numChannel;
	private volatile boolean isStop;
	private String myName;

	//shared variables with main UI
	private static final int PRINTMESSAGE = 0;
	
	private PrivateBuffer myBuffer;

	/**
	 * Rejects an address that does not match BLUETOOTH_ADDRESS_FORMAT before any field is set. On
	 * success it also switches Bluetooth on, before run() starts.
	 */
	public Mindo4Light(String macAddress, int numOfChannel, int sampleRate, String threadName, boolean debug) throws Exception
	{		

		if (RegularExpression.BLUETOOTH_ADDRESS_FORMAT.matcher(macAddress).matches())
		{
			this.address = macAddress; 
			this.sRate = sampleRate;
			this.numChannel = numOfChannel;
			this.isStop = false;
			this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); 
			this.myBuffer = new PrivateBuffer(this.numChannel, this.sRate, this.address); 

			Setting.TURN_ON_BLUETOOTH();

			this.isDebug = debug;
		}
		else
		{
			throw new Exception ("===Bluetooth address format is wrong===");
		}
	}

	/**
	 * run() checks this flag only between loop iterations, so a stop takes effect after the
	 * current blocking reads return.
	 */
	public synchronized void setSTOP()
	{
		this.isStop = true; 
	}

	public PrivateBuffer getPrivateBuffer()
	{
		return this.myBuffer; 
	}
	
	@Override
	public void run()
	{		
		//======Get the device from mac address=====
		this.device = mBluetoothAdapter.getRemoteDevice(address);

		Method m = null;
		// get a handle on the createRfcommSocket method
		try {
			// The RFCOMM socket is obtained by reflection so that a fixed channel can be requested
			// instead of a service UUID.
			m = device.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
		} 
		catch (SecurityException e1) {
			if (this.isDebug) {Log.e(TAG, e1.getMessage());}
		} 
		catch (NoSuchMethodException e1) {
			if (this.isDebug) {Log.e(TAG, e1.getMessage());}
		}
		if (m == null) return; // no socket can be made; the error is reported above


		try {
			// Opens the socket on RFCOMM channel 1.
			btSPPSocket = (BluetoothSocket) m.invoke(device, 1);
		} catch (IllegalArgumentException e) {
			if (this.isDebug) {Log.e(TAG, e.getMessage());}
		} 
		catch (IllegalAccessException e) {
			if (this.isDebug) {Log.e(TAG, e.getMessage());}
		}
		catch (InvocationTargetException e) {
			if (this.isDebug) {Log.e(TAG, e.getMessage());}
		} 
		if (btSPPSocket == null) return; // the socket was not made; the error is reported above

		//Try to connect to BT SPP socket
		try {
			if (this.isDebug) {Log.i(TAG, "===Waiting for Bluetooth connection===");}
			btSPPSocket.connect();
			if (this.isDebug) {Log.i(TAG, "===BT connection established, data transfer link opened.===");}
		} catch (IOException e) {
			closeAllSocket();			
			if (this.isDebug) {Log.e(TAG, e.getMessage());}
			return; // the thread ends without a connection
		}

		mBluetoothAdapter.cancelDiscovery();


		try {
			inStream = btSPPSocket.getInputStream();
			outStream = btSPPSocket.getOutputStream(); 
			if (isDebug) {Log.i(TAG, "===INPUTSTREAM OPENED===");}
			
			// Sends two five-byte commands, one byte per write. They differ only in the second
			// byte (5, then 7). The third byte is the rate code, and each command starts with -2
			// and ends with -1.
			byte temp[] = new byte[1]; 

			temp[0] = -2;
			outStream.write(temp);
			temp[0] = 5;
			outStream.write(temp);
			// temp now refers to the fresh array returned here, so the next writes overwrite that
			// array instead of the earlier one.
			temp = this.getSamplingRateCode(this.sRate);
			outStream.write(temp);
			temp[0] = 18;
			outStream.write(temp);
			temp[0] = -1;
			outStream.write(temp);

			temp[0] = -2;
			outStream.write(temp);
			temp[0] = 7;
			outStream.write(temp);
			temp = this.getSamplingRateCode(this.sRate);
			outStream.write(temp);
			temp[0] = 18;
			outStream.write(temp);
			temp[0] = -1;
			outStream.write(temp);
		}
		catch (IOException e) {
			if (this.isDebug) {Log.e(TAG, e.getMessage());}
		}

		int[] data = new int[this.numChannel + 1]; 

		int sample_counter = 1;
		boolean mySynchronized = false; 
		long currentTime = System.currentTimeMillis();
		// Shared static start time, set just before the receive loop begins.
		PrivateBuffer.TIME_START_STAMP = System.currentTimeMillis(); 
		try {	
			if (isDebug) {Log.i(TAG, "===Start receiving data===");}

			while (!this.isStop)
			{	
				//Synchronization. looks for 0xf072 (240, 114)
				while (!mySynchronized && this.inStream.read() == 240 && this.inStream.read() == 114)
				{
					// Header and counter checks below need this flag set once. A packet is decoded
					// only after the 240,114 header and its 14 system bytes have been consumed.
					mySynchronized = true;
							
					//Get the 14 system bytes
					for (int i = 0 ; i < 14 ; i++)
					{
						this.inStream.read();
					}
				}		

				//Look for counting byte
				if (mySynchronized && (this.inStream.read() == 240 + sample_counter) 
						&& (this.inStream.read() == 114))
				{
					//Read the sample: 24-bit big-endian, sign-extended
					for (int i = 1 ; i < this.numChannel + 1 ; i++)
					{
						// Example: bytes 0xFF,0xFF,0xFE give 0xFFFFFE00, and the arithmetic >> 8
						// gives -2.
						data[i] = (this.inStream.read() << 24 | this.inStream.read() << 16 | this.inStream.read() << 8) >> 8;
					}

					//Read the last 2 bytes. 
					this.inStream.read();
					this.inStream.read();

					sample_counter++; 

					if (sample_counter == 16)
					{
						sample_counter = 0; 
					}

					// Slot 0 holds milliseconds since the receive loop began. The array is reused
					// for every packet, so a clone is pushed.
					data[0] = (int) (System.currentTimeMillis() - currentTime);
					this.myBuffer.pushOneMQTTSample(data.clone()); 
				}
					
				// Sleeps only when no byte waits. An interrupt during this sleep ends the loop, and
				// finally closes the socket.
				if (this.inStream.available() == 0) sleep(10);
			}
		}
		catch (IOException e)
		{
			if (isDebug) {Log.e(TAG, e.getMessage());}
		}
		catch (InterruptedException e)
		{
			if (isDebug) {Log.e(TAG, e.getMessage());}
		}

		finally
		{
			closeAllSocket(); 
		}
	}

	/**
	 * Each close failure is only logged, so the socket close is still attempted after a failed
	 * stream close.
	 */
	public void closeAllSocket()
	{
		//Close InputStream
		if(this.inStream != null)
		{
			try {this.inStream.close();}
			catch (final IOException e)
			{
				if(isDebug) {Log.e(TAG,"IOException in inStream.close()" + e.getMessage());}
			}
		}

		//Close BT SPP Socket
		if(this.btSPPSocket!= null)
		{
			try{this.btSPPSocket.close();}
			catch (final IOException e) {
				if(isDebug){ Log.e(TAG,"IOException in btSPPSocket.close()" + e.getMessage());}
			}
		}
	}

	/** get the sampling rate code **/
	private byte[] getSamplingRateCode(int srate)
	{
		byte[] out = {0x07}; 
		
		if (srate == 128)
		{
			out[0] = 0x07; 
		}
		else if (srate == 256)
		{
			out[0] = 0x08; 
		}
		else if (srate == 512)
		{
			out[0] = 0x09; 
		}
		
		return out;
	}		
}
