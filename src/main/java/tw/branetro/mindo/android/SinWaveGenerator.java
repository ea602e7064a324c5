package tw.branetro.mindo.android;

import android.os.Handler;

import common.utility.PrivateBuffer;

/**
 * 用來產生sine wave並直接輸入queue
 */
public class SinWaveGenerator extends Thread{
	// Log tag;
		private final String TAG = "fakeMindo4Light";
		// Is debug???
		private boolean isDebug;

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
		//Freq
		private float freq;
		
		/**
		 * Constructor
		 * @param frequencyYouWant:	What is the freq you want:D
		 * @param numOfChannel: Number of channels
		 * @param sampleRate:	Sampling rate
		 * @param threadName:	Thread name (Identifier)
		 * @param debug:	Debug or not
		 * @param handler:	Handler receiving debug messages, required when debugging
		 * @param pbuffer:	Shared data buffer, created when null
		 * @throws Exception
		 */
		public SinWaveGenerator(float frequencyYouWant, int numOfChannel, int sampleRate, 
				String threadName , boolean debug, Handler handler, PrivateBuffer pbuffer) throws Exception {

			sRate = sampleRate;
			numChannel = numOfChannel;
			isStop = false;
			
			this.freq = frequencyYouWant;
			
			// If the attribute is null, then initial the attribute.
			if(pbuffer != null) {
				this.myBuffer = pbuffer;
			} else {
				// Without a real device, the buffer is keyed by this fixed string instead of a MAC
				// address.
				this.myBuffer = new PrivateBuffer(numChannel, sRate, "FAKE_A_ADDRESS");
			}
			
			isDebug = debug;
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

			// buffer store for the stream
			int[] data = new int[numChannel+1];
			// #############################################
			// ### data transmit. (begin)
			// #############################################
			long numSamples = 60*60*sRate;
			// Produces at most 60*60*sRate samples, e.g. 460800 at 128 Hz, which is one hour at
			// the nominal rate.
			for(int j=0; j<numSamples; j++) {
				for(int i=1;i<numChannel+1;i++) {
					// at the full scale of a 24-bit sample
					data[i] = (int) (8388607 * Math.sin(j*2*Math.PI*freq/sRate));
				}
				// No timestamp is recorded; the first slot is always 0.
				data[0] = 0;
				this.myBuffer.pushOneSampleData_sleep(data.clone(), true);
				try {
					// Integer division: 128 Hz gives 7 ms, and any rate above 1000 gives 0 ms.
					this.sleep(1000/sRate);
					// isStop is checked only after the sleep. An interrupt only logs, and the loop
					// goes on to the next sample.
					if(isStop) break;
				} catch (InterruptedException e) {
					if(isDebug)
						mHandler.obtainMessage(PRINTMESSAGE, TAG+":InterruptedException, "+e.getMessage()).sendToTarget();
					
				}
			}
			
		}// run()
}
