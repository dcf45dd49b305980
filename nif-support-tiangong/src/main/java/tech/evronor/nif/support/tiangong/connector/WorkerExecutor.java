/*
 * Runs request work on one of four executor kinds, chosen once at construction. These are a
 * virtual-thread-per-task executor when requested and available, a fixed pool with a bounded queue
 * that rejects overflow, an unbounded cached pool, or a fixed pool with an unbounded queue.
 * tryExecute turns rejection into a false return so callers can answer 503; shutdown and
 * shutdownAndAwait stop whichever executor was chosen.
 */
package tech.evronor.nif.support.tiangong.connector;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 业务请求线程池
 * <p>
 * 当 JDK 21+ 可用且启用时使用虚拟线程，否则使用平台线程池。
 * poolSize <= 0 时使用无界缓存平台线程池。
 * poolSize > 0 时使用指定大小的平台线程池；同时指定队列容量时为有界线程池。
 * </p>
 */
public class WorkerExecutor {

    private static final Logger log = LoggerFactory.getLogger(WorkerExecutor.class);

    /**
     * Computed once per class load and shared by every instance.
     */
    private static final boolean VIRTUAL_THREADS_SUPPORTED = detectVirtualThreads();

    private final ExecutorService executor;
    /**
     * Not final: it is cleared if the virtual-thread executor cannot be created and a cached pool
     * is used instead.
     */
    private boolean useVirtualThreads;
    private final int poolSize;
    private final String namePrefix;

    /**
     * 以默认虚拟线程开关构造（JDK 支持时使用虚拟线程）
     *
     * @param poolSize 平台线程池大小，<= 0 表示无界缓存线程池
     */
    public WorkerExecutor(int poolSize) {
        // Prefers virtual threads whenever the JDK supports them, in which case poolSize has no
        // effect.
        this(poolSize, VIRTUAL_THREADS_SUPPORTED);
    }

    /**
     * 以虚拟线程开关构造
     *
     * @param poolSize              平台线程池大小，<= 0 表示无界缓存线程池
     * @param preferVirtualThreads  如果 JDK21+ 支持则使用虚拟线程
     */
    public WorkerExecutor(int poolSize, boolean preferVirtualThreads) {
        // A queue capacity of 0 never selects the bounded pool, so a positive poolSize gives a
        // fixed pool with an unbounded queue.
        this(poolSize, preferVirtualThreads, "tiangong-worker", 0);
    }

    /**
     * 完整参数构造
     *
     * @param poolSize              平台线程池大小，<= 0 表示无界缓存线程池
     * @param preferVirtualThreads  如果 JDK21+ 支持则使用虚拟线程
     * @param namePrefix            线程名前缀
     * @param queueCapacity         业务线程池等待队列容量（> 0 且 poolSize > 0 时使用有界线程池）
     */
    public WorkerExecutor(int poolSize,
                          boolean preferVirtualThreads,
                          String namePrefix,
                          int queueCapacity) {
        this.poolSize = poolSize;
        this.namePrefix = (namePrefix != null && !namePrefix.isEmpty()) ? namePrefix : "tiangong-worker";
        this.useVirtualThreads = preferVirtualThreads && VIRTUAL_THREADS_SUPPORTED;

        ExecutorService exec;
        // This branch ignores poolSize and queueCapacity: each task gets its own thread, and
        // nothing is rejected for lack of capacity.
        if (this.useVirtualThreads) {
            exec = tryCreateVirtualThreadExecutor();
            if (exec == null) {
                log.warn("Virtual thread executor creation failed, falling back to cached thread pool");
                exec = Executors.newCachedThreadPool(platformThreadFactory(this.namePrefix));
                this.useVirtualThreads = false;
            } else {
                log.info("WorkerExecutor[{}]: using VIRTUAL threads (Java 21+)", this.namePrefix);
            }
        } else if (poolSize > 0 && queueCapacity > 0) {
            // Core and maximum sizes are equal, and AbortPolicy throws when the queue is full.
            // With poolSize 4 and queueCapacity 100, 4 tasks run, 100 wait and the 105th is
            // rejected.
            exec = new ThreadPoolExecutor(
                    poolSize, poolSize,
                    0L, TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<>(queueCapacity),
                    platformThreadFactory(this.namePrefix),
                    new ThreadPoolExecutor.AbortPolicy()
            );
            log.info("WorkerExecutor[{}]: bounded platform thread pool, size={}, queue={}",
                    this.namePrefix, poolSize, queueCapacity);
        } else if (poolSize <= 0) {
            // With poolSize <= 0 and no virtual threads, a cached pool starts a new thread
            // whenever none is idle.
            exec = Executors.newCachedThreadPool(platformThreadFactory(this.namePrefix));
            log.info("WorkerExecutor[{}]: cached platform thread pool (unbounded)", this.namePrefix);
        } else {
            // Positive poolSize with queueCapacity <= 0: this pool's queue has no bound, so
            // submissions wait instead of being rejected.
            exec = Executors.newFixedThreadPool(poolSize, platformThreadFactory(this.namePrefix));
            log.info("WorkerExecutor[{}]: fixed platform thread pool, size={}", this.namePrefix, poolSize);
        }
        this.executor = exec;
    }

