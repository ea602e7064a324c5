/*
 * Connects over Bluetooth RFCOMM to the device at a validated MAC address and decodes its byte
 * stream into rows of channel samples, each stamped with elapsed milliseconds and pushed into a
 * PrivateBuffer. The buffer is either supplied by the caller, so several producers or consumers
 * can share it, or created here. The constructor only validates and stores settings; run does the
 * connect, read and close in order on the thread, and setIsStop(true) from another thread ends the
 * read loop. With debug on, progress and errors go as PRINTMESSAGE messages to the Handler.
 */
package us.renrozo;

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

public class RenrozoHeadset extends Thread
{	
	private final String TAG="Cognionics64";

	private boolean isDebug;

	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothSocket btSPPSocket;
	private BluetoothDevice device;
	private OutputStream outStream;
	private InputStream inStream;

	//variables related bluetooth-serial port
	private String address = ""; //record device's mac address in string

	private int sRate;
	private int numChannel;
	/**
	 * Written by setIsStop from another thread and read by the run loop, hence volatile.
	 */
	private volatile boolean isStop;
	private Handler mHandler;

	//shared variables with main UI
	private static final int PRINTMESSAGE = 0;
	
	private PrivateBuffer myBuffer;

	/**
	 * Throws on a malformed address; with debug true a null handler raises NullPointerException,
	 * since every debug message is sent through it.
	 */
	public RenrozoHeadset(String macAddress, int numOfChannel, int sampleRate, String threadName, boolean debug
			, Handler handler, PrivateBuffer pbuffer) throws Exception
	{		
		mBluetoothAdapter = null; 
		btSPPSocket = null;
		device = null;
		outStream = null;
		inStream = null;

		if (RegularExpression.BLUETOOTH_ADDRESS_FORMAT.matcher(macAddress).matches())
		{
			this.address = macAddress; 
			this.sRate = sampleRate;
			this.numChannel = numOfChannel;
			this.isStop = false;
			this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); 

			if (pbuffer != null)
			{
				this.myBuffer = pbuffer; 
			}
			else
			{
				this.myBuffer = new PrivateBuffer(this.numChannel, this.sRate, this.address); 
			}

			Setting.TURN_ON_BLUETOOTH();

			this.isDebug = debug;
			if (this.isDebug) 
			{
				if (handler == null)
				{
					throw new NullPointerException ("===handler can't be null===");
				}
				else
				{
					this.mHandler = handler; 
				}		
			}	
		}
		else
		{
			throw new Exception ("===Bluetooth address format is wrong===");
		}
	}

	/**
	 * The loop sees the flag only between packets, after any blocking read returns.
	 */
	public synchronized void setIsStop(boolean newtag)
	{
		this.isStop = newtag; 
	}

	public PrivateBuffer getPrivateBuffer()
	{
		return this.myBuffer; 
	}
	
	public void run()
	{
		// mHandler is set, and used, only with debug on.
		if (isDebug) {mHandler.obtainMessage(PRINTMESSAGE, TAG + ": " + "IN THE RUN").sendToTarget();}

		//======Get the device from mac address=====
		this.device = mBluetoothAdapter.getRemoteDevice(address);

		Method m = null;
		// get a handle on the createRfcommSocket method
		try {
			// createRfcommSocket is reached by reflection and given channel 1 at the invoke below.
			m = device.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
		} 
		catch (SecurityException e1) {
			if (isDebug) {mHandler.obtainMessage(PRINTMESSAGE, TAG + ":SecurityException, " + e1.getMessage()).sendToTarget();}
		} 
		catch (NoSuchMethodException e1) {
			if (isDebug) {mHandler.obtainMessage(PRINTMESSAGE, TAG + ":NoSuchMethodException, " + e1.getMessage()).sendToTarget();}

		}
		if (m == null) return; // no socket can be made; the error is reported above


		try {
			btSPPSocket = (BluetoothSocket) m.invoke(device, 1);
		} catch (IllegalArgumentException e) {
			if (isDebug) {mHandler.obtainMessage(PRINTMESSAGE, TAG + ":IllegalArgumentException, " + e.getMessage()).sendToTarget();}
		} 
		catch (IllegalAccessException e) {
			if (isDebug) {mHandler.obtainMessage(PRINTMESSAGE, TAG + ":IllegalAccessException, " + e.getMessage()).sendToTarget();}
		}
		catch (InvocationTargetException e) {
			if (isDebug) {mHandler.obtainMessage(PRINTMESSAGE, TAG + ":InvocationTargetException, " + e.getMessage()).sendToTarget();}
		} 
		if (btSPPSocket == null) return; // the socket was not made; the error is reported above

		//Try to connect to BT SPP socket
		try {
			if (isDebug) {mHandler.obtainMessage(PRINTMESSAGE,TAG + ": Waiting for connection.").sendToTarget();}
			btSPPSocket.connect();
			if (isDebug) {mHandler.obtainMessage(PRINTMESSAGE,TAG + ": BT connection established, data transfer link open.").sendToTarget();}
		} catch (IOException e) {
			closeAllSocket();
			if (isDebug) {mHandler.obtainMessage(PRINTMESSAGE,TAG + ": IOException1. " + e.getMessage()).sendToTarget();}
			return; // the thread ends without a connection
		}

		// Discovery is cancelled only once the connection is up.
		mBluetoothAdapter.cancelDiscovery();

		try {
			//Create Input stream	
			inStream = btSPPSocket.getInputStream();
			if (isDebug) {mHandler.obtainMessage(PRINTMESSAGE,TAG + ": INPUTSTREAM OPENED.").sendToTarget();}
		}
		catch (IOException e) {
			if (isDebug) {mHandler.obtainMessage(PRINTMESSAGE,TAG + ": getInputStream." + e.getMessage()).sendToTarget();}
		}

		int temp = 0; 
		int[] data = new int[this.numChannel + 1]; 

		// Timestamps in data[0] count from here, just before the loop, not from thread start.
		long currentTime = System.currentTimeMillis();
		try {			
			while (!isStop)
			{	
				temp = this.inStream.read(); 

				// 255 marks the start of a packet. Any other byte is discarded, and the next
				// iteration reads again, at once while bytes wait.
				if (temp == 255)						
				{ 
					// skip the sample counter byte
					this.inStream.read();

					for (int i = 1 ; i < this.numChannel + 1 ; i++)
					{
						// Each channel is three bytes b0, b1, b2 shifted by 24, 17 and 9, then
						// arithmetically shifted right by 8, so b0 keeps its sign. For example,
						// bytes 0x01,0x00,0x00 give 65536; 0x00,0x01,0x00 give 512; 0x00,0x00,0x01
						// give 2; 0x80,0x00,0x00 give -8388608.
						data[i] = (this.inStream.read() << 24 | this.inStream.read() << 17 | this.inStream.read() << 9) >> 8;
					}
					
					// Two trailing bytes end each packet and are discarded.
					this.inStream.read();this.inStream.read();

					data[0] = (int) (System.currentTimeMillis() - currentTime);
					// data is reused for every packet, so the buffer is given a copy of the row.
					this.myBuffer.pushOneMQTTSample(data.clone()); 

					if (isDebug)
					{
						// With debug on, one message goes to the Handler per packet.
						mHandler.obtainMessage(PRINTMESSAGE,"Samples read: " + this.myBuffer.getQueueSize()).sendToTarget();
					}
				}					

				// The 10 ms sleep happens only when no byte is pending, so a backlog is drained
				// without pauses.
				if (this.inStream.available() == 0) sleep(10);
			}
		}
		catch (IOException e)
		{
			if (isDebug) {mHandler.obtainMessage(PRINTMESSAGE,TAG + ": IOException, " + e.getMessage()).sendToTarget();}
		}
		catch (InterruptedException e)
		{
			if (isDebug) {mHandler.obtainMessage(PRINTMESSAGE,TAG + ": InterruptedException, " + e.getMessage()).sendToTarget();}
		}

		finally
		{
			// Runs on every exit from the loop, including an interrupt during sleep(10).
			closeAllSocket(); 
			if (isDebug) {mHandler.obtainMessage(PRINTMESSAGE,TAG + " IS DONE!").sendToTarget();}
			if (isDebug) {mHandler.obtainMessage(PRINTMESSAGE,"***************\r\n").sendToTarget();}
		}
	}

	/**
	 * Closes the input stream, then the socket, each only if it was opened; the null checks cover
	 * the call at 486, where inStream has not yet been set.
	 */
	private void closeAllSocket()
	{
		//Close InputStream
		if(this.inStream != null)
		{
			try {this.inStream.close();}
			catch (final IOException e)
			{
				if(isDebug) {mHandler.obtainMessage(PRINTMESSAGE,TAG + ": IOException in inStream.close()").sendToTarget();}
			}
		}

		//Close BT SPP Socket
		if(this.btSPPSocket!= null)
		{
			try{this.btSPPSocket.close();}
			catch (final IOException e) {
				if(isDebug){ mHandler.obtainMessage(PRINTMESSAGE,TAG + ": IOException in btSPPSocket.close()").sendToTarget();}
			}
		}

		// Sent even if either close failed above.
		if(isDebug){ mHandler.obtainMessage(PRINTMESSAGE,TAG + ": ALL STREAM CLOSED").sendToTarget();}
	}
}
