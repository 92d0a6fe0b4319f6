package quarovan.util.concur;

import quarovan.util.HighLevel;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Fixed number of threads that poll a lock-free task queue, idling a millisecond at a time while
 * it is empty.
 */
public class LockfreeThreadPool {
	final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();
	final Thread[] threads;
	volatile boolean running = true;
	volatile boolean finishQueuedTasks;

	public LockfreeThreadPool(int threadCount) {
		this.threads = new Thread[threadCount];

		for (int i = 0; i < threadCount; i++) {
			// These threads are not marked daemon. When created from a normal thread, they keep
			// the JVM running until shutdown.
			this.threads[i] = new Thread(new Runnable() {
				@Override
				public void run() {
					LockfreeThreadPool.this.work();
				}
			});
			this.threads[i].start();
		}
	}

	public void putTask(Runnable task) {
		this.tasks.add(task);
	}

	/**
	 * Stops the threads once they are idle: with finishQueuedTasks the tasks still queued run
	 * first, else they are dropped; with waitForThreads this call returns only when every thread
	 * has ended.
	 */
	public void shutdown(boolean finishQueuedTasks, boolean waitForThreads) {
		// Written before running. A thread that reads running as false also sees this value,
		// because both fields are volatile.
		this.finishQueuedTasks = finishQueuedTasks;
		this.running = false;

		if (waitForThreads) {
			for (Thread thread : this.threads) {
				try {
					thread.join();
				}

				catch (InterruptedException exc) {
					// The threads that are not yet joined keep running.
					throw new IllegalStateException(exc);
				}
			}
		}
	}

	void work() {
		while (this.running || (this.finishQueuedTasks && !this.tasks.isEmpty())) {
			// An exception from a task ends its thread, and that thread is not replaced.
			Runnable task = this.tasks.poll();
			if (task == null)
				HighLevel.sleep(1);

			else
				task.run();
		}
	}
}
