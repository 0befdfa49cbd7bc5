/*
 * Runs decision tasks on a shared fixed pool of at least four daemon threads, or one per processor
 * if that is more, and sets the submitter's RequestContext on the worker thread for each task,
 * clearing it afterwards.
 */
package kd.data.idi.engine;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

/**
 * 决策项任务线程池：任务在池中的线程上以提交者的请求上下文执行
 */
public class IDITaskManager {

    private static final AtomicInteger THREAD_COUNT = new AtomicInteger();

    /**
     * Daemon threads do not keep the JVM alive, and each thread's name carries a running counter.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(
            Math.max(4, Runtime.getRuntime().availableProcessors()), task -> {
                Thread thread = new Thread(task, "idi-decision-" + THREAD_COUNT.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });

    /**
     * 提交一个决策项任务
     *
     * @param task 任务
     * @param rc 提交者的请求上下文，任务执行期间设置在执行线程上
     */
    public static void executeDecision(Runnable task, RequestContext rc) {
        POOL.execute(() -> {
            RequestContext.set(rc);
            try {
                task.run();
            } finally {
                // Cleared in finally so a reused pool thread never carries one submitter's context
                // into the next task, even when the task throws.
                RequestContext.set(null);
            }
        });
    }
}
