// Stand-in for Minecraft's BlockableEventLoop: a thread of its own that runs queued tasks in order.
package net.minecraft.util.thread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class BlockableEventLoop implements Executor {
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread thread;
    private volatile boolean running = true;

    protected BlockableEventLoop(String name) {
        thread = new Thread(this::run, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        while (running) {
            try {
                tasks.take().run();
            } catch (InterruptedException e) {
                return;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /** Runs the task now when called on this loop's thread, else queues it there. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    /** Runs the task on this loop's thread and waits for it. */
    public void executeBlocking(Runnable task) {
        CompletableFuture.runAsync(task, this).join();
    }

    public void halt() {
        running = false;
        thread.interrupt();
    }
}
