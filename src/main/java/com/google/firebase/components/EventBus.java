/*
 * Dispatches events to handlers keyed by the event's exact class, and each handler runs on the
 * executor it subscribed with. Until enablePublishingAndFlushPending() is called, publish only
 * appends to pendingEvents. That call detaches the queue under the lock and sets it to null, so
 * later publishes dispatch directly, then republishes the drained events in arrival order.
 * Subscriptions live in a HashMap guarded by the instance lock, and its values are concurrent
 * maps, so dispatch can walk a type's handlers outside the lock.
 */
package com.google.firebase.components;

import androidx.annotation.GuardedBy;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Publishes events to handlers registered for the event's exact type and queues everything
 * published before enablePublishingAndFlushPending() runs, so early events are delivered in order
 * rather than lost.
 */
class EventBus implements Publisher, Subscriber {
    /**
     * Maps each event class to its handlers and the executor each one runs on. A handler
     * subscribed twice for one class keeps only its latest executor, and unsubscribe removes inner
     * maps once they are empty.
     */
    @GuardedBy("this")
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlersByType = new HashMap<>();
    /**
     * Used when subscribe is called without an explicit executor.
     */
    private final Executor defaultExecutor;
    // Events are queued here until enablePublishingAndFlushPending() is called
    @GuardedBy("this")
    private Queue<Event<?>> pendingEvents = new ArrayDeque<>();

    EventBus(Executor defaultExecutor) {
        this.defaultExecutor = defaultExecutor;
    }

    /**
     * Returns a live view of the concurrent map's entries rather than a copy, so dispatch can
     * iterate it after the lock is released. An event type with no subscribers gives an empty set.
     */
    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(Event<?> event) {
        ConcurrentHashMap<EventHandler<Object>, Executor> handlers = this.handlersByType.get(event.getType());
        if (handlers == null) {
            return Collections.emptySet();
        }
        return handlers.entrySet();
    }

    @Override
    public void publish(Event<?> event) {
        Preconditions.checkNotNull(event);
        // While the queue still exists, the event is only stored, and the flush dispatches it
        // later; the check and the append share one lock hold.
        synchronized (this) {
            Queue<Event<?>> queue = this.pendingEvents;
            if (queue != null) {
                queue.add(event);
                return;
            }
        }
        // Dispatch runs outside the lock, and each handler is handed to its own executor, so
        // delivery order across handlers depends on those executors.
        for (Map.Entry<EventHandler<Object>, Executor> entry : getHandlers(event)) {
            // The raw cast lets an Event<?> reach a handler stored as EventHandler<Object>.
            entry.getValue().execute(() -> ((EventHandler) entry.getKey()).handle(event));
        }
    }

    @Override
    public <T> void subscribe(Class<T> cls, EventHandler<? super T> eventHandler) {
        subscribe(cls, this.defaultExecutor, eventHandler);
    }

    @Override
    public synchronized <T> void subscribe(Class<T> cls, Executor executor, EventHandler<? super T> eventHandler) {
        Preconditions.checkNotNull(cls);
        Preconditions.checkNotNull(eventHandler);
        Preconditions.checkNotNull(executor);
        // Creates the inner map on the first subscription for a class.
        if (!this.handlersByType.containsKey(cls)) {
            this.handlersByType.put(cls, new ConcurrentHashMap<>());
        }
        // The handler is stored with its type erased by an unchecked cast; publish only delivers
        // events whose getType() equals this cls, so handlers see only their own class.
        this.handlersByType.get(cls).put((EventHandler<Object>) eventHandler, executor);
    }

    @Override
    public synchronized <T> void unsubscribe(Class<T> cls, EventHandler<? super T> eventHandler) {
        Preconditions.checkNotNull(cls);
        Preconditions.checkNotNull(eventHandler);
        if (this.handlersByType.containsKey(cls)) {
            ConcurrentHashMap<EventHandler<Object>, Executor> handlers = this.handlersByType.get(cls);
            handlers.remove(eventHandler);
            // Dropping the empty inner map keeps handlersByType holding only types that have at
            // least one handler.
            if (handlers.isEmpty()) {
                this.handlersByType.remove(cls);
            }
        }
    }

    /**
     * Only the first call does work; later calls find pendingEvents null and return. Drained
     * events go back through publish, which now sees a null queue and dispatches them.
     */
    final void enablePublishingAndFlushPending() {
        Queue<Event<?>> pendingEvents;
        synchronized (this) {
            if (this.pendingEvents != null) {
                pendingEvents = this.pendingEvents;
                this.pendingEvents = null;
            } else {
                pendingEvents = null;
            }
        }
        if (pendingEvents != null) {
            // Iterates the detached queue without holding the lock.
            for (Event<?> event : pendingEvents) {
                publish(event);
            }
        }
    }
}
