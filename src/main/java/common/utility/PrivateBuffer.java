/*
 * Passes samples from a producer thread to a consumer through a FIFO queue, and every method locks
 * the object's monitor. Producers add at the tail; the sleeping push can block while the queue
 * holds sRate samples. popOneSample takes from the head and wakes any producer that is blocked.
 */
package common.utility;

import java.util.LinkedList;

/**
 * Shared sample buffer between a reader thread and its consumer. Each sample is an
 * int[numChannel + 1]: slot 0 the milliseconds since reading began, then the channel values.
 */
public class PrivateBuffer
{
	// Shared start time, set by the readers just before their receive loop.
	public static long TIME_START_STAMP;

	private final int sRate;
	private final LinkedList<int[]> queue = new LinkedList<int[]>();

	public PrivateBuffer(int numChannel, int sRate, String address)
	{
		this.sRate = sRate;
	}

	public synchronized void pushOneMQTTSample(int[] sample)
	{
		// Never waits, whatever the queue size.
		queue.addLast(sample);
	}

	/**
	 * With sleep true, a producer holding one second of samples (sRate of them) waits until a
	 * reader takes one. An interrupt ends the wait and stays set on the thread.
	 */
	public synchronized void pushOneSampleData_sleep(int[] sample, boolean sleep)
	{
		try
		{
			// This uses while, not if, because notifyAll wakes every producer and only one may
			// fit. With sRate 2 and two samples held, one pop lets exactly one waiter add.
			while (sleep && queue.size() >= sRate)
			{
				wait();
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		queue.addLast(sample);
	}

	public synchronized int getQueueSize()
	{
		return queue.size();
	}

	/** The oldest sample, or null when there is none. */
	public synchronized int[] popOneSample()
	{
		// notifyAll runs even when the queue is empty; woken producers check the size again and
		// may wait again.
		notifyAll();
		return queue.pollFirst();
	}
}
