/*
 * Process-wide holder for the worker pool that runs async servlet tasks and for a single daemon
 * thread that fires async timeouts. The pool is either built lazily with the default sizes on
 * first use or supplied through configure(), and a flag records whether this class built it, since
 * only a self-built pool is shut down here. execute() and schedule() do not throw for an
 * unavailable pool; they report false or null, so AsyncContextImpl can fail the request or go
 * without a timeout. shutdown() sets a closed flag that stops lazy re-creation until reset() or
 * configure() clears it.
 */
package tech.evronor.nif.support.tiangong.servlet.async;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import tech.evronor.nif.support.tiangong.connector.WorkerExecutor;

/**
 * Tiangong 异步执行器，负责将 {@code request.startAsync()} 后的任务移交到
 * Tiangong 自身维护的工作线程池执行，释放容器主线程。
 * <p>实现基于 Tiangong 的 {@link WorkerExecutor}：固定大小
 * 的有界队列线程池（默认最大 {@value #DEFAULT_MAX_THREADS} 线程、队列
 * {@value #DEFAULT_QUEUE_CAPACITY}），满载时 {@link #execute(Runnable)} 返回 {@code false}，
 * 由 {@link AsyncContextImpl#start(Runnable)} 快速触发 {@code onError} 并以错误完成，
 * 保证 Servlet 异步语义。{@link ScheduledExecutorService} 用于异步超时调度。
 */
public final class AsyncExecutor {

    /** 默认异步工作线程名前缀。 */
    public static final String DEFAULT_THREAD_NAME_PREFIX = "tiangong-async";

    /** 默认异步工作线程最大数。 */
    public static final int DEFAULT_MAX_THREADS = 512;

    /** 默认异步工作线程池队列容量。 */
    public static final int DEFAULT_QUEUE_CAPACITY = 1024;

    /**
     * Guards creation, replacement and teardown of the pool and the scheduler; the hot-path reads
     * go through WORKER or the volatile scheduler field without taking it.
     */
    private static final Object LOCK = new Object();
    private static final AtomicReference<WorkerExecutor> WORKER = new AtomicReference<>();
    /**
     * True while the current pool, if any, was built by worker(); configure() clears it so an
     * injected pool is not shut down here.
     */
    private static boolean workerOwnedBySelf = true;
    private static boolean closed;
    private static volatile ScheduledExecutorService scheduler;

    private AsyncExecutor() {
    }

    /**
     * 配置（替换）内置异步工作线程池为外部提供的 {@link WorkerExecutor}.
     * 已自建的旧线程池会被安全关闭。
     *
     * @param worker 外部的工作线程池
     */
    public static void configure(WorkerExecutor worker) {
        // A null argument leaves the current pool and its ownership unchanged.
        if (worker == null) {
            return;
        }
        synchronized (LOCK) {
            WorkerExecutor previous = WORKER.getAndSet(worker);
            // 若旧线程池由本类自建则关闭，释放资源；外部提供的不关闭。
            if (workerOwnedBySelf && previous != null && previous != worker) {
                previous.shutdown();
            }
            workerOwnedBySelf = false;
            // Supplying a pool also reopens an executor that was shut down.
            closed = false;
        }
    }

    /**
     * 获取当前异步工作线程池；首次访问且未配置时按
     * 默认参数懒初始化。
     *
     * @return 异步工作线程池
     */
    public static WorkerExecutor worker() {
        WorkerExecutor current = WORKER.get();
        if (current != null) {
            return current;
        }
        // Second check under the lock, so two threads racing past the first read build only one
        // default pool.
        synchronized (LOCK) {
            current = WORKER.get();
            if (current != null) {
                return current;
            }
            // After shutdown() no default pool is built, and execute() turns this exception into a
            // rejection.
            if (closed) {
                throw new IllegalStateException("AsyncExecutor has been shut down");
            }
            current = new WorkerExecutor(DEFAULT_MAX_THREADS, true, DEFAULT_THREAD_NAME_PREFIX, DEFAULT_QUEUE_CAPACITY);
            WORKER.set(current);
            workerOwnedBySelf = true;
            return current;
        }
    }

