/*
 * Tests the buffer's FIFO order and the blocking rule of the sleeping push, using real threads
 * with time limits on their joins.
 */
package common.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PrivateBufferTest {

	@Test
	public void popsInOrderThenNull() {
		PrivateBuffer buffer = new PrivateBuffer(1, 128, "00:12:F3:17:B1:9C");
		buffer.pushOneMQTTSample(new int[] {0, 1});
		// Two samples is below sRate 128, so the sleeping push returns at once.
		buffer.pushOneSampleData_sleep(new int[] {1, 2}, true);
		assertEquals(2, buffer.getQueueSize());
		assertArrayEquals(new int[] {0, 1}, buffer.popOneSample());
		assertArrayEquals(new int[] {1, 2}, buffer.popOneSample());
		// An empty queue gives null rather than throwing.
		assertNull(buffer.popOneSample());
	}

	@Test
	public void sleepingPushWaitsOnceOneSecondIsHeld() throws Exception {
		// With sRate 2, two samples fill the queue, so the third sleeping push must wait.
		PrivateBuffer buffer = new PrivateBuffer(1, 2, "FAKE_A_ADDRESS");
		buffer.pushOneSampleData_sleep(new int[] {0, 1}, true);
		buffer.pushOneSampleData_sleep(new int[] {0, 2}, true);
		Thread pusher = new Thread(() -> buffer.pushOneSampleData_sleep(new int[] {0, 3}, true));
		pusher.start();
		// join(300) returns while the pusher is still blocked; the thread being alive and the size
		// still 2 show that it waits.
		pusher.join(300);
		assertTrue(pusher.isAlive());
		assertEquals(2, buffer.getQueueSize());

		buffer.popOneSample();
		// The pop wakes the pusher; it sees 1 < 2, adds its sample and ends, so the size is 2
		// again.
		pusher.join(2000);
		assertFalse(pusher.isAlive());
		assertEquals(2, buffer.getQueueSize());

		// false never waits, and an interrupt ends a wait with the sample pushed
		buffer.pushOneSampleData_sleep(new int[] {0, 4}, false);
		assertEquals(3, buffer.getQueueSize());
		Thread interrupted = new Thread(() -> buffer.pushOneSampleData_sleep(new int[] {0, 5}, true));
		interrupted.start();
		// The size is 3, at least sRate, so the push waits. Whether the interrupt lands before
		// wait() or during it, wait throws, the loop ends and the sample is still added, giving 4.
		interrupted.interrupt();
		interrupted.join(2000);
		assertFalse(interrupted.isAlive());
		assertEquals(4, buffer.getQueueSize());
	}
}
