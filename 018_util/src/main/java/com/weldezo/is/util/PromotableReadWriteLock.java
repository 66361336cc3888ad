package com.weldezo.is.util;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A shared lock that one of its holders can promote to an exclusive one. Any number of threads hold it entered at
 * once; one of them promotes it and waits until the others have left or yielded, while threads that enter meanwhile
 * wait until it is demoted again. A holder whose promotion is refused, because another one promotes, yields: it
 * steps aside until that promotion is over, then holds the lock entered again.
 */
public class PromotableReadWriteLock {

    @NotNull
    private final Set<Thread> entered = new HashSet<Thread>();

    /**
     * The thread that promotes or holds the lock exclusively, or null.
     */
    private Thread owner;

    public synchronized void enter() throws InterruptedException {
        while (owner != null) {
            wait();
        }
        entered.add(Thread.currentThread());
    }

    /**
     * A thread that does not hold the lock changes nothing, as after an interrupted enter.
     */
    public synchronized void leave() {
        if (entered.remove(Thread.currentThread())) {
            notifyAll();
        }
    }

    /**
     * @return false if another thread promotes the lock already; the caller yields then
     */
    public synchronized boolean promoteToLocked() throws InterruptedException {
        if (owner != null) {
            return false;
        }
        final Thread self = Thread.currentThread();
        owner = self;
        try {
            while (entered.size() > (entered.contains(self) ? 1 : 0)) {
                wait();
            }
        } catch (InterruptedException e) {
            owner = null;
            notifyAll();
            throw e;
        }
        return true;
    }

    public synchronized void demoteToEntered() {
        owner = null;
        notifyAll();
    }

    /**
     * Waits, not holding the lock, until no thread promotes it, then holds it entered again as before.
     */
    public synchronized void yield() throws InterruptedException {
        final boolean wasEntered = entered.remove(Thread.currentThread());
        notifyAll();
        try {
            while (owner != null) {
                wait();
            }
        } finally {
            if (wasEntered) {
                entered.add(Thread.currentThread());
            }
        }
    }
}
