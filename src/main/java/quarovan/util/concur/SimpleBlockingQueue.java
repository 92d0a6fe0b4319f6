package quarovan.util.concur;

import java.util.LinkedList;

/**
 * Bounded FIFO queue whose put() waits while it is full and take() while it is empty. Unlike the
 * java.util.concurrent queues it holds null, which callers use as an end-of-stream marker.
 */
public class SimpleBlockingQueue<T> {
	private final LinkedList<T> items = new LinkedList<T>();
	private final int capacity;

	public SimpleBlockingQueue(int capacity) {
		// With a capacity of zero or less, every put() waits forever.
		this.capacity = capacity;
	}

	public synchronized void put(T item) {
		// A while, not an if: a wake-up can be spurious, and notifyAll wakes both putters and
		// takers.
		while (this.items.size() >= this.capacity)
			this.waitForChange();

		this.items.addLast(item);
		// notifyAll, because putters and takers wait on one monitor, and a single notify could
		// wake the wrong side.
		this.notifyAll();
	}

	public synchronized T take() {
		while (this.items.isEmpty())
			this.waitForChange();

		T item = this.items.removeFirst();
		this.notifyAll();
		return item;
	}

	public synchronized int size() {
		return this.items.size();
	}

	public synchronized boolean isEmpty() {
		return this.items.isEmpty();
	}

	public int capacity() {
		return this.capacity;
	}

	private void waitForChange() {
		try {
			this.wait();
		}

		catch (InterruptedException exc) {
			throw new IllegalStateException(exc);
		}
	}
}
