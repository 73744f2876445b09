/*
 * Lets any thread queue work to run when a server tick ends, optionally after a delay in ticks.
 * Tasks wait in a static concurrent queue. Each tick's end phase drains up to 1024 of them into a
 * batch and runs them in order, logging any exception instead of propagating it. Stopping the
 * server discards whatever is still queued.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DeferredServerTickQueue {
    private static final int MAX_TASKS_PER_TICK = 1024;
    private static final Queue<Runnable> QUEUE = new ConcurrentLinkedQueue<>();

    private DeferredServerTickQueue() {
    }

    public static void schedule(Runnable r) {
        QUEUE.add(r);
    }

    public static void schedule(int delayTicks, Runnable r) {
        // Each nesting level adds one tick. With a delay of 3, a wrapper runs at the first tick
        // end and queues the delay-2 wrapper, which queues the task at the second, so the task
        // runs at the third. A delay of 1 or less, including 0 and negatives, queues the task
        // directly.
        if (delayTicks <= 1) schedule(r); else schedule(() -> schedule(delayTicks - 1, r));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (QUEUE.isEmpty()) {
            return;
        }
        // Polling into a separate list first makes tasks queued while this batch runs, delayed
        // wrappers included, wait for the next tick. Anything beyond 1024 also carries over.
        List<Runnable> batch = new ArrayList<>(MAX_TASKS_PER_TICK);
        for (int index = 0; index < MAX_TASKS_PER_TICK; index++) {
            Runnable queued = QUEUE.poll();
            if (queued == null) {
                break;
            }
            batch.add(queued);
        }
        for (Runnable r : batch) {
            try {
                r.run();
            } catch (Exception e) {
                TeldavoCultivationMod.LOGGER.error("[DeferredServerTickQueue] Deferred task threw exception", e);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The queue is static, so clearing it keeps an old server's tasks from running on one
        // started later in the same process.
        QUEUE.clear();
    }
}