    /**
     * 提交异步任务到 Tiangong 内置工作线程池执行.
     * 不抛异常：若异步 worker 已不可用（已关闭）或队列满，返回 {@code false}，
     * 由调用方（{@code AsyncContextImpl.start}）触发 onError 并完成异步任务。
     *
     * @param task 异步任务
     * @return 是否被工作线程池接受，{@code false} 表示拒绝
     */
    public static boolean execute(Runnable task) {
        try {
            WorkerExecutor current = WORKER.get();
            // No pool and not closed, so worker() builds the default one; if shutdown() runs in
            // between, worker() throws and the catch below reports false.
            if (current == null) {
                if (closed) {
                    // shutdown 后不再懒创建，避免绕过关闭状态产生新的异步任务
                    return false;
                }
                current = worker();
            }
            // tryExecute gives false when the bounded queue is full, which
            // AsyncContextImpl.start() answers with onError and a 503.
            return current.tryExecute(task);
        } catch (IllegalStateException ignored) {
            // worker 已关闭（高并发 reset/shutdown 竞态），按拒绝处理
            return false;
        }
    }

    /**
     * 延时调度异步任务（用于异步超时监控）。
     * <p>
     * 监控任务使用独立的统一守护线程池；不要把它放进异步业务线程池，
     * 避免大量 pending timeout 任务占用业务 worker 队列。
     * 若线程池已关闭或提交被拒绝，返回 {@code null} 表示无法调度超时；
     * {@link AsyncContextImpl} 会跳过超时监控并继续处理任务，保证主链路可退化可用。
     *
     * @param task        任务
     * @param delayMillis 延时毫秒
     * @return ScheduledFuture；不可调度时返回 {@code null}
     */
    public static ScheduledFuture<?> schedule(Runnable task, long delayMillis) {
        ScheduledExecutorService current = scheduler();
        if (current == null) {
            return null;
        }
        try {
            return current.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
            return null;
        }
    }

    private static ScheduledExecutorService scheduler() {
        ScheduledExecutorService current = scheduler;
        // A scheduler shut down from outside fails this check and is rebuilt under the lock below.
        if (current != null && !current.isShutdown()) {
            return current;
        }
        synchronized (LOCK) {
            if (closed) {
                return null;
            }
            if (scheduler == null || scheduler.isShutdown()) {
                // One daemon thread runs all timeouts, so pending timers take no worker slots and
                // do not keep the JVM running.
                scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "tiangong-async-scheduler");
                    t.setDaemon(true);
                    return t;
                });
            }
            return scheduler;
        }
    }

    /**
     * 关闭异步执行器（容器停止时调用）。
     * 仅关闭由本类自行创建的异步工作线程池，不关闭外部配置注入的线程池。
     */
    public static void shutdown() {
        WorkerExecutor worker;
        boolean owned;
        ScheduledExecutorService timeoutScheduler;
        synchronized (LOCK) {
            // 先标记关闭并摘除引用，阻止新的异步任务拿到将要关闭的线程池
            closed = true;
            worker = WORKER.getAndSet(null);
            // Ownership is read before being reset to true, so a default pool built after reset()
            // counts as self-built, while an injected pool that was just removed is left running.
            owned = workerOwnedBySelf;
            workerOwnedBySelf = true;
            timeoutScheduler = scheduler;
            scheduler = null;
        }
        // 关闭在锁外执行，避免 shutdown 阻塞 reset/configure 等同步方法
        if (worker != null && owned) {
            worker.shutdown();
        }
        if (timeoutScheduler != null) {
            // shutdownNow drops pending timeout tasks, so contexts still waiting lose their
            // timeout callback.
            timeoutScheduler.shutdownNow();
        }
    }

    /**
     * 关闭后重置为可用状态。
     */
    public static void reset() {
        // Tears everything down first; clearing closed then lets the next execute() or schedule()
        // build new default executors.
        shutdown();
        synchronized (LOCK) {
            closed = false;
        }
    }

    /**
     * 是否已配置外部异步工作线程池。
     */
    public static boolean isConfigured() {
        // The pool counts as configured only when one is present and it was not built here.
        return WORKER.get() != null && !workerOwnedBySelf;
    }

    /**
     * 异步执行器是否已关闭。
     */
    public static boolean isClosed() {
        return closed;
    }
}
