/*
 * Keeps one trace ID per thread in a ThreadLocal and mirrors every change into the SLF4J MDC so
 * log lines carry it. Callers can set and clear the ID directly, open a Scope that restores the
 * earlier ID on close, or wrap a task so it runs on another thread under the ID captured at wrap
 * time. Both setTraceId and clear update the ThreadLocal and the MDC entry together, which keeps
 * the two in step.
 */
package tech.evronor.nif.trace;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.slf4j.MDC;

/**
 * 链路ID上下文管理器
 * <p>
 * 提供链路ID的存储、获取、清理和传播功能，基于ThreadLocal实现线程安全存储。
 * 通过包装任务的方式传播链路ID，确保异步场景下的数据一致性。
 */
@Slf4j
@UtilityClass
public final class TraceContext {
    /**
     * 当前线程的链路ID存储容器
     */
    private final ThreadLocal<String> traceIdHolder = new ThreadLocal<>();

    /**
     * 获取当前线程的链路ID
     *
     * @return 当前线程的链路ID，若未设置则返回null
     */
    public String getTraceId() {
        return traceIdHolder.get();
    }

    /**
     * 设置当前线程的链路ID，并同步到MDC
     *
     * @param traceId 要设置的链路ID，可以为null
     */
    public void setTraceId(String traceId) {
        // Passing null stores null rather than removing the ThreadLocal entry, while the MDC key
        // is removed; getTraceId returns null either way.
        traceIdHolder.set(traceId);
        if (traceId != null) {
            MDC.put(TraceConstants.TRACE_ID_MDC_KEY, traceId);
        } else {
            // 传入null时从MDC中移除
            MDC.remove(TraceConstants.TRACE_ID_MDC_KEY);
        }
        log.debug("设置链路ID: {}", traceId);
    }

    /**
     * 清理当前线程的链路ID，防止内存泄漏
     * 建议在请求处理结束、线程池任务执行完成后调用。
     */
    public void clear() {
        // Both stores are cleared together; on pooled threads a leftover value would otherwise be
        // read by the next task that runs there.
        traceIdHolder.remove();
        MDC.remove(TraceConstants.TRACE_ID_MDC_KEY);
    }

    /**
     * 生成唯一的链路ID（UUID格式，移除横线）
     *
     * @return 生成的链路ID字符串
     */
    public String generateTraceId() {
        // A random UUID string is 36 characters including four hyphens, so the result is 32 hex
        // characters, under the 64-character limit TraceFilter applies to incoming IDs.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 链路ID作用域管理器实现
     * 在try-with-resources块中使用，实现链路ID的自动切换和恢复。
     */
    public static class Scope implements AutoCloseable {
        /**
         * ID that was active when the scope opened; null means none was set.
         */
        private final String previousTraceId;

        /**
         * 构造函数，通过beginScope创建
         *
         * @param previousTraceId 之前的链路ID
         */
        Scope(String previousTraceId) {
            this.previousTraceId = previousTraceId;
        }

        /**
         * 关闭作用域时恢复之前的链路ID
         * 遵循"后进先出"原则，正确处理嵌套作用域。
         */
        @Override
        public void close() {
            // Example: beginScope(A) then beginScope(B); closing the inner scope restores A, and
            // closing the outer one finds null and clears both stores.
            if (previousTraceId != null) {
                setTraceId(previousTraceId);
            } else {
                // 若之前没有链路ID，则直接清理
                clear();
            }
            log.debug("TraceScope关闭,恢复之前的traceId: {}", previousTraceId);
        }
    }

    /**
     * 开始一个新的链路ID作用域
     * 在try-with-resources块中使用，实现链路ID的自动切换和恢复。
     * <pre>
     * try (TraceContext.Scope scope = TraceContext.beginScope(newTraceId)) {
     *     // 在此作用域内使用新的链路ID
     * }
     * // 作用域结束后自动恢复之前的链路ID
     * </pre>
     *
     * @param traceId 新的链路ID
     * @return 作用域对象，使用完毕后需要调用close()方法（try-with-resources自动调用）
     */
    public Scope beginScope(String traceId) {
        // Must be read before setTraceId, otherwise the scope would capture the new ID and close
        // would restore nothing.
        String previousTraceId = getTraceId();
        setTraceId(traceId);
        return new Scope(previousTraceId);
    }

    /**
     * 使用新生成的链路ID开始一个新作用域
     * 便捷方法，自动生成链路ID并创建作用域。
     *
     * @return 作用域对象，使用完毕后需要调用close()方法（try-with-resources自动调用）
     */
    public Scope beginScope() {
        return beginScope(generateTraceId());
    }

    /**
     * 包装Callable，确保链路ID在异步执行时正确传递
     *
     * @param callable 要包装的Callable任务
     * @param <T>      返回值类型
     * @return 包装后的Callable，具有链路ID传递能力
     */
    public <T> Callable<T> wrap(Callable<T> callable) {
        // 在包装时捕获当前链路ID
        String traceId = getTraceId();

        // traceId was read on the submitting thread when wrap ran, and oldTraceId is read on the
        // executing thread when the task runs. If nothing was captured, the task keeps whatever ID
        // the worker already had. The finally block puts the worker back as it was, even if call
        // throws.
        return () -> {
            // 获取执行时的旧链路ID（可能是线程池线程原有的）
            String oldTraceId = getTraceId();
            try {
                // 设置从提交线程捕获的链路ID
                if (traceId != null) {
                    setTraceId(traceId);
                }
                return callable.call();
            } finally {
                // 恢复原有的链路ID，防止线程池复用时出现错乱
                if (oldTraceId != null) {
                    setTraceId(oldTraceId);
                } else {
                    clear();
                }
            }
        };
    }

    /**
     * 包装Runnable，确保链路ID在异步执行时正确传递
     *
     * @param runnable 要包装的Runnable任务
     * @return 包装后的Runnable，具有链路ID传递能力
     */
    public Runnable wrap(Runnable runnable) {
        // 在包装时捕获当前链路ID
        String traceId = getTraceId();

        // Same capture-and-restore steps as the Callable variant, for tasks with no result.
        return () -> {
            // 获取执行时的旧链路ID（可能是线程池线程原有的）
            String oldTraceId = getTraceId();
            try {
                // 设置从提交线程捕获的链路ID
                if (traceId != null) {
                    setTraceId(traceId);
                }
                runnable.run();
            } finally {
                // 恢复原有的链路ID，防止线程池复用时出现错乱
                if (oldTraceId != null) {
                    setTraceId(oldTraceId);
                } else {
                    clear();
                }
            }
        };
    }

    /**
     * 包装Supplier，确保链路ID在异步执行时正确传递
     *
     * @param supplier 要包装的Supplier任务
     * @param <T>      返回值类型
     * @return 包装后的Supplier，具有链路ID传递能力
     */
    public <T> Supplier<T> wrap(Supplier<T> supplier) {
        // 在包装时捕获当前链路ID
        String traceId = getTraceId();
        // Same steps again; this is the form TracePropagationUtil passes to
        // CompletableFuture.supplyAsync.
        return () -> {
            // 获取执行时的旧链路ID（可能是线程池线程原有的）
            String oldTraceId = getTraceId();
            try {
                // 设置从提交线程捕获的链路ID
                if (traceId != null) {
                    setTraceId(traceId);
                }
                return supplier.get();
            } finally {
                // 恢复原有的链路ID，防止线程池复用时出现错乱
                if (oldTraceId != null) {
                    setTraceId(oldTraceId);
                } else {
                    clear();
                }
            }
        };
    }
}