    /**
     * 检测当前 JDK 是否支持虚拟线程（JDK 21+）
     */
    private static boolean detectVirtualThreads() {
        try {
            // Both the Thread.Builder class and the factory method must exist. Catching Throwable
            // also covers linkage errors on older runtimes.
            Class.forName("java.lang.Thread$Builder");
            Executors.class.getMethod("newVirtualThreadPerTaskExecutor");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 通过反射创建虚拟线程执行器
     */
    private ExecutorService tryCreateVirtualThreadExecutor() {
        try {
            // Reflection keeps this class loadable on JDKs without the method. A failure returns
            // null, so the constructor falls back to a cached pool.
            return (ExecutorService) Executors.class
                    .getMethod("newVirtualThreadPerTaskExecutor")
                    .invoke(null);
        } catch (Exception e) {
            log.debug("Failed to create virtual thread executor via reflection", e);
            return null;
        }
    }

    /**
     * 创建平台线程工厂
     */
    private static ThreadFactory platformThreadFactory(String prefix) {
        // Each factory has its own counter starting at 1, so threads are named like
        // tiangong-worker-1, tiangong-worker-2.
        AtomicInteger seq = new AtomicInteger(1);
        AtomicBoolean daemon = new AtomicBoolean(false);
        return r -> {
            Thread t = new Thread(r, prefix + "-" + seq.getAndIncrement());
            // The flag is never set to true, so worker threads are non-daemon and keep the JVM
            // alive until the executor shuts down.
            t.setDaemon(daemon.get());
            return t;
        };
    }

    /**
     * 执行业务任务
     * <p>
     * 使用配置的线程池策略执行任务
     * </p>
     */
    public void execute(Runnable task) {
        // Unlike tryExecute, this lets a rejection propagate as RejectedExecutionException.
        executor.execute(task);
    }

    /**
     * 尝试投递业务任务，被拒绝时不抛异常
     * <p>
     * 有界线程池已满或执行器已关闭时任务会被拒绝。
     * 调用方在拒绝时应返回 503 或错误响应给客户端。
     * </p>
     *
     * @return true：任务已接收；false：任务被拒绝，调用方应拒绝请求
     */
    public boolean tryExecute(Runnable task) {
        try {
            // Only rejection is caught; other runtime exceptions from the executor still
            // propagate.
            executor.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    /**
     * @return 是否使用虚拟线程
     */
    public boolean isVirtualThreads() {
        return useVirtualThreads;
    }

    /**
     * @return 线程池大小
     */
    public int getPoolSize() {
        // Reports the configured value even when virtual threads are in use and the value has no
        // effect.
        return poolSize;
    }

    /**
     * @return 线程名前缀
     */
    public String getNamePrefix() {
        return namePrefix;
    }

    /**
     * 关闭执行器
     */
    public void shutdown() {
        executor.shutdown();
    }

    /**
     * 关闭执行器并等待完成
     */
    public boolean shutdownAndAwait(long timeout, TimeUnit unit) {
        executor.shutdown();
        try {
            // Returns false on timeout or interruption; on interruption the thread's interrupt
            // flag is restored.
            return executor.awaitTermination(timeout, unit);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * 检查 JDK 是否支持虚拟线程（不创建执行器）
     */
    public static boolean isVirtualThreadsSupported() {
        return VIRTUAL_THREADS_SUPPORTED;
    }
}
