package com.dorvilor.services;

import com.dorvilor.otto.EventBus;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * A one-shot countdown that posts its event on the EventBus when it expires.
 *
 * @param <E> the event type, whose bus handler receives the expiry
 */
public class CountdownTimer<E extends CountdownTimer.TimerEvent> {

    /**
     * Base class of the events a countdown posts. The timer sets the duration and unit it was
     * built with, so a handler can report them.
     */
    public static class TimerEvent {
        /** The countdown's length, in {@link #timeUnit}. */
        public long duration;
        /** The unit of {@link #duration}. */
        public TimeUnit timeUnit;
    }

    private final long amount;
    private final TimeUnit unit;
    private final E event;

    /** Non-null while a countdown is pending. */
    private Timer timer;
    private TimerTask pending;

    /**
     * @param amount the countdown's length
     * @param unit   the unit of amount
     * @param event  the event posted on expiry
     */
    public CountdownTimer(long amount, TimeUnit unit, E event) {
        this.amount = amount;
        this.unit = unit;
        this.event = event;
        event.duration = amount;
        event.timeUnit = unit;
    }

    /**
     * Starts the countdown; a pending one is cancelled and starts over.
     */
    public synchronized void start() {
        cancel();
        // A daemon thread, so a pending countdown never keeps the process alive.
        timer = new Timer("ArtisanCountdown", true);
        pending = new TimerTask() {
            @Override
            public void run() {
                synchronized (CountdownTimer.this) {
                    if (pending != this) {
                        return;
                    }
                    pending = null;
                    timer.cancel();
                    timer = null;
                }
                // Posted outside the lock: the handlers take their own locks.
                EventBus.post(event);
            }
        };
        timer.schedule(pending, unit.toMillis(amount));
    }

    /**
     * Stops a pending countdown.
     *
     * @return true when a countdown was pending
     */
    public synchronized boolean cancel() {
        boolean wasPending = pending != null;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        pending = null;
        return wasPending;
    }
}
