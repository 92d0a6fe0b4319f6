package quarovan.util.concur;

import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

/**
 * Lets each caller of notifyAwait() wait until the given number of parties have called it.
 */
public class Barrier {
	private final CyclicBarrier barrier;

	public Barrier(int parties) {
		this.barrier = new CyclicBarrier(parties);
	}

	public void notifyAwait() {
		try {
			// The barrier resets once all parties arrive, so it can be used for another round.
			this.barrier.await();
		}

		catch (InterruptedException exc) {
			// An interrupted waiter breaks the barrier, and the other waiters then get the
			// exception below.
			throw new IllegalStateException(exc);
		}

		catch (BrokenBarrierException exc) {
			throw new IllegalStateException(exc);
		}
	}
}
