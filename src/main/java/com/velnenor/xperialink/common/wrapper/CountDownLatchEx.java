package com.velnenor.xperialink.common.wrapper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * For wrapping CountDownLatch.
 * 
 */
public class CountDownLatchEx {

    /**
     * Test hook; a set stub is shared by every caller whatever count they ask for, and its count
     * falls with each countDown.
     */
    private static CountDownLatchEx sStub = null;
    private CountDownLatch mCountDownLatch = null;

    CountDownLatchEx(CountDownLatch cdl) {
        mCountDownLatch = cdl;
    }

    /**
     * Gets an instance of this class wrapping a new CountDownLatch.
     * @param count the initial count
     * @return an instance of this class
     */
    public static CountDownLatchEx getCountDownLatchEx(int count) {
        // The count argument is ignored when a stub is set; CountDownLatch rejects a negative
        // count with IllegalArgumentException.
        return (sStub != null) ? sStub : new CountDownLatchEx(new CountDownLatch(count));
    }

    /**
     * Waits until the count reaches zero.
     */
    public void await() throws InterruptedException {
        mCountDownLatch.await();
    }

    /**
     * Waits until the count reaches zero or the timeout elapses.
     * @param timeout
     * @param unit
     * @return boolean
     */
    public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        // Returns false if the timeout passes before the count reaches zero.
        return mCountDownLatch.await(timeout, unit);
    }

    /**
     * Decrements the count.
     */
    public void countDown() {
        mCountDownLatch.countDown();
    }

    /**
     * Returns the current count.
     */
    public long getCount() {
        return mCountDownLatch.getCount();
    }

    @Override
    public String toString() {
        return mCountDownLatch.toString();
    }

}
