package com.quanorio.jmsf.meshware.common.timer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs each task at its time, at once when that has passed. Tasks run on their own threads, so a
 * task blocked in a long query holds no other back.
 */
public class Timer {

    private static final Logger log = LoggerFactory.getLogger(Timer.class);

    private static final Timer TIMER = new Timer();

    private final AtomicInteger threads = new AtomicInteger();

    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> thread(r, "jmsf-timer"));

    private final ExecutorService workers = Executors.newCachedThreadPool(r -> thread(r, "jmsf-timer-task-" + threads.incrementAndGet()));

    public static Timer timer() {
        return TIMER;
    }

    public void add(TimeTask task) {
        long delay = Math.max(0, task.getTime() - System.currentTimeMillis());
        scheduler.schedule(() -> workers.execute(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                log.error("Time task {} failed!", task.getName(), e);
            }
        }), delay, TimeUnit.MILLISECONDS);
    }

    private static Thread thread(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }
}
