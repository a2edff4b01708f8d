package net.nordarel.agent.common;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * CountUpDownLatch is a synchronization aid that allows one or more threads to
 * wait until a set of operations, which is controlled by up and down calls
 * performed in other threads, completes.
 * <p>
 * <p>A {@code CountUpDownLatch} starts with a count of zero. The count is
 * raised by {@link #countUp()} and {@link #add(int)} and lowered by
 * {@link #countDown()}. The {@link #await() await} methods block until the
 * current count drops to zero or below. The count can be set back to zero
 * with {@link #reset()}.
 */
public class CountUpDownLatch {
    private final AtomicInteger counter;

    /**
     * Constructs a {@code CountUpDownLatch} with a count of zero.
     */
    public CountUpDownLatch() {
        this.counter = new AtomicInteger(0);
    }

    /**
     * Causes the current thread to wait until the latch has counted down to
     * zero, unless the thread is {@linkplain Thread#interrupt interrupted}.
     * <p>
     * <p>If the current count is zero or less then this method returns immediately.
     * <p>
     * <p>If the current thread is {@linkplain Thread#interrupt interrupted}
     * while waiting, then {@link InterruptedException} is thrown and the
     * current thread's interrupted status is cleared.
     *
     * @throws InterruptedException if the current thread is interrupted
     *                              while waiting
     */
    public void await() throws InterruptedException {
        synchronized(counter) {
            while (counter.get() > 0)
                counter.wait(1000);
        }
    }

    /**
     * Causes the current thread to wait until the latch has counted down to
     * zero, unless the thread is {@linkplain Thread#interrupt interrupted},
     * or the specified waiting time elapses.
     * <p>
     * <p>If the current count is zero or less then this method returns immediately
     * with the value {@code true}.
     * <p>
     * <p>If the current thread is {@linkplain Thread#interrupt interrupted}
     * while waiting, then {@link InterruptedException} is thrown and the
     * current thread's interrupted status is cleared.
     * <p>
     * <p>If the specified waiting time elapses then the value {@code false}
     * is returned.  If the time is less than or equal to zero, the method
     * will not wait at all.
     *
     * @param timeoutMs the maximum time to wait, in milliseconds
     * @return {@code true} if the count reached zero and {@code false}
     * if the waiting time elapsed before the count reached zero
     * @throws InterruptedException if the current thread is interrupted
     *                              while waiting
     */
    public boolean await(long timeoutMs) throws InterruptedException {
        long timeoutNs = timeoutMs * 1000000;
        long startTime = System.nanoTime();
        synchronized(counter) {
            while (counter.get() > 0) {
                if (System.nanoTime() - startTime < timeoutNs) {
                    counter.wait(100);
                } else
                    break;
            }
            return counter.get() <= 0;
        }
    }

    /**
     * Decrements the count of the latch and wakes up all waiting threads,
     * which are released once the count reaches zero.
     */
    public void countDown() {
        synchronized(counter) {
            counter.decrementAndGet();
            counter.notifyAll();
        }
    }

    /**
     * Returns the current count.
     * <p>
     * <p>This method is typically used for debugging and testing purposes.
     *
     * @return the current count
     */
    public long getCount() {
        return counter.get();
    }

    /**
     * Increases the count of the latch by the given amount.
     */
    public void add(int count) {
        synchronized(counter) {
            counter.addAndGet(count);
            counter.notifyAll();
        }
    }

    /**
     * Increments the count of the latch.
     */
    public void countUp() {
        synchronized(counter) {
            counter.incrementAndGet();
            counter.notifyAll();
        }

    }

    public void reset() {
        counter.set(0);
    }
}
