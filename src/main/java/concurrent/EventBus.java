package concurrent;

import j$.util.concurrent.ConcurrentHashMap;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executor;

import events.AdFallback;
import events.Subscriber;

/**
 * Routes each posted event to the subscribers registered for its type. Each subscriber runs on the
 * executor it was registered with.
 */
class EventBus implements events.EventRegistry, events.EventPoster {

    /**
     * Maps an event class to a ConcurrentHashMap of subscriber to executor. It is only read or
     * changed while holding this object's lock.
     */
    private final Map subscribers = new HashMap();
    // Events posted before drainQueue() runs are held here; null once drained.
    private Queue pendingQueue = new ArrayDeque();
    private final Executor executor;

    EventBus(Executor executor) {
        this.executor = executor;
    }

    /**
     * Returns the live entry set of a concurrent map, so post() can iterate it outside the lock
     * while register or unregister change it.
     */
    private synchronized Set subscribersFor(AdFallback event) {
        Map map = (Map)this.subscribers.get(event.getType());
        return map == null ? Collections.EMPTY_SET : map.entrySet();
    }

    @Override
    public synchronized void unregister(Class eventKind, Subscriber subscriber) {
        Preconditions.checkNotNull(eventKind);
        Preconditions.checkNotNull(subscriber);
        if(!this.subscribers.containsKey(eventKind)) {
            return;
        }
        ConcurrentHashMap subs = (ConcurrentHashMap)this.subscribers.get(eventKind);
        subs.remove(subscriber);
        // Empty per-type maps are dropped, so containsKey means the type has at least one
        // subscriber.
        if (subs.isEmpty()) {
            this.subscribers.remove(eventKind);
        }

    }

    @Override
    public synchronized void register(Class eventKind, Executor executor, Subscriber subscriber) {
        Preconditions.checkNotNull(eventKind);
        Preconditions.checkNotNull(subscriber);
        Preconditions.checkNotNull(executor);
        if(!this.subscribers.containsKey(eventKind)) {
            this.subscribers.put(eventKind, new ConcurrentHashMap());
        }
        ConcurrentHashMap subs = (ConcurrentHashMap)this.subscribers.get(eventKind);
        // Registering the same subscriber again replaces its executor; it does not add a second
        // delivery.
        subs.put(subscriber, executor);
    }

    @Override
    public void register(Class eventKind, Subscriber subscriber) {
        this.register(eventKind, this.executor, subscriber);
    }

    @Override
    public void post(AdFallback event) {
        Preconditions.checkNotNull(event);
        // Only the queue check is locked. Dispatch happens outside the lock, so executors never
        // run while the bus is held.
        synchronized(this) {
            if (this.pendingQueue != null) {
                this.pendingQueue.add(event);
                return;
            }
        }

        Set subscribers = this.subscribersFor(event);
        for(Object sub : subscribers) {
            final Subscriber subscriber = (Subscriber) ((Map.Entry)sub).getKey();
            ((Executor) ((Map.Entry)sub).getValue()).execute(()->subscriber.handle(event));
        }

    }

    /**
     * Swaps the queue out under the lock, so later posts dispatch directly. Held events are then
     * replayed in arrival order. Later calls do nothing.
     */
    void drainQueue() {
        Queue pendingQueue = null;
        synchronized(this) {
            if (this.pendingQueue != null) {
                pendingQueue = this.pendingQueue;
                this.pendingQueue = null;
            }
        }

        if (pendingQueue != null) {
            Iterator iterator = pendingQueue.iterator();
            while(iterator.hasNext()) {
                AdFallback event = (AdFallback)iterator.next();
                post(event);
            }
        }

    }
}
