package com.prirara.utils;

/**
 * One-shot signal between two threads. notifyX leaves the signal set until a waitX takes it, so a
 * notify that comes before the wait still releases that wait. Several notifies before a wait
 * release only one wait.
 */
public class Condition {
    private boolean mSignaled = false;

    public synchronized void waitX() {
        boolean interrupted = false;
        while (!mSignaled) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        mSignaled = false;
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void notifyX() {
        mSignaled = true;
        notifyAll();
    }
}
