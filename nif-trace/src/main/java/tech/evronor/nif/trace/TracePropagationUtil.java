/*
 * Runs tasks asynchronously under the caller's trace ID by wrapping them with TraceContext before
 * handing them to CompletableFuture. It also offers a snapshot object for threads the caller
 * manages itself: take it with currentTraceContext on the source thread, call apply on the target
 * thread, then clear when done.
 */
package tech.evronor.nif.trace;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import lombok.experimental.UtilityClass;

/**
 * 链路ID传播工具类
 * <p>
 * 提供各种工具方法，用于在异步场景下传播链路上下文。
 * 简化常见线程操作中的链路ID传递。
 */
@UtilityClass
public final class TracePropagationUtil {

    /**
     * 异步执行任务，自动传播链路上下文
     *
     * @param supplier 要执行的任务
     * @param <U>      返回值类型
     * @return 异步操作的CompletableFuture
     */
    public <U> CompletableFuture<U> propagateTraceContext(Supplier<U> supplier) {
        // No executor is given, so the task runs on CompletableFuture's default async executor;
        // the ID is captured now, on the calling thread.
        return CompletableFuture.supplyAsync(TraceContext.wrap(supplier));
    }

    /**
     * 异步执行无返回值任务，自动传播链路上下文
     *
     * @param runnable 要执行的任务
     * @return 异步操作的CompletableFuture
     */
    public CompletableFuture<Void> propagateTraceContextForRunnable(Runnable runnable) {
        return CompletableFuture.runAsync(TraceContext.wrap(runnable));
    }

    /**
     * 从当前线程中获取链路上下文快照，用于在新线程中重建
     *
     * @return 包含当前链路ID的快照对象
     */
    public TraceContextWrapper currentTraceContext() {
        String traceId = TraceContext.getTraceId();
        return new TraceContextWrapper(traceId);
    }

    /**
     * 链路上下文包装器，用于跨线程传递链路ID
     */
    public static class TraceContextWrapper {
        private final String traceId;

        /**
         * 构造函数，创建指定链路ID的包装器
         *
         * @param traceId 链路ID
         */
        public TraceContextWrapper(String traceId) {
            this.traceId = traceId;
        }

        /**
         * 将此包装器中的链路ID应用到当前线程
         */
        public void apply() {
            // A null snapshot clears the target thread instead of leaving an ID from an earlier
            // task in place.
            if (traceId != null) {
                TraceContext.setTraceId(traceId);
            } else {
                TraceContext.clear();
            }
        }

        /**
         * 清理当前线程的链路上下文
         */
        public void clear() {
            TraceContext.clear();
        }
    }
}
