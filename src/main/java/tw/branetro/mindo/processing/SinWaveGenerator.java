/*
 * Generates a synthetic sine wave of a chosen frequency on every channel and pushes it, one row at
 * a time, into a PrivateBuffer that consumers reach through getPrivateBuffer. run loops for at
 * most one hour's worth of rows at sRate, sleeping about 1000/sRate ms between rows, and
 * setSTOP(true) ends it early.
 */
package tw.branetro.mindo.processing;

import common.utility.PrivateBuffer;

public class SinWaveGenerator extends Thread
{	
	private final String TAG="fakeMindo4Light";

	private boolean isDebug;

	private int sRate;
	private int numChannel;
	private volatile boolean isStop;

	//shared variables with main UI
	private static final int PRINTMESSAGE = 0;
	
	private PrivateBuffer myBuffer;
	private float freq; 
	

	public SinWaveGenerator(float frequencyYouWant, int numOfChannel, int sampleRate, String threadName, boolean debug) throws Exception
	{		

		this.sRate = sampleRate;
		this.numChannel = numOfChannel;
		this.isStop = false;
		this.freq = frequencyYouWant; 
		
		//simulate an address for sin wave 
		this.myBuffer = new PrivateBuffer(this.numChannel, this.sRate, "FAKE_A_ADDRESS"); 

		this.isDebug = true;
	}

	public synchronized void setSTOP(boolean newtag)
	{
		this.isStop = newtag; 
	}

	public PrivateBuffer getPrivateBuffer()
	{
		return this.myBuffer; 
	}
	
	public void run()
	{		
		int[] data = new int[this.numChannel + 1]; 

		// The bound is sRate*3600 rows, e.g. 256*3600 = 921600 rows at 256 Hz.
		for (int j = 0 ; j < this.sRate * 60 * 60 ; j++)
		{
			for (int i = 1 ; i < this.numChannel + 1 ; i++)
			{
				// at the full scale of a 24-bit sample
				data[i] = (int) (8388607 * Math.sin(j * 2 * Math.PI * this.freq / this.sRate)); 

			}

			// The timestamp slot stays 0 for every row.
			data[0] = 0; 
			// data is reused on each pass, so the buffer gets a copy.
			this.myBuffer.pushOneMQTTSample(data.clone()); 
			try
			{
				// Integer division: at 256 Hz this sleeps 1000/256 = 3 ms, so pacing is
				// approximate.
				sleep(1000/this.sRate); 
				// The stop flag is checked only after a row is pushed and the sleep ends.
				if (isStop) {break;}
			}
			catch(InterruptedException e){}
		}
		
	}
}
