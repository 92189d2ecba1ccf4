/*
 * Ticket-based read/write lock with writer priority, guarded by this object's monitor. Every
 * request draws a ticket from one counter, and write tickets are also queued in writeTickets. A
 * reader waits while a writer is active or any queued write ticket is older than its own, and a
 * writer waits until its ticket heads the queue and no readers remain. Each begin call returns the
 * ticket its matching end call must be given, and every end call wakes all waiters to re-check.
 * With kDebug set, the max fields and curWriteReq track tickets so that ordering errors can be
 * printed.
 */
package com.zalnenex.mdx.util;

import java.util.LinkedList;

public class UtilReadWriteLockManager {
    long numReaders = 0;
    long numWriters = 0;
    int nextTicket = 0;
    /**
     * Set to the newest write request's ticket and reset to Integer.MAX_VALUE by endWrite; only
     * the debug checks read it.
     */
    int curWriteReq = Integer.MAX_VALUE;
    int maxWriteBegin = 0;
    int maxWriteEnd = 0;
    int maxReadBegin = 0;
    int maxReadEnd = 0;
    static final boolean kDebug = true;
    
    LinkedList writeTickets = null;
    
    public UtilReadWriteLockManager() {
        writeTickets = new LinkedList();
    }
    
    private int takeNextTicket() {
        int result = nextTicket;
        // Tickets run from 0 to Integer.MAX_VALUE - 1 and then wrap: after ticket MAX_VALUE - 1
        // the modulo gives 0, which keeps MAX_VALUE free as the "no write pending" value.
        nextTicket = (nextTicket+1) % Integer.MAX_VALUE;        
        return result;
    }
    
    private int takeNextWriteTicket() {
        int nexTicket = takeNextTicket();
        writeTickets.addLast(new Integer(nexTicket));
        return nexTicket;
    }
    
    private int peekWriteTicket() {
        // Gives the oldest pending or active write ticket, or Integer.MAX_VALUE when the queue is
        // empty.
        return writeTickets.isEmpty()?Integer.MAX_VALUE:((Integer)writeTickets.getFirst()).intValue();
    }
    
    // call starts a read operation
    public int beginRead() throws InterruptedException {
        synchronized(this) {
            int myTicket = takeNextTicket();
            
            // Order is judged by the sign of the difference: with write ticket 5 at the head,
            // reader ticket 7 gives 7 - 5 > 0 and waits for that write to end, while reader ticket
            // 3 gives 3 - 5 < 0 and proceeds if no writer is active.
            while ( (numWriters > 0) || ( (!writeTickets.isEmpty()) &&  (myTicket - peekWriteTicket() > 0) ) ) {
                wait();
            }
            
            ++numReaders;
            
            if (kDebug) {
                // Maintain our beginRead stats
                if (myTicket - maxReadBegin > 0) {
                    maxReadBegin = myTicket;
                }
    
                // Make sure no earlier write request is still pending
                if (myTicket - curWriteReq > 0) {
                    System.err.println("ReadWriteLockManager::beginRead ERROR got read lock (R-" + myTicket + ") during pending write request (W-" + curWriteReq + ")");
                }
            }
            
            return myTicket;
        }
    }
    
    // call when read finishes
    public void endRead(int rsTicket) {
        synchronized(this) {
            // Only the count governs the lock; rsTicket feeds just the debug stats and checks.
            --numReaders;
            
            if (kDebug) {
                // Maintain our endRead stats
                if (rsTicket - maxReadEnd > 0) {
                    maxReadEnd = rsTicket;
                }
    
                // Make sure we're not finishing a read which began after a later write request
                if (rsTicket - curWriteReq > 0) {
                    System.err.println("ReadWriteLockManager::endRead ERROR released read lock (R-" + rsTicket + ") after earlier write requst (W-" + curWriteReq + ")");
                }
            }
            
            // Wakes every waiter, because a writer blocked on numReaders may now go ahead.
            notifyAll();
        }
    }
    
    // call when begin write
    public int beginWrite() throws InterruptedException {
        synchronized(this) {
            // The ticket joins the write queue before any waiting, so readers arriving later line
            // up behind it even while earlier readers still hold the lock.
            int myWriteTicket = takeNextWriteTicket();
            curWriteReq = myWriteTicket;
            
            // Waits for older writes to leave the queue and for all readers to finish.
            while (    (numReaders > 0) || (myWriteTicket != peekWriteTicket()) ) {
                if (writeTickets.isEmpty()) {
                    System.err.println("ReadWriteLockManager::beginWrite ERROR write queue is prematurely empty.");
                    (new Throwable()).printStackTrace();
                }
                try {
                    wait();
                } catch (InterruptedException e) {
                    // On interrupt the ticket is withdrawn and all waiters are woken, so readers
                    // and later writers queued behind it can move on.
                    writeTickets.remove(new Integer(myWriteTicket));
                    notifyAll();
                    throw e;
                }
            }
            ++numWriters;
            
            if (kDebug) {
                // Maintain begin write stats
                if (myWriteTicket - maxWriteBegin > 0) {
                    maxWriteBegin = myWriteTicket;
                }
                
                // Make sure a later read hasn't been acquired
                if (maxReadBegin - myWriteTicket > 0) {
                    System.err.println("ReadWriteLockManager::begin ERROR got write lock (W-" + myWriteTicket + ") after later read lock (R-" + maxReadBegin + ") was acquired");
                }
            }
            
            return myWriteTicket;
        }
    }
    
    // call when write finishes
    public void endWrite(int wsTicket) {
        synchronized(this) {
            if (writeTickets.isEmpty()) {
                System.out.println("ReadWriteLockManager::endWrite ERROR write queue is empty.");
                (new Throwable()).printStackTrace();
            }
            else {
                if (wsTicket != peekWriteTicket()) {
                    // The released ticket should be the head of the write queue
                    System.err.println("ReadWriteLockManager::endWrite ERROR endWrite doesn't match current begin read.");
                }
                // Removes the head of the queue, which is the active writer's ticket when begin
                // and end calls are paired.
                writeTickets.removeFirst();
                --numWriters;
                curWriteReq = Integer.MAX_VALUE;
                
                if (kDebug) {
                    // Maintain stats
                    maxWriteEnd = wsTicket;
    
                    // Make sure a later read hasn't been acquired
                    if (maxReadBegin - wsTicket > 0) {
                        System.out.println("ReadWriteLockManager::endWrite ERROR got read lock (R-" + maxReadBegin + ") before write lock (W-" +
                        maxWriteEnd + ") was released");
                    }
                }
                
                // Wakes the readers held back by this write and the writer whose ticket now heads
                // the queue.
                notifyAll();
            }
        }
    }
}
